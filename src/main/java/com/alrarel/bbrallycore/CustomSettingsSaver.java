package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

final class CustomSettingsSaver implements View.OnClickListener {
	private SettingsActivity activity;
	
	CustomSettingsSaver(SettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Parse the contents of each text field into numeric variables
		int mod, damp;
		float len, gripScale, torqueMod, outJitter;
		int gravity;
		// Every field is parsed before the editor opens, so empty or non-numeric text skips the save
		// and nothing is written.
		try {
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
		// Save values to the custom preferences
		SharedPreferences.Editor editor = activity.getSharedPreferences("custom_settings.txt", Activity.MODE_PRIVATE).edit();
		editor.putInt("mod", mod);
		editor.putInt("damp", damp);
		editor.putFloat("len", len);
		editor.putFloat("grip_scale", gripScale);
		editor.putFloat("torque_mod", torqueMod);
		editor.putInt("gravity", gravity);
		editor.putFloat("out_jitter", outJitter);
		// commit writes synchronously, so the values are stored when onClick returns.
		editor.commit();
	}
}
