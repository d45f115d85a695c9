/*
 * Pairs a message with the renderer whose activity is the toast's context, so other threads can
 * post it for the UI thread to show.
 */
package com.alrarel.bbrallycore;

import android.widget.Toast;

/**
 * Shows the message as a long toast; run() needs the UI thread.
 */
final class LongToastRunnable implements Runnable {
	private BBRallyRenderer renderer;
	private final String message;

	LongToastRunnable(final BBRallyRenderer render, final String msg) {
		renderer = render;
		message = msg;
	}
	
	@Override
	public final void run() {
		Toast.makeText(renderer.activity, message, Toast.LENGTH_LONG).show();
	}

}
