/*
 * Lets the user pick a layout and a camera mode from two spinners backed by string-array
 * resources. Each spinner starts on the value the game passed as an extra. The OK button is
 * handled by DisplayResultSender, and pressing back returns RESULT_CANCELED with an empty bundle.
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

public class DisplaySettingsActivity extends Activity {

	private Spinner layoutSpinner = null;
	/**
	 * These defaults apply only without extras; with extras, both fields are replaced, and a
	 * missing key gives null.
	 */
	String layout = "Left Reversed";

	private Spinner cameraSpinner = null;
	String camera = "3rd Person";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_settings);
		setTitle("Display Settings");

		// Layout spinner:
		layoutSpinner = (Spinner) findViewById(R.id.layout_spinner);
		ArrayAdapter<CharSequence> layoutAdapter = ArrayAdapter.createFromResource(this, R.array.layouts_array,
				android.R.layout.simple_spinner_item);
		layoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layoutSpinner.setAdapter(layoutAdapter);
		layoutSpinner.setOnItemSelectedListener(new DisplaySettingsSelectionListener(this));

		// Camera spinner:
		cameraSpinner = (Spinner) findViewById(R.id.camera_spinner);
		ArrayAdapter<CharSequence> cameraAdapter = ArrayAdapter.createFromResource(this, R.array.cameras_array,
				android.R.layout.simple_spinner_item);
		cameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cameraSpinner.setAdapter(cameraAdapter);
		cameraSpinner.setOnItemSelectedListener(new DisplaySpinnerListener(this));

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			layout = extras.getString("layout");
			camera = extras.getString("camera");
			// A layout or camera string not found in its array gives position -1 from getPosition.
			layoutSpinner.setSelection(layoutAdapter.getPosition(layout));
			cameraSpinner.setSelection(cameraAdapter.getPosition(camera));
		} else {
			Log.e("BBRally", "extras not found in prefs");
		}

		// Setup the OK button:
		Button button = (Button) findViewById(R.id.display_settings_ok);
		button.setOnClickListener(new DisplayResultSender(this));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The result is set before finish so that onActivityResult in the game still runs for a
		// cancel.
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
