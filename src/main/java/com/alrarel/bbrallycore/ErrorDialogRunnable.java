/*
 * When run, resets the activity to the main layout and shows a modal error dialog owned by
 * ownerActivity whose single Exit button is handled by ExitClickListener.
 */
package com.alrarel.bbrallycore;

import android.app.AlertDialog;

import com.alrarel.bbrallylite.R;

final class ErrorDialogRunnable implements Runnable {
	private BBRallyCoreActivity activity;
	
	private final BBRallyCoreActivity ownerActivity;
	private final String message;

	ErrorDialogRunnable(BBRallyCoreActivity activity, 
			BBRallyCoreActivity owner,
			String message) {
		this.activity = activity;
		
		ownerActivity = owner;
		this.message = message;

	}

	@Override
	public final void run() {
		activity.setContentView(R.layout.main);
		
		ExitClickListener exitButton = new ExitClickListener(this, ownerActivity);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ownerActivity);
		alertbox.setMessage(message);
		// The back key cannot dismiss the dialog, so the user's only choice is the Exit button.
		alertbox.setCancelable(false);
		alertbox.setPositiveButton("Exit", exitButton);
		alertbox.create().show();
	}
}
