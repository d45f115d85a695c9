/*
 * Keeps the activity's camera field equal to the text of the spinner item last selected, which the
 * result sender returns; a cleared selection leaves the previous value.
 */
package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public final class DisplaySpinnerListener implements AdapterView.OnItemSelectedListener {
	private DisplaySettingsActivity activity;
	
	public DisplaySpinnerListener(DisplaySettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onItemSelected(AdapterView parent, View view, int pos,
			long id) {
		activity.camera = parent.getItemAtPosition(pos).toString();
	}

	@Override
	public final void onNothingSelected(AdapterView arg0) {
	}
	
}
