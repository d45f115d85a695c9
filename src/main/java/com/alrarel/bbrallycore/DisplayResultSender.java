/*
 * Returns the display choices to the activity that started this one: on click it copies the
 * activity's layout and camera strings into a result intent, marks it RESULT_OK and then finishes
 * the activity.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class DisplayResultSender implements View.OnClickListener {
	private DisplaySettingsActivity activity;
	
	DisplayResultSender(DisplaySettingsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Send fields back to the calling activity
		Bundle extras = new Bundle();
		extras.putString("layout", activity.layout);
		extras.putString("camera", activity.camera);
		Intent resultIntent = new Intent();
		resultIntent.putExtras(extras);
		activity.setResult(Activity.RESULT_OK, resultIntent);
		activity.finish();
	}
}
