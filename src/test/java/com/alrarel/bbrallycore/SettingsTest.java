/*
 * Exercises the lite activity's settings screens, pause and resume, and the load error dialog
 * under Robolectric, each test starting from a running game. The settings tests follow the game's
 * own path: open picks the options item and builds the screen from the intent the activity
 * started, the test changes spinners or fields and presses a button or back, and handBack feeds
 * the screen's result into the game activity before the renderer is read. The started intent is
 * kept between open and handBack, and the toast count adds up across a test's steps.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.alrarel.bbrallylite.BBRallyLiteActivity;
import com.alrarel.bbrallylite.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;


/** Jobs 15, 16, 18, 19 and 20: the settings screens, pause and resume, the texture error dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The exact toast text that every refused pro-only choice must show.
	 */
	private static final String PRO = "Please buy BB Rally Pro to unlock this feature!";
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
	/**
	 * Set by open and read by handBack, so each handBack answers the request of the latest open.
	 */
	private Intent started;

	@Test
	public void displaySettingsApplyStoreAndRestore() throws Exception {
		Game game = Game.start();
		Activity screen = open(game, R.id.display, DisplaySettingsActivity.class);
		// A fresh game opens on Left Reversed and the Tail camera.
		assertEquals("Left Reversed", shown(screen, R.id.layout_spinner));
		assertEquals("Tail", shown(screen, R.id.camera_spinner));
		// back after a change leaves layout and camera as they were
		choose(screen, R.id.layout_spinner, 2);
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, BACK);
		handBack(game, screen);
		assertEquals("Left Reversed", game.renderer.getLayout());
		assertEquals("Tail", game.renderer.getCameraMode());
		// Region 0, the throttle, is still at (64, 64), its Left Reversed place in the layout
		// table below.
		assertEquals(1, game.renderer.gameButtons.regions[0].contains(64, 64));

		screen = open(game, R.id.display, DisplaySettingsActivity.class);
		// Position 2 of the layout list is Right Normal and position 1 of the camera list is
		// Heart.
		choose(screen, R.id.layout_spinner, 2);
		choose(screen, R.id.camera_spinner, 1);
		click(screen, R.id.display_settings_ok);
		handBack(game, screen);
		assertEquals("Right Normal", game.renderer.getLayout());
		assertEquals("Heart", game.renderer.getCameraMode());
		assertEquals(1, game.renderer.gameButtons.regions[0].contains(730, 366));
		assertEquals(1, game.renderer.gameButtons.regions[1].contains(730, 64));
		// OK also stores both names under layout and camera in display_settings.txt.
		SharedPreferences stored = game.activity.getSharedPreferences("display_settings.txt", 0);
		assertEquals("Right Normal", stored.getString("layout", null));
		assertEquals("Heart", stored.getString("camera", null));

		// The second start shares the test's application and so its preferences, which is what
		// carries the choice and its button places over.
		Game next = Game.start();
		assertEquals("Right Normal", next.renderer.getLayout());
		assertEquals("Heart", next.renderer.getCameraMode());
		assertEquals(1, next.renderer.gameButtons.regions[0].contains(730, 366));
	}

	@Test
	public void bonusSettingsApplyLiteOptionsAndToastProOnes() throws Exception {
		Game game = Game.start();
		Activity screen = open(game, R.id.bonus, BonusSettingsActivity.class);
		assertEquals("Limited", shown(screen, R.id.frame_rate_spinner));
		assertEquals("Earth", shown(screen, R.id.user_gravity_spinner));
		assertEquals("Off", shown(screen, R.id.wireframe_spinner));
		// Limited and Off apply quietly, Moon answers with the pro toast
		choose(screen, R.id.user_gravity_spinner, 1);
		click(screen, R.id.bonus_settings_ok);
		handBack(game, screen);
		// Moon shows the toast and is not applied: the first car keeps gravityScale 30, as under
		// Earth.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(PRO, ShadowToast.getTextOfLatestToast());
		assertEquals(30f, game.renderer.cars[0].gravityScale, 0f);

		// Unlimited and On answer with it too, Earth applies quietly
		screen = open(game, R.id.bonus, BonusSettingsActivity.class);
		// Position 1 of the frame rate list is Unlimited, position 0 of the wireframe list is On.
		choose(screen, R.id.frame_rate_spinner, 1);
		choose(screen, R.id.wireframe_spinner, 0);
		click(screen, R.id.bonus_settings_ok);
		handBack(game, screen);
		// One toast each for Unlimited and On brings the count to 3, and neither takes effect.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(PRO, ShadowToast.getTextOfLatestToast());
		assertTrue(game.renderer.frameLimited);
		assertEquals(30f, game.renderer.cars[0].gravityScale, 0f);
		assertFalse(game.renderer.wireframe);

		// back answers nothing and changes nothing
		screen = open(game, R.id.bonus, BonusSettingsActivity.class);
		// The reopened screen shows the applied values, so the refused choices were never kept.
		assertEquals("Limited", shown(screen, R.id.frame_rate_spinner));
		assertEquals("Off", shown(screen, R.id.wireframe_spinner));
		choose(screen, R.id.user_gravity_spinner, 1);
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, BACK);
		handBack(game, screen);
		// The count holds at 3, so no toast was raised for Moon on this pass.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(30f, game.renderer.cars[0].gravityScale, 0f);
	}

	@Test
	public void pauseMutesStopsSensorAndCountsAcrossStarts() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// a device without an accelerometer pauses and resumes with nothing to unregister
		ActivityController<BBRallyLiteActivity> first = launch();
		first.pause();
		first.resume();
		// Resume leaves the sensor registration for the next frame; with no accelerometer that
		// frame registers nothing.
		BBRallyStart.frames(first.get(), 1);
		assertFalse(listening(sensors));
		first.pause();
		SharedPreferences counters = RuntimeEnvironment.getApplication().getSharedPreferences("local_counters.txt", 0);
		// Two pauses of one start leave 1, so invocations counts starts rather than pauses.
		assertEquals(1, counters.getInt("invocations", 0));

		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<BBRallyLiteActivity> second = launch();
		BBRallyRenderer renderer = second.get().game.renderer;
		assertTrue(listening(sensors));
		second.pause();
		assertFalse(renderer.soundEnabled);
		assertFalse(listening(sensors));
		// The counter in local_counters.txt outlives the first activity, so the second start makes
		// it 2.
		assertEquals(2, counters.getInt("invocations", 0));

		second.resume();
		assertTrue(renderer.soundEnabled);
		// Resume turns sound back on but only marks the sensor as pending; the next drawn frame
		// registers the listener and clears the mark.
		assertTrue(renderer.sensorPending);
		BBRallyStart.frames(second.get(), 1);
		assertFalse(renderer.sensorPending);
		assertTrue(listening(sensors));
	}

	@Test
	public void tuningScreenShowsSavesLoadsDefaultsAndReturns() throws Exception {
		Game game = Game.start();
		Intent intent = new Intent(game.activity, SettingsActivity.class);
		intent.putExtra("mod", 15000);
		intent.putExtra("len", 0.4f);
		intent.putExtra("gravity", 25);
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		EditText mod = screen.findViewById(R.id.mod_edit);
		assertEquals("15000", mod.getText().toString());
		// len shows with two decimals, 0.4 as 0.40.
		assertEquals("0.40", screen.lenEdit.getText().toString());
		assertEquals("25", screen.gravityEdit.getText().toString());

		mod.setText("17000");
		click(screen, R.id.save_settings);
		// SAVE writes the field to custom_settings.txt, and LOAD copies it back over the changed
		// text.
		assertEquals(17000, screen.getSharedPreferences("custom_settings.txt", 0).getInt("mod", 0));
		mod.setText("1");
		click(screen, R.id.load_settings);
		assertEquals("17000", mod.getText().toString());
		click(screen, R.id.default_settings);
		// DEFAULT refills every field: mod 20000 and gravity 30 replace 17000 and 25.
		assertEquals("20000", mod.getText().toString());
		assertEquals("30", screen.gravityEdit.getText().toString());
		click(screen, R.id.settings_ok);
		assertTrue(screen.isFinishing());
		// OK finishes with RESULT_OK and returns the fields as extras, here mod and gravity.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(20000, shadowOf(screen).getResultIntent().getIntExtra("mod", 0));
		assertEquals(30, shadowOf(screen).getResultIntent().getIntExtra("gravity", 0));

		// back cancels and returns no values
		screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// onKeyUp answers true, so the back key counts as handled by the screen.
		assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, BACK));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		// A result intent exists but holds none of the values.
		assertFalse(shadowOf(screen).getResultIntent().hasExtra("mod"));
	}

	@Test
	public void tuningScreenSkipsUnreadableTextAndWritesADecimalPoint() throws Exception {
		Locale device = Locale.getDefault();
		// a German device writes 0,40 where the fields are read back with a decimal point
		Locale.setDefault(Locale.GERMANY);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
			intent.putExtra("len", 0.4f);
			SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
			// Though the default locale is German, the field still shows a decimal point.
			assertEquals("0.40", screen.lenEdit.getText().toString());
			SharedPreferences custom = screen.getSharedPreferences("custom_settings.txt", 0);
			// an empty field neither saves nor returns
			screen.modEdit.setText("");
			click(screen, R.id.save_settings);
			assertFalse(custom.contains("mod"));
			click(screen, R.id.settings_ok);
			// OK stays on the screen while the mod field is empty.
			assertFalse(screen.isFinishing());
			// what DEFAULT and LOAD fill in saves and returns
			click(screen, R.id.default_settings);
			click(screen, R.id.save_settings);
			// DEFAULT writes len as text with a decimal point, which SAVE parses back to 0.5 under
			// the German locale.
			assertEquals(0.5f, custom.getFloat("len", 0), 0);
			click(screen, R.id.load_settings);
			click(screen, R.id.settings_ok);
			assertTrue(screen.isFinishing());
			// The jitter field returns as out_jitter, 0.45 after the load.
			assertEquals(0.45f, shadowOf(screen).getResultIntent().getFloatExtra("out_jitter", 0), 0);
		} finally {
			// Restored in finally so that a failed assert cannot leave later tests in the same run
			// under the German locale.
			Locale.setDefault(device);
		}
	}

	@Test
	public void textureErrorDialogExitFinishes() throws Exception {
		Game game = Game.start();
		SensorManager sensors = (SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE);
		// Game.start leaves the game listening to the accelerometer, which exiting must stop.
		assertTrue(listening(sensors));
		String message = "This device does not have enough 'native heap memory' available for the textures";
		// as Texture.load posts it when the texture memory runs out
		game.activity.runOnUiThread(new ErrorDialogRunnable(game.activity, game.activity, message));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		assertNotNull(game.activity.findViewById(R.id.text_box_id));
		// back does not dismiss it
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(game.activity.isFinishing());
		// Only the positive button ends it: the click finishes the activity and unregisters the
		// accelerometer listener.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.activity.isFinishing());
		assertFalse(listening(sensors));
	}

	@Test
	public void layoutNamesPlaceTheRaceButtons() throws Exception {
		BBRallyRenderer renderer = Game.start().renderer;
		// centres of regions 0 throttle, 1 brake, 2 flip, 3 flag, 4 handbrake, then the dash x
		Object[][] layouts = {
				{ "Left Normal", new int[][] { { 64, 366 }, { 64, 64 }, { 732, 192 }, { 732, 264 }, { 64, 215 } }, 724 },
				{ "Left Reversed", new int[][] { { 64, 64 }, { 64, 366 }, { 732, 192 }, { 732, 264 }, { 64, 215 } }, 724 },
				{ "Right Normal", new int[][] { { 730, 366 }, { 730, 64 }, { 32, 192 }, { 32, 264 }, { 730, 215 } }, 70 },
				{ "Right Reversed", new int[][] { { 730, 64 }, { 730, 366 }, { 32, 192 }, { 32, 264 }, { 730, 215 } }, 70 },
				{ "Bottom Normal", new int[][] { { 514, 64 }, { 289, 64 }, { 732, 192 }, { 732, 264 }, { 64, 64 } }, 724 },
				{ "Bottom Reversed", new int[][] { { 64, 64 }, { 289, 64 }, { 732, 192 }, { 732, 264 }, { 514, 64 } }, 724 } };
		String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.layouts_array);
		// The table must keep the string array's order and names, so renaming or reordering an
		// entry fails here.
		assertEquals(layouts.length, names.length);
		for (int ll = 0; ll < names.length; ll++) {
			assertEquals(layouts[ll][0], names[ll]);
			renderer.setLayout(names[ll]);
			assertEquals(names[ll], renderer.getLayout());
			assertPlaces(renderer, names[ll], (int[][]) layouts[ll][1]);
			// dashX is a private short read by reflection; it is 70 when the buttons sit on the
			// right and 724 otherwise.
			assertEquals(names[ll], ((Integer) layouts[ll][2]).intValue(), ((Short) Game.field(renderer, "dashX")).intValue());
		}
		// an unknown name keeps the last layout and its places
		renderer.setLayout("Top Normal");
		assertEquals("Bottom Reversed", renderer.getLayout());
		assertPlaces(renderer, "Top Normal", (int[][]) layouts[5][1]);
		assertEquals(724, ((Short) Game.field(renderer, "dashX")).intValue());
	}

	/** Each region holds its own centre and none of the others. */
	private static void assertPlaces(BBRallyRenderer renderer, String name, int[][] centres) {
		// Every region is tried against every centre, so an overlap or a misplaced region fails
		// with the layout name, region and centre in the message.
		for (int ii = 0; ii < centres.length; ii++) {
			for (int jj = 0; jj < centres.length; jj++) {
				assertEquals(name + " region " + ii + " at centre " + jj, ii == jj ? 1 : 0,
						renderer.gameButtons.regions[ii].contains(centres[jj][0], centres[jj][1]));
			}
		}
	}

	/** The options-menu item starts its settings screen for a result; this builds that screen. */
	private <T extends Activity> T open(Game game, int item, Class<T> screen) {
		assertTrue(game.activity.onOptionsItemSelected(new RoboMenuItem(item)));
		// Robolectric takes the started intent off its queue, so each open sees only its own.
		started = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// setup runs create, start, resume and visible, giving a screen ready for clicks.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Hands the finished screen's result back to the game activity's onActivityResult. */
	private void handBack(Game game, Activity screen) {
		assertTrue(screen.isFinishing());
		// receiveResult calls the game activity's onActivityResult with the original request
		// intent, the result code and the data.
		shadowOf(game.activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Idling runs anything the result handling posted to the main looper before the renderer
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity screen, int button) {
		screen.findViewById(button).performClick();
	}

	private static String shown(Activity screen, int spinner) {
		return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
	}

	private static void choose(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// The selection listener is posted, so the looper must idle before a button reads the
		// choice.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start as Game.start() runs it, keeping the controller for the lifecycle calls. */
	private static ActivityController<BBRallyLiteActivity> launch() throws InterruptedException {
		ActivityController<BBRallyLiteActivity> controller = BBRallyStart.create();
		BBRallyStart.load(controller);
		// One frame after load, so the first frame's work is done before a test pauses.
		BBRallyStart.frames(controller.get(), 1);
		return controller;
	}

	private static boolean listening(SensorManager sensors) {
		for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
			// Only the game's AccelerometerListener counts; other registered listeners are
			// ignored.
			if (listener instanceof AccelerometerListener) {
				return true;
			}
		}
		return false;
	}
}
