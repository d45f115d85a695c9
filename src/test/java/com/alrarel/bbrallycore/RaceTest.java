/*
 * Drives races on jumpy through the Game driver and checks the car, its sounds and the screens
 * around a race. Private renderer state is read by reflection. Engine playbacks come from
 * Robolectric's SoundPool shadow, which records each play call with its volume, rate and priority.
 * The tests cover difficulty and loading, the controls and tilt steering, the quit prompt, the
 * ghost and its pauses, the trial countdown, restart, camera orbiting and the rpm mix of engine
 * samples.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alrarel.bbrallylite.LiteConfig;
import com.alrarel.bbrallylite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 6, 7, 12, 13, 14, 17 and 21 (the race and the way into it), and the engine-sample crossfade bands. */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {
	/** What the engine pool has played: SoundPool.play calls with their volumes and rates. */
	@SuppressWarnings("unchecked")
	private static List<ShadowSoundPool.Playback> played(BBRallyRenderer renderer) throws Exception {
		SoundPool pool = (SoundPool) Game.field(renderer, "engineSoundPool");
		// playedSounds is a field inside the shadow, and the list object itself is returned, so
		// later frames' plays show up in it.
		return (List<ShadowSoundPool.Playback>) Game.field(shadowOf(pool), "playedSounds");
	}

	/**
	 * The finger stays down for the given frames, then lifts with no further frame.
	 */
	private static void hold(Game game, float x, float y, int frames) {
		game.touch(MotionEvent.ACTION_DOWN, x, y);
		game.frames(frames);
		game.touch(MotionEvent.ACTION_UP, x, y);
	}

	private static boolean menu(Game game, int id) {
		// Passes on what onOptionsItemSelected reports: true for an item the activity handled.
		return game.activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void difficultySetsDriveTypeAndTheLoadStartsTheRace() throws Exception {
		Game game = Game.start();
		BBRallyRenderer renderer = game.renderer;
		Car car = renderer.cars[0];
		game.tap(144, 46);
		game.tap(400, 218);
		assertEquals(BBRallyRenderer.DIFFICULTY_SELECT, renderer.state);
		game.tap(60, 300); // beside the buttons
		assertEquals(BBRallyRenderer.DIFFICULTY_SELECT, renderer.state);
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(BBRallyRenderer.TRACK_SELECT, renderer.state);
		// After BACK, no track loader is held.
		assertNull(Game.field(renderer, "trackLoader"));

		game.tap(400, 218);
		game.tap(400, 212); // PRO
		assertEquals(BBRallyRenderer.LOADING_TRACK, renderer.state);
		Set<String> road = new HashSet<String>();
		Set<String> step = new HashSet<String>();
		// Both status lines are sampled every frame while loading, so the asserts below catch
		// messages that later lines overwrite.
		for (int waited = 0; renderer.state == BBRallyRenderer.LOADING_TRACK && waited < 30000; waited += 20) {
			Thread.sleep(20);
			game.frames(1);
			road.add(renderer.statusLines[0]);
			step.add(renderer.statusLines[1]);
		}
		assertEquals(BBRallyRenderer.IN_RACE, renderer.state);
		// PRO gives drive type 2; later NUTS gives 1 and EASY, through startRace, gives 0.
		assertEquals(2, car.driveType);
		assertTrue(road.toString(), road.contains("LOADING ROAD SECTORED_MODEL.DAT"));
		assertTrue(step.toString(), step.contains("CREATING SECTORS"));

		// the loaded track starts the next races at once
		menu(game, R.id.main_menu);
		game.tap(144, 46);
		game.tap(400, 218);
		game.tap(400, 80); // NUTS
		// The track is already loaded, so one frame reaches the race with no loading wait.
		game.frames(1);
		assertEquals(BBRallyRenderer.IN_RACE, renderer.state);
		assertEquals(1, car.driveType);
		menu(game, R.id.main_menu);
		game.startRace();
		assertEquals(0, car.driveType);
	}

	@Test
	public void drivingControlsTheCar() throws Exception {
		Game game = Game.start();
		game.startRace();
		BBRallyRenderer renderer = game.renderer;
		Car car = renderer.cars[0];
		int[] channels = (int[]) Game.field(renderer, "engineChannels");
		game.frames(10);
		// Entries [12], [13] and [14] are the x, y and z of the translation in the column-major
		// 4x4 matrix that android.opengl uses.
		float startZ = car.transform[14];

		game.touch(MotionEvent.ACTION_DOWN, 64, 64); // UP
		game.frames(40);
		assertTrue(car.transform[14] > startZ + 3); // along the road towards the first waypoint
		assertTrue(car.gear >= 2);
		assertTrue(car.engineRpm > 2000);
		assertTrue(car.averageRollSpeed > 0.2f); // the speedo needle, 144 - 216 * averageRollSpeed degrees
		assertTrue(channels[0] >= 1); // the engine sound left the idle samples
		// atan2(3, 9) is 18.43 degrees, and three quarters of that is the 13.83 asserted below.
		game.tilt(3, 0, 9);
		game.frames(10);
		assertEquals(13.83f, car.wheels[1].yawAngle, 0.01f); // atan2(3, 9) * 0.75 degrees
		assertTrue(car.transform[12] > 0.1f);
		game.touch(MotionEvent.ACTION_UP, 64, 64);
		// UP is lifted and the tilt levelled before braking, so only DOWN acts next.
		game.tilt(0, 0, 9.8f);

		game.touch(MotionEvent.ACTION_DOWN, 64, 366); // DOWN
		float speed = car.averageRollSpeed;
		game.frames(20);
		assertTrue(car.averageRollSpeed < speed);
		assertTrue(car.gear > 0);
		// DOWN stays held until the gear reaches -1; the loop gives up after 150 frames so the
		// assert reports the failure.
		for (int frames = 0; car.gear != -1 && frames < 150; frames++) {
			game.frames(1);
		}
		assertEquals(-1, car.gear); // shown as R
		game.touch(MotionEvent.ACTION_UP, 64, 366);

		Track track = (Track) Game.field(renderer, "currentTrack");
		List<ShadowSoundPool.Playback> played = played(renderer);
		float[] waypoint = null;
		// Dropping the car on waypoints 1 and then 2, in race order, must each add a play call.
		for (int ii = 1; ii <= 2; ii++) {
			waypoint = track.waypoints.waypoints[ii].position;
			int sounds = played.size();
			car.setPosition(waypoint[0], 1, waypoint[2]);
			game.frames(1);
			assertEquals(999, played.get(played.size() - 1).priority); // the checkpoint sound
			assertTrue(played.size() > sounds);
		}

		// The car is moved off course; FLAG then returns it to waypoint 2, the last one reached,
		// within one unit along z.
		car.setPosition(10, 1, 10);
		game.touch(MotionEvent.ACTION_DOWN, 732, 264); // FLAG
		game.frames(2);
		assertEquals(waypoint[2], car.transform[14], 1);
		assertTrue(renderer.replayPaused);
		game.touch(MotionEvent.ACTION_UP, 732, 264);
		game.frames(1);
		assertFalse(renderer.replayPaused);
		// A drop 50 below the track's minValue also returns the car to waypoint 2, above minValue.
		car.setPosition(10, track.minValue - 50, 10);
		game.frames(1);
		assertEquals(waypoint[2], car.transform[14], 1);
		assertTrue(car.transform[13] > track.minValue);

		hold(game, 732, 192, 35); // FLIP
		// transform[5] is the y part of the body's up axis, so a value below 0.8 means the body
		// has tipped well away from upright.
		assertTrue(car.transform[5] < 0.8f);
		hold(game, 64, 215, 2); // HANDBRAKE
		assertEquals("Handbrake is available in Pro version", ShadowToast.getTextOfLatestToast());
		// Here the handbrake only shows the toast; it stays off.
		assertFalse(car.handbrake);
	}

	@Test
	public void backInARaceAsksBeforeQuitting() throws Exception {
		Game game = Game.start();
		game.startRace();
		BBRallyRenderer renderer = game.renderer;
		game.frames(5);
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(BBRallyRenderer.CONFIRM_QUIT, renderer.state);
		// The clone keeps the values, and comparing it with the live array shows whether the race
		// moved.
		float[] held = renderer.cars[0].transform.clone();
		game.tap(400, 330); // beside YES and NO
		game.frames(3);
		assertEquals(BBRallyRenderer.CONFIRM_QUIT, renderer.state);
		assertEquals(held[13], renderer.cars[0].transform[13], 0); // the race stands still while asking
		game.tap(584, 216);
		assertEquals(BBRallyRenderer.IN_RACE, renderer.state);
		game.key(KeyEvent.KEYCODE_BACK);
		game.tap(288, 216);
		assertEquals(BBRallyRenderer.MENU_STATE, renderer.state);
	}

	@Test
	public void ghostDrivesAndPausesWithFlagAndMenu() throws Exception {
		Game game = Game.start();
		game.startRace();
		BBRallyRenderer renderer = game.renderer;
		GhostCar ghost = (GhostCar) Game.field(renderer, "replayMesh");
		game.frames(2);
		// Two frames in, the ghost is within 2 units of the car in x and z.
		assertEquals(renderer.cars[0].transform[12], ghost.transform[12], 2);
		assertEquals(renderer.cars[0].transform[14], ghost.transform[14], 2);
		float z = ghost.transform[14];
		game.frames(20);
		assertTrue(ghost.transform[14] > z + 1);
		for (SpringWheel wheel : ghost.wheels) {
			assertEquals(ghost.transform[14], wheel.contactPos[2], 2);
			assertEquals(ghost.transform[13], wheel.contactPos[1], 1); // on the road under the body
		}

		game.touch(MotionEvent.ACTION_DOWN, 732, 264); // FLAG
		z = ghost.transform[14];
		game.frames(5);
		// While FLAG is held, the ghost's z does not change at all.
		assertEquals(z, ghost.transform[14], 0);
		game.touch(MotionEvent.ACTION_UP, 732, 264);
		game.frames(3);
		assertTrue(ghost.transform[14] > z);

		game.key(KeyEvent.KEYCODE_MENU);
		z = ghost.transform[14];
		game.frames(3);
		assertEquals(z, ghost.transform[14], 0);
		// Closing the options menu resumes the ghost that the MENU key paused.
		game.activity.onOptionsMenuClosed(new RoboMenu());
		game.frames(3);
		assertTrue(ghost.transform[14] > z);
	}

	@Test
	public void trialShowsTheHudUntilItRunsOut() throws Exception {
		Game game = Game.start();
		game.startRace();
		BBRallyRenderer renderer = game.renderer;
		LiteConfig lite = (LiteConfig) renderer.licenseState;
		Texture throttle = renderer.gameButtons.regions[0].normalTexture;
		float countdown = (Float) Game.field(lite, "countdown");
		game.frames(5);
		// The countdown drops by exactly 1 per race frame.
		assertEquals(countdown - 5, (Float) Game.field(lite, "countdown"), 0);
		assertFalse(lite.isPro());
		assertNotNull(throttle.pixels); // the HUD buttons are drawn
		game.tap(400, 300); // no button
		assertNull(shadowOf(game.activity).getNextStartedActivity());

		// The game calls onResume when a non-jumpy track loads; it ends the countdown.
		lite.onResume();
		assertTrue(lite.isPro());
		// With the trial over, a tap on the UP place opens nothing, while a tap elsewhere opens
		// the store page.
		game.tap(64, 64);
		assertNull(shadowOf(game.activity).getNextStartedActivity());
		game.tap(400, 300);
		assertEquals("market://details?id=com.example.bbrallypro",
				shadowOf(game.activity).getNextStartedActivity().getData().toString());

		// entering the race releases the textures; hidden buttons are never drawn to reload them
		menu(game, R.id.main_menu);
		game.startRace();
		game.frames(3);
		assertNull(throttle.pixels);
	}

	@Test
	public void restartAndMainMenuFromTheOptionsMenu() throws Exception {
		Game game = Game.start();
		game.startRace();
		BBRallyRenderer renderer = game.renderer;
		Car car = renderer.cars[0];
		game.lap();
		assertEquals(1, Game.field(renderer, "lapsDone"));

		assertTrue(menu(game, R.id.restart));
		assertEquals(0, Game.field(renderer, "lapsDone"));
		// Restart puts the car back at (0, 2, 0) with laps cleared.
		assertEquals(0, car.transform[12], 0);
		assertEquals(2, car.transform[13], 0);
		assertEquals(0, car.transform[14], 0);
		assertFalse(menu(game, R.id.text_box_id)); // not a menu item
		assertEquals(BBRallyRenderer.IN_RACE, renderer.state);

		assertTrue(menu(game, R.id.main_menu));
		game.frames(1);
		assertEquals(BBRallyRenderer.MENU_STATE, renderer.state);
		// Back on the title, the renderer uses the frontend camera.
		assertTrue(renderer.camera instanceof FrontendCamera);
	}

	@Test
	public void dragAndTrackballMoveTheCamera() throws Exception {
		Game game = Game.start();
		game.startRace();
		game.frames(2);
		Player camera = (Player) game.renderer.camera;
		float[] before = camera.position.clone();

		game.touch(MotionEvent.ACTION_DOWN, 64, 64); // a drag on the UP button
		game.touch(MotionEvent.ACTION_MOVE, 80, 80);
		game.touch(MotionEvent.ACTION_UP, 80, 80);
		// A drag that starts on a button moves no camera and sets no cooldown.
		assertEquals(before[0], camera.position[0], 0);
		assertEquals(0, camera.cooldown);

		game.touch(MotionEvent.ACTION_DOWN, 400, 300);
		game.touch(MotionEvent.ACTION_MOVE, 464, 300);
		game.touch(MotionEvent.ACTION_UP, 464, 300);
		assertEquals(18, turn(before, camera), 0.01f); // 64 pixels orbit 18 degrees
		assertEquals(before[1], camera.position[1], 0);
		// A drag orbits about the vertical axis only, leaving height alone, and sets a cooldown of
		// 40.
		assertEquals(40, camera.cooldown);

		before = camera.position.clone();
		MotionEvent trackball = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0.5f, 0);
		game.activity.game.onTrackballEvent(trackball);
		// The trackball's x of 1 orbits 10 degrees, and its y of 0.5 raises the camera by 0.5.
		assertEquals(10, turn(before, camera), 0.01f);
		assertEquals(before[1] + 0.5f, camera.position[1], 0.001f);
	}

	/** Degrees the camera has orbited about its anchor since it stood at before. */
	private static float turn(float[] before, Player camera) {
		// Each bearing is taken around the anchor in the x-z plane, so height changes do not
		// affect the angle.
		double from = Math.atan2(before[0] - camera.anchor[0], before[2] - camera.anchor[2]);
		double to = Math.atan2(camera.position[0] - camera.anchor[0], camera.position[2] - camera.anchor[2]);
		return (float) Math.abs(Math.toDegrees(to - from));
	}

	@Test
	public void engineSamplesCrossfadeByRpmBand() throws Exception {
		Game game = Game.start();
		game.startRace(); // no race frame has run, so each sample's first play shows its rate and volume
		BBRallyRenderer renderer = game.renderer;
		Car car = renderer.cars[0];
		int[] channels = (int[]) Game.field(renderer, "engineChannels");
		List<ShadowSoundPool.Playback> played = played(renderer);
		// rpm set, then the samples in the low and high slot; sample i is recorded at (i + 1) * 1000 rpm
		int[][] cases = { { 200, -1, 0 }, { 2500, 1, 2 }, { 4800, 3, 4 }, { 13000, 5, -1 } };
		for (int[] band : cases) {
			int next = played.size();
			// At 2500 rpm, samples 1 and 2 are recorded at 2000 and 3000, so their rates are 1.25
			// and about 0.83 before the frame's drift. At 200 rpm, sample 0 plays at max(0.5, 0.2)
			// = 0.5.
			car.engineRpm = band[0];
			game.frames(1);
			float rpm = car.engineRpm; // the frame's physics step moves it by 300 at most
			assertEquals(band[1], channels[0]);
			assertEquals(band[2], channels[1]);
			float power = 0;
			for (int slot = 1; slot <= 2; slot++) {
				// A slot of -1 plays nothing: at 200 rpm only the high slot holds sample 0, and at
				// 13000 only the low slot holds sample 5.
				if (band[slot] != -1) {
					ShadowSoundPool.Playback sample = played.get(next++);
					// pitched to rpm over its own rpm, never below half or above twice the rate
					assertEquals(Math.max(0.5f, Math.min(2, rpm / ((band[slot] + 1) * 1000))), sample.rate, 0.0001f);
					power += sample.leftVolume * sample.leftVolume;
				}
			}
			// Summing squared volumes checks equal power: 0.67 squared is about 0.449, whether one
			// sample plays alone or two share it.
			assertEquals(0.67f * 0.67f, power, 0.001f); // equal power, 0.67 at throttle 0
			if (band[1] != -1 && band[2] != -1) { // the nearer sample louder
				// With samples at 2000 and 3000, an rpm of 2300 leaves 300, under 500, so the
				// lower sample must be the louder.
				assertEquals(rpm % 1000 < 500, played.get(next - 2).leftVolume > played.get(next - 1).leftVolume);
			}
		}
	}
}
