/*
 * Three independent checks: a plain PurchaseManager against LiteConfig and its call-counting trial
 * state, a score file written by hand and read back through Track.loadHighScores, and the lap-time
 * labels the renderer builds while loading tracks. The LiteConfig asserts must keep their order,
 * because each isTrialMode call advances a shared countdown while isPro only reads it, so adding
 * or moving one call shifts every later answer.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrarel.bbrallylite.LiteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;

/** The rules the menus rest on: the purchase answers, the saved score file, the time format. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void liteConfigPurchaseAnswers() {
		// The base class answers false or null to every question; selectItem here gets an empty
		// array and a count of 0.
		PurchaseManager full = new PurchaseManager();
		assertFalse(full.isSupported());
		assertFalse(full.isPro());
		assertFalse(full.isTrialMode());
		assertNull(full.getProductIds());
		assertNull(full.selectItem(new Texture[0], 0, "lite/rate_normal_texture.dat"));

		LiteConfig lite = new LiteConfig();
		assertTrue(lite.isSupported());
		assertEquals("com.alrarel.bbrallylite", lite.getPackageName());
		assertArrayEquals(new String[] { "lite/rate_normal_texture.dat", "lite/rate_active_texture.dat",
				"lite/playlite_normal_texture.dat", "lite/playlite_active_texture.dat", "lite/playlite_disabled_texture.dat" },
				lite.getProductIds());
		Texture rate = new Texture();
		rate.fileName = "lite/rate_normal_texture.dat";
		Texture play = new Texture();
		play.fileName = "lite/playlite_normal_texture.dat";
		Texture[] textures = { rate, play };
		// With a count of 2 both entries are searched, and assertSame shows that the matching
		// Texture object itself comes back.
		assertSame(play, lite.selectItem(textures, 2, "lite/playlite_normal_texture.dat"));
		assertNull(lite.selectItem(textures, 1, "lite/playlite_normal_texture.dat")); // only the first numTextures count

		// the countdown runs 1000 calls, stays out for 501, then restarts at 300; isPro only reads it
		for (int i = 1; i < 1000; i++) {
			assertFalse(lite.isTrialMode());
		}
		// The loop made 999 calls, so isPro still reads false and the next isTrialMode call, the
		// 1000th, is the first to answer true.
		assertFalse(lite.isPro());
		assertTrue(lite.isTrialMode());
		assertTrue(lite.isPro());
		assertTrue(lite.isPro());
		// That first true call and these 500 make up the 501; the call after them falls back to
		// false, and isPro with it.
		for (int i = 0; i < 500; i++) {
			assertTrue(lite.isTrialMode());
		}
		assertFalse(lite.isTrialMode());
		assertFalse(lite.isPro());

		lite.onResume(); // run out at once, and for good
		assertTrue(lite.isPro());
		// 600 calls, well past the 501, all stay true.
		for (int i = 0; i < 600; i++) {
			assertTrue(lite.isTrialMode());
		}
		lite.onPause(); // 360000 calls to go
		assertFalse(lite.isPro());
		assertFalse(lite.isTrialMode());
	}

	@Test
	public void savedScoreFileReadBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the layout handleNameInput writes: five laps, then five totals, each time, length, name bytes
		DataOutputStream out = new DataOutputStream(context.openFileOutput("jumpy__high_scores.txt", Context.MODE_PRIVATE));
		// Entries 0 and 5 get distinct names so the asserts show where the laps end and the totals
		// begin: times 1000 to 1400, then 1500 to 1900.
		for (int i = 0; i < 10; i++) {
			String name = i == 0 ? "ZOE" : i == 5 ? "OSKAR1" : "N" + i;
			out.writeInt(1000 + 100 * i);
			out.writeInt(name.length());
			out.writeBytes(name);
		}
		out.close();
		Track saved = new Track("tracks/jumpy");
		assertTrue(saved.loadHighScores(context));
		assertArrayEquals(new int[] { 1000, 1100, 1200, 1300, 1400 }, saved.scoreTimes);
		assertArrayEquals(new String[] { "ZOE", "N1", "N2", "N3", "N4" }, saved.scoreNames);
		assertArrayEquals(new int[] { 1500, 1600, 1700, 1800, 1900 }, saved.topScoreTimes);
		assertArrayEquals(new String[] { "OSKAR1", "N6", "N7", "N8", "N9" }, saved.topScoreNames);
		assertEquals(1000, saved.bestTime);

		Track unsaved = new Track("tracks/curvy");
		// Changing the first default before a load that finds no file shows that the arrays are
		// left as they were and that bestTime still follows scoreTimes[0].
		unsaved.scoreTimes[0] = 1520;
		assertFalse(unsaved.loadHighScores(context));
		assertArrayEquals(new int[] { 1520, 2600, 2700, 2800, 2900 }, unsaved.scoreTimes);
		assertArrayEquals(new String[] { "A", "B", "C", "D", "E" }, unsaved.topScoreNames);
		assertEquals(1520, unsaved.bestTime);
	}

	@Test
	public void timesShowAsMinutesSecondsAndHundredths() throws Exception {
		Game game = Game.start();
		// loadTracks formats every tick count a lap label can show (30 ticks a second)
		String[] times = (String[]) Game.field(game.renderer, "timeStrings");
		// 6000 ticks at 30 a second is 200 seconds, so the last label falls just short of 03:20.
		assertEquals(6000, times.length);
		assertEquals("00:00.00", times[0]);
		assertEquals("00:00.03", times[1]);
		// 1300 ticks is 43.333 seconds and 1799 is 59.967; both show the hundredths cut off, not
		// rounded.
		assertEquals("00:43.33", times[1300]);
		assertEquals("00:59.96", times[1799]);
		assertEquals("01:00.00", times[1800]);
		// 4065 / 30 = 135.5 seconds, two minutes and 15.5.
		assertEquals("02:15.50", times[4065]);
		assertEquals("03:19.96", times[5999]);
	}
}
