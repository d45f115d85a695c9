/*
 * Fills the settings screen's seven edit fields from the private preferences store named
 * default_settings.txt when its view is clicked, letting the user reset the form to the default
 * setup before saving or returning it.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Locale;

final class DefaultSettingsLoader implements View.OnClickListener {
	private SettingsActivity activity;
	
	DefaultSettingsLoader(SettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Pre-load default settings
		SharedPreferences defaultSettings = activity.getSharedPreferences("default_settings.txt"
				, Activity.MODE_PRIVATE);
		int mod, damp;
		float len, gripScale, torqueMod, outJitter;
		int gravity;
		// Missing keys fall back to the same literal defaults the custom loader uses, so both
		// stores show identical numbers until written.
		mod = defaultSettings.getInt("mod", 654321);
		damp = defaultSettings.getInt("damp", 7654321);
		len = defaultSettings.getFloat("len", 0.5f);
		gripScale = defaultSettings.getFloat("grip_scale", 3.0f);
		torqueMod = defaultSettings.getFloat("torque_mod", 0.45f);
		gravity = defaultSettings.getInt("gravity", 30);
		outJitter = defaultSettings.getFloat("out_jitter", 0.45f);
		activity.modEdit.setText(String.valueOf(mod));
		activity.dampEdit.setText(String.valueOf(damp));
		// Locale.US keeps a dot decimal separator with two places, e.g. 0.4567 shows as "0.46",
		// which Float.valueOf can read back.
		activity.lenEdit.setText(String.format(Locale.US, "%.2f", len));
		activity.gripScaleEdit.setText(String.format(Locale.US, "%.2f", gripScale));
		activity.torqueModEdit.setText(String.format(Locale.US, "%.2f", torqueMod));
		activity.gravityEdit.setText(String.valueOf(gravity));
		activity.outJitterEdit.setText(String.format(Locale.US, "%.2f", outJitter));
	}
}
