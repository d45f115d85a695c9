/*
 * Fills the settings screen's seven edit fields from the private preferences store named
 * custom_settings.txt when its view is clicked, so a saved custom setup can be reviewed or edited
 * before it is saved back or returned.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Locale;

final class CustomSettingsLoader implements View.OnClickListener {
	private SettingsActivity activity;
	
	CustomSettingsLoader(SettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Pre-load custom settings
		SharedPreferences customSettings = activity.getSharedPreferences("custom_settings.txt"
				, Activity.MODE_PRIVATE);
		int mod, damp;
		float len, gripScale, torqueMod, outJitter;
		int gravity;
		// Each getter falls back to its literal default when the key is absent, so a store that
		// was never written shows these numbers.
		mod = customSettings.getInt("mod", 654321);
		damp = customSettings.getInt("damp", 7654321);
		len = customSettings.getFloat("len", 0.5f);
		gripScale = customSettings.getFloat("grip_scale", 3.0f);
		torqueMod = customSettings.getFloat("torque_mod", 0.45f);
		gravity = customSettings.getInt("gravity", 30);
		outJitter = customSettings.getFloat("out_jitter", 0.45f);
		activity.modEdit.setText(String.valueOf(mod));
		activity.dampEdit.setText(String.valueOf(damp));
		// Locale.US forces a dot separator and two decimals, e.g. 3.14159 becomes "3.14", text
		// that Float.valueOf in the save and result paths parses back.
		activity.lenEdit.setText(String.format(Locale.US, "%.2f", len));
		activity.gripScaleEdit.setText(String.format(Locale.US, "%.2f", gripScale));
		activity.torqueModEdit.setText(String.format(Locale.US, "%.2f", torqueMod));
		activity.gravityEdit.setText(String.valueOf(gravity));
		activity.outJitterEdit.setText(String.format(Locale.US, "%.2f", outJitter));
	}
}
