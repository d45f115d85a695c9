/*
 * OpenGL view that creates and owns a BBRallyRenderer and feeds it input. Key releases set
 * renderer flags, touches go to the button set of the renderer's current state, and trackball
 * motion steers the camera. Lifecycle calls pass through it: pause silences sound, drops the
 * sensor and saves counters before the GL thread stops, and resume turns sound back on and
 * restarts race timing.
 */
package com.alrarel.bbrallycore;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * rendering view that handles user input. supports multitouch as
 * well.
 */
final class GameSurfaceView extends GLSurfaceView {
	private Context context = null;
	public BBRallyCoreActivity activity = null;
	public BBRallyRenderer renderer = null;

	public GameSurfaceView(final Context context) {
		super(context);
		this.context = context;
		if (renderer != null) {
			Log.e("BBRally", "mRenderer already exists!");
			activity.finish();
		}
		// The context must be a BBRallyCoreActivity or this cast throws; the renderer gets a
		// back-reference to this view right after it is installed.
		renderer = new BBRallyRenderer((BBRallyCoreActivity) context);
		setRenderer(renderer);
		renderer.surfaceView = this;
		setHapticFeedbackEnabled(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected final void finalize() throws Throwable {
		// Stops audio and releases the sensor when the view is garbage collected.
		renderer.silenceAudio();
		renderer.unregisterSensor();
		super.finalize();
	}

	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		if (renderer != null) {
			// Back is always consumed and only raises a flag for the renderer to act on; menu also
			// pauses the replay but lets the superclass decide whether it was handled; other keys
			// return false.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				handled = true;
				renderer.backPressed = true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				renderer.replayPaused = true;
				handled = super.onKeyUp(keyCode, event);
			}
		}
		return handled;
	}

	@Override
	public final void onPause() {
		if (renderer != null) {
			renderer.soundEnabled = false;
			// Renderer state is wound down before super.onPause() stops the GL thread: sound off,
			// sensor released, play time added up and counters saved.
			renderer.onPause();
			renderer.unregisterSensor();
			renderer.accumulatePlayTime();
			renderer.saveCounters();
		}

		super.onPause();
	}

	@Override
	public final void onResume() {
		if (renderer != null) {
			renderer.soundEnabled = true;
			renderer.sensorPending = true;
			renderer.markRaceStart();
		}
		super.onResume();
	}
	
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Debug.stopMethodTracing();
		super.surfaceDestroyed(holder);
	}
	
	// for multitouch interface //
	private float[] lastTouchX = new float[] { 0, 0, 0 };
	/**
	 * Last position per pointer id, in three slots; ids of three or more are logged and their
	 * events dropped.
	 */
	private float[] lastTouchY = new float[] { 0, 0, 0 };

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		if (renderer == null) {
			return false;
		}
		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		// For example, a second finger landing gives action 0x0105, which yields actionCode 0x05
		// (ACTION_POINTER_DOWN) and pntrIndex 1.
		final int pntrIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		final int pntrID = event.getPointerId(pntrIndex);

		// pick the buttons of the current game state
		ScreenButton[] buttons = null;
		// Each game state picks the button set that gets the touch; LOADING_TRACK and unknown
		// states leave it null.
		if (renderer.state == BBRallyRenderer.MENU_STATE) {
			buttons = renderer.titleButtons.regions;
		} else if (renderer.state == BBRallyRenderer.CONFIRM_EXIT) {
			buttons = renderer.exitButtons.regions;
		}else if (renderer.state == BBRallyRenderer.OFFER_LITE_FEATURES) {
			buttons = renderer.liteButtons.regions;
		} else if (renderer.state == BBRallyRenderer.TRACK_SELECT) {
			buttons = renderer.trackButtons.regions;
		} else if (renderer.state == BBRallyRenderer.DIFFICULTY_SELECT) {
			buttons = renderer.difficultyButtons.regions;
		} else if (renderer.state == BBRallyRenderer.LOADING_TRACK) {
			// none
		} else if (renderer.state == BBRallyRenderer.IN_RACE) {
			buttons = renderer.gameButtons.regions;
		} else if (renderer.state == BBRallyRenderer.CONFIRM_QUIT) {
			buttons = renderer.quitButtons.regions;
		} else if (renderer.state == BBRallyRenderer.ENTER_NAME) {
			buttons = renderer.letterButtons.regions;
		} else if (renderer.state == BBRallyRenderer.LIST_BEST_SCORES
				|| renderer.state == BBRallyRenderer.LIST_HIGH_SCORES) {
			buttons = renderer.arrowButtons.regions;
		} else if (renderer.state == BBRallyRenderer.SCROLL_CREDITS) {
			buttons = renderer.creditButtons.regions;
		} else {
			Log.e("BBRally", String.format("Unknown game state %d", renderer.state));
		}

		if (pntrID >= lastTouchX.length) {
			Log.e("BBRally", "POINTER ID OUT OF BOUNDS");
		}
		else {
			float newTouchX = event.getX(pntrIndex);
			float newTouchY = event.getY(pntrIndex);
			switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN: {
				lastTouchX[pntrID] = newTouchX;
				lastTouchY[pntrID] = newTouchY;
				// buttons may be null in the loading or an unknown state, and the handlers receive
				// it as is.
				renderer.handleTaps(buttons, pntrID, newTouchX, newTouchY);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Move events carry no index bits, so pntrIndex is 0 and only the first pointer's
				// drag is tracked; the delta is against that pointer's last stored position, so x
				// 120 after 100 gives dX 20.
				final float dX = newTouchX - lastTouchX[pntrID];
				final float dY = newTouchY - lastTouchY[pntrID];
				renderer.handleDrag(buttons, pntrID, newTouchX, newTouchY, dX, dY);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_2_UP: {
				// Lifting any finger resets the whole button set, not just the button under that
				// finger.
				BBRallyRenderer.resetButtons(buttons);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE: {
				Log.e("BBRally", "Unhandled touch action " + event.getAction());
				break;
			}
			default: {
				Log.e("BBRally", "Unhandled touch action " + event.getAction());
				break;
			}
			}
			// Stored after every action, including unhandled ones, so the next move measures from
			// here.
			lastTouchX[pntrID] = newTouchX;
			lastTouchY[pntrID] = newTouchY;
		}

		// Returns true whenever a renderer exists, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}

	@Override
	public final boolean onTrackballEvent(MotionEvent event) {
		if (renderer == null) {
			return false;
		}

		final float dX = event.getX();
		final float dY = event.getY();
		// Trackball x and y are relative motion and go straight to the camera as steering.
		renderer.camera.steer(dX, dY);
		return true;
	}
}
