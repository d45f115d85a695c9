/*
 * Scrolls the given TextView to horizontal 0 and the stored vertical offset when run, both
 * captured at construction so it can be queued for later.
 */
package com.alrarel.bbrallycore;

import android.widget.TextView;

final class ScrollRunnable implements Runnable {
	private BBRallyCoreActivity activity;
	
	private final TextView textView;
    private final int scrollY;

    ScrollRunnable(BBRallyCoreActivity activity, TextView view, int y) {
    		this.activity = activity;
            textView = view;
            scrollY = y;
    }

    @Override
    public final void run() {
            textView.scrollTo(0, scrollY);
    }
}
