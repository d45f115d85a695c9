/*
 * Walks the title screen's branches through the Game driver: the idle title and its looping menu
 * sound, the exit prompt, track selection with locked tracks, the play-time reminder, the
 * per-track score lists and the credits. Taps use each button's screen place. Taps on empty places
 * check that stray touches change nothing. Store pages the game opens are read back as the next
 * started activity.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.alrarel.bbrallylite.LiteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs 2 to 5, 10 and 11: the title, exit confirm, track select, lite reminder, high scores and credits. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Reads the track list and the named index field by reflection, then picks that track.
	 */
	private static Track track(BBRallyRenderer renderer, String indexField) throws Exception {
		return (Track) ((List<?>) Game.field(renderer, "tracks")).get((Integer) Game.field(renderer, indexField));
	}

	private static String nextMarketPage(Game game) {
		// Robolectric queues started activities, and each call takes the next one. A later call
		// returns null unless another page was opened in between.
		Intent started = shadowOf(game.activity).getNextStartedActivity();
		return started == null ? null : started.getDataString();
	}

	@Test
	public void titleShowsLiteAdvertAndLoopsMenuSound() throws Exception {
		Game game = Game.start();
		BBRallyRenderer renderer = game.renderer;
		assertEquals(BBRallyRenderer.MENU_STATE, renderer.state);
		// drawHud draws the two advert lines when the purchase manager isSupported; the lite start's LiteConfig is
		assertTrue(renderer.licenseState instanceof LiteConfig);
		assertTrue(renderer.licenseState.isSupported());
		// the menu sound: one stream started by setPlinkSound and kept from frame to frame
		Object pool = Game.field(renderer, "plinkSoundPool");
		Object stream = Game.field(renderer, "plinkStreamId");
		assertNotNull(pool);
		// SoundPool.play returns 0 on failure, so a nonzero id means a stream started.
		assertFalse(stream.equals(0));
		game.tap(400, 300); // hits no button
		game.frames(2);
		assertEquals(BBRallyRenderer.MENU_STATE, renderer.state);
		// The same pool object and stream id after more frames show that nothing restarted the
		// sound.
		assertSame(pool, Game.field(renderer, "plinkSoundPool"));
		assertEquals(stream, Game.field(renderer, "plinkStreamId"));
	}

	@Test
	public void backOnTitleAsksBeforeExit() throws Exception {
		Game game = Game.start();
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(BBRallyRenderer.CONFIRM_EXIT, game.renderer.state);
		game.tap(400, 400); // hits no button
		assertEquals(BBRallyRenderer.CONFIRM_EXIT, game.renderer.state);
		game.tap(584, 216); // NO
		assertEquals(BBRallyRenderer.MENU_STATE, game.renderer.state);
		// isFinishing turns true only after finish is called, so NO must leave it false.
		assertFalse(game.activity.isFinishing());
		game.key(KeyEvent.KEYCODE_BACK);
		game.tap(288, 216); // YES
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void trackSelectCyclesAndLocksProTracks() throws Exception {
		Game game = Game.start();
		BBRallyRenderer renderer = game.renderer;
		game.tap(144, 46); // PLAY
		assertEquals(BBRallyRenderer.TRACK_SELECT, renderer.state);
		// Track select opens on jumpy, and RIGHT steps forward through curvy and flatty.
		assertEquals("jumpy", track(renderer, "trackIndex").name);
		game.tap(728, 210); // RIGHT
		assertEquals("curvy", track(renderer, "trackIndex").name);
		game.tap(728, 210);
		assertEquals("flatty", track(renderer, "trackIndex").name);
		assertNotNull(track(renderer, "trackIndex").defaultTexture); // the photo
		game.tap(400, 218); // SELECT on flatty in lite: the market page
		// flatty is locked here, so SELECT opens its store page and stays on track select.
		assertEquals("market://details?id=com.example.bbrallypro", nextMarketPage(game));
		assertEquals(BBRallyRenderer.TRACK_SELECT, renderer.state);
		game.tap(728, 210); // wraps round to jumpy
		assertEquals("jumpy", track(renderer, "trackIndex").name);
		game.tap(72, 210); // LEFT wraps back
		assertEquals("flatty", track(renderer, "trackIndex").name);
		game.tap(728, 210);
		game.tap(400, 400); // hits no button
		assertEquals(BBRallyRenderer.TRACK_SELECT, renderer.state);
		// The earlier page was already taken from the queue, so null shows that LEFT, RIGHT and
		// the stray tap opened nothing.
		assertNull(nextMarketPage(game));
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(BBRallyRenderer.MENU_STATE, renderer.state);
		game.tap(144, 46);
		game.tap(400, 218); // SELECT on jumpy
		assertEquals(BBRallyRenderer.DIFFICULTY_SELECT, renderer.state);
		Track jumpy = track(renderer, "selectedTrackIndex");
		// Waits up to 30 s with frames between sleeps, since the track load finishes apart from
		// the test thread.
		for (int waited = 0; !jumpy.loaded && waited < 30000; waited += 20) {
			Thread.sleep(20);
			game.frames(1);
		}
		assertTrue(jumpy.loaded); // by the TrackLoader SELECT started
		assertNull(nextMarketPage(game));
	}

	@Test
	public void reminderAfterHalfAnHourOfPlay() throws Exception {
		// the renderer's constructor reads the counters saved by earlier runs
		RuntimeEnvironment.getApplication().getSharedPreferences("local_counters.txt", 0).edit()
				.putInt("total_seconds", 1800).commit();
		Game game = Game.start();
		BBRallyRenderer renderer = game.renderer;
		game.tap(144, 46); // PLAY
		// With 1800 seconds already counted, PLAY leads to the reminder instead of track select.
		assertEquals(BBRallyRenderer.OFFER_LITE_FEATURES, renderer.state);
		game.tap(592, 130); // PLAY LITE while still disabled
		assertEquals(BBRallyRenderer.OFFER_LITE_FEATURES, renderer.state);
		game.tap(192, 130); // RATE
		assertEquals("market://details?id=com.example.bbrallylite", nextMarketPage(game));
		// Running 80 frames lets PLAY LITE become usable, as the tap after shows.
		game.frames(80);
		game.tap(592, 130);
		assertEquals(BBRallyRenderer.TRACK_SELECT, renderer.state);
		// the reminder is spent: back on the title PLAY leads straight to track select
		game.key(KeyEvent.KEYCODE_BACK);
		game.tap(144, 46);
		assertEquals(BBRallyRenderer.TRACK_SELECT, renderer.state);
	}

	@Test
	public void highScoresOfEachTrack() throws Exception {
		Game game = Game.start();
		BBRallyRenderer renderer = game.renderer;
		game.tap(384, 80); // HIGH SCORES
		assertEquals(BBRallyRenderer.LIST_BEST_SCORES, renderer.state);
		Track shown = track(renderer, "selectedTrackIndex");
		assertEquals("jumpy", shown.name);
		// scoreNames holds the best-lap table and topScoreNames the total-time table, the same
		// split FinishTest reads from the saved file.
		assertEquals("NIKO", shown.scoreNames[0]);
		assertEquals("FINN", shown.topScoreNames[0]);
		game.tap(438, 36); // right arrow
		assertEquals("curvy", track(renderer, "selectedTrackIndex").name);
		game.tap(62, 36); // left arrow, twice: wraps round to the last track
		game.tap(62, 36);
		assertEquals("flatty", track(renderer, "selectedTrackIndex").name);
		game.tap(400, 300); // hits no button
		assertEquals(BBRallyRenderer.LIST_BEST_SCORES, renderer.state);
		// The stray tap neither left the list nor changed the shown track.
		assertEquals("flatty", track(renderer, "selectedTrackIndex").name);
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(BBRallyRenderer.MENU_STATE, renderer.state);
	}

	@Test
	public void creditsScrollUntilBack() throws Exception {
		Game game = Game.start();
		BBRallyRenderer renderer = game.renderer;
		game.tap(662, 46); // CREDITS
		assertEquals(BBRallyRenderer.SCROLL_CREDITS, renderer.state);
		int scroll = (Integer) Game.field(renderer, "creditScroll");
		game.frames(5);
		// Each frame moves the credits on by exactly one.
		assertEquals(scroll + 5, Game.field(renderer, "creditScroll"));
		game.tap(400, 300); // the credits have no buttons
		assertEquals(BBRallyRenderer.SCROLL_CREDITS, renderer.state);
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(BBRallyRenderer.MENU_STATE, renderer.state);
	}
}
