/*
 * Copies the wireframe choice made in a spinner into the settings activity, using the item's
 * display text as the value.
 */
package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public final class WireframeSpinnerListener implements AdapterView.OnItemSelectedListener {
	/**
	 * Kept for the listener's lifetime; every selection writes to this activity.
	 */
	private BonusSettingsActivity mActivity;
	
	public WireframeSpinnerListener(BonusSettingsActivity a) {
		mActivity = a;
	}
	
	/**
	 * Stores the chosen item's text in the activity's wireframe. Nothing selected keeps the
	 * previous value.
	 */
	@Override
	public final void onItemSelected(AdapterView<?> parent, View arg1, int pos,
			long id) {
		mActivity.wireframe = parent.getItemAtPosition(pos).toString();
	}
	
	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {

	}
}
