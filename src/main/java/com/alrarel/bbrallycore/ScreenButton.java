/*
 * Rectangular on-screen button drawn with one of three textures by state (-1 disabled, 0 normal, 1
 * pressed); it keeps the previous state so a release can be detected.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public final class ScreenButton {
    private short left;
    private short top;
    private short right;
    private short bottom;
	private int state;
	private int prevState;
	public int index;
	public Texture normalTexture;
	public Texture pressedTexture;
	public Texture disabledTexture;
	public int padding;
	
	public ScreenButton(){
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
		state = 0;
		prevState = 0;
		index = -1;
		normalTexture = null;
		pressedTexture = null;
		disabledTexture = null;
		padding = 0;
	}

	/**
	 * Returns 1 or 0; bounds are inclusive and grown by padding on every side, e.g. 10 to 50 with
	 * padding 5 accepts 5 to 55.
	 */
	public final int contains(float touchX, float touchY) {
		final int extra = padding;
		return (touchX >= left - extra && touchX <= right + extra 
				&& touchY >= top - extra && touchY <= bottom + extra) ? 1 : 0;
	}

	public final void setState(int toState) {
		prevState = state;
		state = toState;
	}

	/**
	 * Bounds are stored as shorts, so values past 32767 wrap.
	 */
	public final void setBounds(int l, int t, int r, int b) {
		left = (short) l;
		top = (short) t;
		right = (short) r;
		bottom = (short) b;
	}

	/**
	 * An unknown state logs an error and then, with no texture chosen, a missing-texture warning.
	 */
	public final void draw(GL10 gl) {
		Texture texture = null;
		if (state == -1)
			texture = disabledTexture;
		else if (state == 0)
			texture = normalTexture;
		else if (state == 1)
			texture = pressedTexture;
		else
			Log.e("BBRally", "invalid button state");
		if (texture != null)
			texture.drawQuad(gl, left, top, right, bottom);
		else
			Log.w("BBRally", "no button texture");
	}

	public final boolean isPressed() {
		return state == 1;
	}

	/**
	 * True after setState(0) follows a pressed state, until the next setState replaces prevState.
	 */
	public final boolean isReleased() {
		return state == 0 && prevState == 1;
	}
}
