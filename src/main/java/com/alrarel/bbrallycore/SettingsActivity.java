/*
 * Shows a form of seven tuning fields filled from the starting intent's extras, with a fixed
 * default for each missing key, and attaches four button listeners that each receive this
 * activity. Releasing the back key finishes with RESULT_CANCELED and an empty bundle.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.alrarel.bbrallylite.R;

import java.util.Locale;

public class SettingsActivity extends Activity {
	/**
	 * Package-visible edit fields that are set in onCreate and stay null until it runs.
	 */
	EditText modEdit = null;
	EditText dampEdit = null;
	EditText lenEdit = null;
	EditText gripScaleEdit = null;
	EditText torqueModEdit = null;
	EditText gravityEdit = null;
	EditText outJitterEdit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setTitle("Settings");
		modEdit = (EditText)findViewById(R.id.mod_edit);
		dampEdit = (EditText)findViewById(R.id.damp_edit);
		lenEdit = (EditText)findViewById(R.id.len_edit);
		gripScaleEdit = (EditText)findViewById(R.id.grip_scale_edit);
		torqueModEdit = (EditText)findViewById(R.id.torque_mod_edit);
		gravityEdit = (EditText)findViewById(R.id.gravity_edit);
		outJitterEdit = (EditText)findViewById(R.id.out_jitter_edit);
		
		Button setSettings = (Button)findViewById(R.id.settings_ok);
		Button saveSettings = (Button)findViewById(R.id.save_settings);
		Button loadSettings = (Button)findViewById(R.id.load_settings);
		Button defaultSettings = (Button)findViewById(R.id.default_settings);
		
        Bundle extras = getIntent().getExtras();
        int mod,damp, gravity;
        float len,gs,outJitter, tm;
        // Without extras the fields keep the layout's text and an error is logged, but the buttons
        // are still wired.
        if (extras != null) {
        	// Each getter returns its default only when the key is missing. For example, with no
        	// "len" key the length field shows 0.50.
        	mod = extras.getInt("mod", 654321);
        	damp = extras.getInt("damp", 7654321);
        	len = extras.getFloat("len", 0.5f);
        	gs = extras.getFloat("grip_scale", 3.0f);
        	tm = extras.getFloat("torque_mod", 0.45f);
        	gravity = extras.getInt("gravity", 30);
        	outJitter = extras.getFloat("out_jitter", 0.03f);
        	modEdit.setText(String.valueOf(mod));
        	dampEdit.setText(String.valueOf(damp));
        	// A decimal point whatever the device language, as Float.valueOf reads it back.
        	lenEdit.setText(String.format(Locale.US, "%.2f", len));
        	gripScaleEdit.setText(String.format(Locale.US, "%.2f", gs));
        	torqueModEdit.setText(String.format(Locale.US, "%.2f", tm));
        	// String.valueOf is locale-independent, so these also use a decimal point. Out jitter
        	// shows Float.toString's digits, such as 0.03, rather than a fixed two places.
        	gravityEdit.setText(String.valueOf(gravity));
        	outJitterEdit.setText(String.valueOf(outJitter));
        } else {
        	Log.e("BBRally", "car not found in extras");
        }
        setSettings.setOnClickListener(new SettingsResultSender(this));
        saveSettings.setOnClickListener(new CustomSettingsSaver(this));
        loadSettings.setOnClickListener(new CustomSettingsLoader(this));
        defaultSettings.setOnClickListener(new DefaultSettingsLoader(this));
	}	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is consumed, and any other key returns false so default handling runs.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			Bundle b = new Bundle();
			Intent intent = new Intent();
			intent.putExtras(b);
			setResult(RESULT_CANCELED, intent);
			finish();
			handled = true;
		}
		return handled;
	}
}
