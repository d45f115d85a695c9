/*
 * Keeps the activity given at construction and writes the text of each selected item into its
 * frameRate field.
 */
package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the selected item's display text, not its position, so frameRate holds whatever string
 * the spinner shows.
 */
public final class FrameRateSpinnerListener implements AdapterView.OnItemSelectedListener {
	private BonusSettingsActivity activity;
	
	public FrameRateSpinnerListener(BonusSettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onItemSelected(AdapterView parent, View view,
			int position, long id) {
		activity.frameRate = parent.getItemAtPosition(position).toString();
	}

	/**
	 * Left empty, so a cleared selection keeps the last chosen text in frameRate.
	 */
	@Override
	public final void onNothingSelected(AdapterView arg0) {
	}

}
