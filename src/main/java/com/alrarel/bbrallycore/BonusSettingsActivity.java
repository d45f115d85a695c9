/*
 * Shows three spinners, for frame rate, gravity and wireframe, each filled from a string-array
 * resource. Each spinner starts on the value the caller sent in the intent extras. Selection
 * listeners and the OK button's SettingsSaveListener receive this activity. Pressing back returns
 * RESULT_CANCELED with an empty extras bundle, so the caller finds every setting key missing.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alrarel.bbrallylite.R;

public class BonusSettingsActivity extends Activity {

	private Spinner frameRateSpinner = null;
	/**
	 * These defaults stay only when the intent has no extras. Otherwise all three fields are
	 * overwritten by getString, which gives null for a missing key.
	 */
	String frameRate = "limited";

	private Spinner gravitySpinner = null;
	String gravity = "Earth";

	private Spinner wireframeSpinner = null;
	String wireframe = "off";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonus_settings);
		setTitle("Bonus Settings");

		// Frame rate spinner:
		frameRateSpinner = (Spinner) findViewById(R.id.frame_rate_spinner);
		ArrayAdapter<CharSequence> frameRateAdapter = ArrayAdapter.createFromResource(this, R.array.frame_rates_array,
				android.R.layout.simple_spinner_item);
		frameRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frameRateSpinner.setAdapter(frameRateAdapter);
		frameRateSpinner.setOnItemSelectedListener(new FrameRateSpinnerListener(this));

		// Gravity spinner:
		gravitySpinner = (Spinner) findViewById(R.id.user_gravity_spinner);
		ArrayAdapter<CharSequence> gravityAdapter = ArrayAdapter.createFromResource(this, R.array.gravities_array,
				android.R.layout.simple_spinner_item);
		gravityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gravitySpinner.setAdapter(gravityAdapter);
		gravitySpinner.setOnItemSelectedListener(new SettingsSpinnerListener(this));

		// Wireframe spinner:
		wireframeSpinner = (Spinner) findViewById(R.id.wireframe_spinner);
		ArrayAdapter<CharSequence> wireframeAdapter = ArrayAdapter.createFromResource(this, R.array.on_off_array,
				android.R.layout.simple_spinner_item);
		wireframeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wireframeSpinner.setAdapter(wireframeAdapter);
		wireframeSpinner.setOnItemSelectedListener(new WireframeSpinnerListener(this));


		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			frameRate = extras.getString("framerate");
			gravity = extras.getString("gravity");
			wireframe = extras.getString("wireframe");
			// getPosition needs an exact match with an item's text and returns -1 for a value that
			// is not in the array, such as null.
			frameRateSpinner.setSelection(frameRateAdapter.getPosition(frameRate));
			gravitySpinner.setSelection(gravityAdapter.getPosition(gravity));
			wireframeSpinner.setSelection(wireframeAdapter.getPosition(wireframe));
		} else {
			Log.e("BBRally", "car not found in extras");
		}

		// Setup the OK button:
		Button button = (Button) findViewById(R.id.bonus_settings_ok);
		button.setOnClickListener(new SettingsSaveListener(this));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is handled on key up, and the result is set before finish so the caller receives
		// it; returning true marks the key as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // user is cancelling settings
			Bundle bundle = new Bundle();
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(Activity.RESULT_CANCELED, mIntent);
			finish();
			handled = true;
		}
		return handled;
	}
}
