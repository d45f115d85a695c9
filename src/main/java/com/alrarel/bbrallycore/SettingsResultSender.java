/*
 * Returns the settings screen's seven edited values to the activity that started it: the fields
 * are parsed, packed under the same keys the preference loaders use, sent as a RESULT_OK intent,
 * and the activity finishes.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class SettingsResultSender implements View.OnClickListener {
	private SettingsActivity activity;
	
	SettingsResultSender(SettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Send fields back to the calling activity
		Bundle extras = new Bundle();
		int mod, damp;
		float len, gripScale, torqueMod, outJitter;
		int gravity;
		// Parsing comes first: empty or malformed text returns with no result set and the activity
		// open.
		try {
			// Integer fields reject decimals, so "30.0" in the gravity field throws and no result
			// is sent.
			mod = Integer.valueOf(activity.modEdit.getText().toString());
			damp = Integer.valueOf(activity.dampEdit.getText().toString());
			len = Float.valueOf(activity.lenEdit.getText().toString());
			gripScale = Float.valueOf(activity.gripScaleEdit.getText().toString());
			torqueMod = Float.valueOf(activity.torqueModEdit.getText().toString());
			gravity = Integer.valueOf(activity.gravityEdit.getText().toString());
			outJitter = Float.valueOf(activity.outJitterEdit.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		// Receivers must read mod, damp and gravity as ints and the other four as floats.
		extras.putInt("mod", mod);
		extras.putInt("damp", damp);
		extras.putFloat("len", len);
		extras.putFloat("grip_scale", gripScale);
		extras.putFloat("torque_mod", torqueMod);
		extras.putInt("gravity", gravity);
		extras.putFloat("out_jitter", outJitter);
		Intent resultIntent = new Intent();
		resultIntent.putExtras(extras);
		activity.setResult(Activity.RESULT_OK, resultIntent);
		activity.finish();
	}
}
