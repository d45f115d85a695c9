/*
 * Shows the stored message as a short toast, using the renderer's activity as context. Because it
 * is a Runnable, it can be posted to the UI thread.
 */
package com.alrarel.bbrallycore;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	
	private final String mMessage;
	private BBRallyRenderer mActivity = null;
	
	ToastRunnable(BBRallyRenderer act, String message) {
		mActivity = act;
		mMessage = message;
	}
	
	public final void run() {
		CharSequence c = mMessage;
		Toast toast = Toast.makeText(mActivity.activity, c, Toast.LENGTH_SHORT);
		toast.show();
	}
};
