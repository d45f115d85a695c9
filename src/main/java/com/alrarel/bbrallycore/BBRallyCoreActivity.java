/*
 * Hosts the game: onCreate builds the GameSurfaceView, links itself into the view and its
 * renderer, turns the display rotation into degrees, logs the package name and version into an
 * on-screen text box, and starts an AssetLoadTask. The options menu opens the display and bonus
 * settings screens, passing the renderer's current values as string extras. onActivityResult
 * applies what those screens send back to the renderer and saves the display choices to shared
 * preferences. Teardown silences audio and unregisters the sensor before the renderer is dropped.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrarel.bbrallylite.R;

public class BBRallyCoreActivity extends Activity {

	public GameSurfaceView game = null;
	/**
	 * Created in onCreate only while still null, then handed to the loader as its view and asked
	 * for the package name.
	 */
	public/*package*/PurchaseManager license = null;
	/**
	 * Holds the text of every appendLog call so far; each call puts the whole string back into the
	 * text box.
	 */
	private/*package*/String logText;
	private/*package*/int progress = 0;
	/**
	 * Maximum given to the progress bar on every appendLog call, while progress counts those
	 * calls.
	 */
	private/*package*/int maxProgress = 26 + 1;

	/**
	 * the request codes we use when invoking sub-activities
	 */
	private int displayRequest = 1;
	/**
	 * These values must equal the case labels 1 and 2 in onActivityResult, which switches on
	 * literals rather than on these fields.
	 */
	private int bonusRequest = 2;

	/**
	 * Gravity scales for cars[0]. onOptionsItemSelected compares the current scale to these with
	 * ==, so a scale equal to neither puts no gravity extra in the intent.
	 */
	private/*package*/float earthGravity = 30.0f;
	private/*package*/float moonGravity = 10.0f;

	private/*package*/AssetLoadTask loader = null;

	/**
	 * Keeps the newest lines in view. With 10 lines in a 120 px view and 20 px lines, 120 / 20 = 6
	 * lines fit, so offset = 4 and the scroll target is 4 * 20 = 80 px; when all lines fit,
	 * Math.max keeps it at 0.
	 */
	public final void appendLog(String msg) {
		logText += msg;
		TextView view = (TextView) findViewById(R.id.text_box_id);
		view.setText(logText.toCharArray(), 0, logText.length());
		int viewHeight = view.getHeight();
		int lineHeight = view.getLineHeight();
		int countLines = view.getLineCount();
		int offset = Math.max(0, countLines - (viewHeight / lineHeight));
		view.post(new ScrollRunnable(this, view, offset * lineHeight));
		view.postInvalidate();

		ProgressBar bar = (ProgressBar) findViewById(R.id.ProgressBar02);

		// Each call moves the bar one step.
		progress++;
		if (progress > maxProgress) {
			Log.w("BBRally", "UPDATE MAX PROGRESS BAR TO " + String.valueOf(progress));
			bar.setMax(progress);
		}
		bar.setMax(maxProgress);
		bar.setProgress(progress);
		bar.invalidate();
	}

	@Override
	protected void finalize() throws Throwable {
		game.renderer.silenceAudio();
		game.renderer.unregisterSensor();
		super.finalize();
	}

	@Override
	public void finish() {
		// Stops sound and the sensor before the activity closes; finalize repeats the same two
		// calls.
		game.renderer.silenceAudio();
		game.renderer.unregisterSensor();
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle = data.getExtras();
		String result = null;
		SharedPreferences.Editor editor = null;

		// Code 1 comes from the display menu item and code 2 from the bonus item.
		switch (requestCode) {
			case 1: // display options
				// A missing key (the screen left with back) becomes "null", which matches no option.
				result = bundle.getString("layout", "null");
				game.renderer.setLayout(result);
				result = bundle.getString("camera", "null");
				game.renderer.setCamera(result, false);

				// write user setting back out to prefs
				editor = getSharedPreferences("display_settings.txt", 0).edit();
				editor.putString("layout", game.renderer.getLayout());
				editor.putString("camera", game.renderer.getCameraMode());
				editor.commit();
				break;
			case 2: // bonus settings
				//frame rate
				result = bundle.getString("framerate");
				// A missing extra becomes "null" so that equalsIgnoreCase can be called; it then
				// falls through to the unknown branch and only logs an error.
				if (result == null) {
					result = "null";
				}
				if (result.equalsIgnoreCase("Limited")) {
					game.renderer.frameLimited = true;
				} else if (result.equalsIgnoreCase("Unlimited")) {
					// When isSupported returns true, the choice is not applied and a toast is
					// shown. Otherwise frames are no longer limited.
					if (license.isSupported()) {
						game.renderer.showToast("Please buy BB Rally Pro to unlock this feature!");
					} else {
						game.renderer.frameLimited = false;
					}
				} else {
					Log.e("BBRally", "unknown frame rate");
				}

				// gravity
				result = bundle.getString("gravity");
				if (result == null) {
					result = "null";
				}
				if (result.equalsIgnoreCase("Earth")) {
					game.renderer.cars[0].gravityScale = earthGravity;
				} else if (result.equalsIgnoreCase("Moon")) {
					if (license.isSupported()) {
						game.renderer.showToast("Please buy BB Rally Pro to unlock this feature!");
					} else {
						// Moon gravity also needs hasBeatenFirstTrack to return true; if not, the
						// scale is left unchanged and a toast is shown.
						if (game.renderer.hasBeatenFirstTrack()) {
							game.renderer.cars[0].gravityScale = moonGravity;
						} else {
							game.renderer.showToast("Beat the fastet lap on Jumpy to unlock Moon gravity!");
						}
					}
				} else {
					Log.e("BBRally", "unknown gravity");
				}

				// wireframe
				result = bundle.getString("wireframe");
				if (result == null) {
					result = "null";
				}
				if (result.equalsIgnoreCase("Off")) {
					// onOptionsItemSelected reads the toggle back as On or Off.
					game.renderer.wireframe = false;
				} else if (result.equalsIgnoreCase("On")) {
					if (license.isSupported()) {
						game.renderer.showToast("Please buy BB Rally Pro to unlock this feature!");
					} else {
						// Turning wireframe on also needs hasBeatenAllTracks; turning it off has
						// no condition.
						if (game.renderer.hasBeatenAllTracks()) {
							game.renderer.wireframe = true;
						} else {
							game.renderer.showToast("Get the fastest lap on all 3 tracks to unlock wireframe mode!");
						}
					}
				} else {
					Log.e("BBRally", "unknown wireframe");
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only while game is null, so it happens once for each instance.
		if (game == null) {
			setContentView(R.layout.main);
			logText = new String();
			progress = 0;

			// app part
			game = new GameSurfaceView(this);
			game.activity = this;
			game.renderer.activity = this;

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Rotation indexes 0 to 3 map to 0, 90, 180 and 270 degrees; any other value leaves
			// the renderer's orientation as it was.
			int rotation = display.getOrientation();
			switch (rotation) {
				case 0:// portrait
					game.renderer.orientation = 0;
					break;
				case 1:// landscape
					game.renderer.orientation = 90;
					break;
				case 2:// portrait REVERSED
					game.renderer.orientation = 180;
					break;
				case 3:// landscape REVERSED
					game.renderer.orientation = 270;
					break;
			}

			// request a garbage collection
			Runtime.getRuntime().gc();

			if (license == null) {
				license = new PurchaseManager();
			}
			PackageManager pm = getPackageManager();
			String packName = license.getPackageName();
			appendLog(String.format("%s\n", packName));
			// A package that cannot be found only logs a line, and startup goes on to the loader.
			try {
				PackageInfo pi = pm.getPackageInfo(packName, 0);
				appendLog(String.format("VERSION %s\n", pi.versionName));
			} catch (NameNotFoundException e) {
				appendLog(String.format("COULD NOT GET VERSION\n"));
				Log.e("BBRally", "Could not get version");
				e.printStackTrace();
			}

			appendLog("Starting background loader\n");
			loader = new AssetLoadTask();
			// The loader gets the PurchaseManager as its view and this activity as its execute
			// argument.
			loader.view = license;
			loader.execute(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.in_game_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// cancel(true) allows the loader's running thread to be interrupted before the renderer
		// below is released and set to null.
		if (loader != null) {
			loader.cancel(true);
			loader = null;
		}
		game.renderer.silenceAudio();
		game.renderer.unregisterSensor();
		game.renderer.release();
		game.renderer = null;
		game = null;
		logText = null;
		license = null;
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false; // true if we consume the event (ie do not
		// handle further)
		Intent displayIntent;
		Intent bonusIntent;

		switch (item.getItemId()) {
			case R.id.display:
				displayIntent = new Intent(this, DisplaySettingsActivity.class);
				displayIntent.putExtra("layout", game.renderer.getLayout());
				displayIntent.putExtra("camera", game.renderer.getCameraMode());
				startActivityForResult(displayIntent, displayRequest);
				retVal = true;
				break;
			case R.id.bonus:
				bonusIntent = new Intent(this, BonusSettingsActivity.class);

				if (game.renderer.frameLimited) {
					bonusIntent.putExtra("framerate", "Limited");
				} else {
					bonusIntent.putExtra("framerate", "Unlimited");
				}

				// Exact float comparison against the two stored scales decides which gravity label
				// the bonus screen preselects.
				if (game.renderer.cars[0].gravityScale == earthGravity) {
					bonusIntent.putExtra("gravity", "Earth");
				} else if (game.renderer.cars[0].gravityScale == moonGravity) {
					bonusIntent.putExtra("gravity", "Moon");
				} else {
					Log.e("BBRally", "BAD GRAVITY");
				}

				if (game.renderer.wireframe) {
					bonusIntent.putExtra("wireframe", "On");
				} else {
					bonusIntent.putExtra("wireframe", "Off");
				}

				startActivityForResult(bonusIntent, bonusRequest);
				retVal = true;
				break;
			case R.id.restart:
				game.renderer.resetRace();
				retVal = true;
				break;
			case R.id.main_menu:
				// Going back to the main menu also puts in a new FrontendCamera built with 30f.
				game.renderer.state = BBRallyRenderer.MENU_STATE;
				game.renderer.camera = new FrontendCamera(30f);
				retVal = true;
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Closing the menu always clears replayPaused on the renderer.
		game.renderer.replayPaused = false;
		super.onOptionsMenuClosed(menu);
	}

	@Override
	protected void onPause() {
		game.onPause();
		Debug.stopMethodTracing();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// game is null once onDestroy has run, so the check is needed here.
		if (game != null) {
			game.onResume();
		}
	}
}
