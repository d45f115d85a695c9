/*
 * Dialog click handler that finishes the given activity whenever it is clicked, whatever the which
 * argument says.
 */
package com.alrarel.bbrallycore;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	private ErrorDialogRunnable runnable;
	private final BBRallyCoreActivity activity;

	ExitClickListener(final ErrorDialogRunnable runnable, final BBRallyCoreActivity act) {
		this.runnable = runnable;
		activity = act;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
