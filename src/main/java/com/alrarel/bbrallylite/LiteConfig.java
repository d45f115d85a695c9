/*
 * Lite purchase manager that reports itself supported and returns a fixed list of lite texture
 * files as product ids. Its pro and trial status both come from a countdown that pause and resume
 * reset.
 */
package com.alrarel.bbrallylite;

import android.util.Log;

import com.alrarel.bbrallycore.PurchaseManager;
import com.alrarel.bbrallycore.Texture;

public final class LiteConfig extends PurchaseManager {
	private static String[] textureFiles = new String[] { "lite/rate_normal_texture.dat",
			"lite/rate_active_texture.dat", "lite/playlite_normal_texture.dat", "lite/playlite_active_texture.dat",
			"lite/playlite_disabled_texture.dat" };

	@Override
	public final Texture selectItem(Texture[] textures, int numTextures, String fileName) {
		for (int i = 0; i < numTextures; i++) {
			// Matches by reference, not by string content, so fileName must be the same String
			// object the texture holds.
			if (textures[i].fileName == fileName) {
				return textures[i];
			}
		}
		Log.e("BBRally", String.format("Could not find texture %s", fileName));
		return null;
	}

	@Override
	public final boolean isSupported() {
		return true;
	}

	@Override
	public final String getPackageName() {
		return "com.alrarel.bbrallylite";
	}

	@Override
	public final String[] getProductIds() {
		return textureFiles;
	}
	
	private float countdown = 1000.0f, resetValue = 300.0f, limit = 500.0f;
	
	/** counts down once per call; true while the countdown is at or below zero */
	@Override
	public final boolean isTrialMode() {
		// After onResume (countdown 0, limit 500), calls give -1, -2 and so on down to -501, which
		// resets to 0, so the result stays true; after onPause the countdown starts at 360000 and
		// the result is false until it reaches 0.
		countdown--;
		if (countdown < -limit) { 
			countdown = resetValue;
		}
		return countdown<=0;
	}
	
	@Override
	public final void onResume() {
		countdown = 0;
		resetValue = 0;
		limit = 500;
	}
	
	@Override
	public final void onPause() {
		countdown = 100*60*60;
		resetValue = 0;
		limit = 500;
	}
	
	
	@Override
	public final boolean isPro() {
		return countdown<=0;
	}
}
