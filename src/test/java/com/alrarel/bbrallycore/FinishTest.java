/*
 * Races the jumpy track through the Game driver and checks lap counting, the end of a race and
 * name entry. Laps are driven by placing the car on waypoints one frame at a time. writeScores
 * seeds the saved score file before Game.start, so the renderer loads known tables. The last test
 * reads that file back to check which entries went in and in what order.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Jobs 8 and 9: laps, the finish and name entry, with the lap order and top-five rules. */
@RunWith(RobolectricTestRunner.class)
public class FinishTest {
	/**
	 * Keys sit in rows of ten, 64 units apart, starting at x 116 and going down from y 266, so
	 * index 29 taps (692, 138). Index 38, which ends name entry here, sits apart at (644, 74).
	 */
	static void tapKey(Game game, int index) {
		game.tap(index == 38 ? 644 : 116 + 64 * (index % 10), index == 38 ? 74 : 266 - 64 * (index / 10));
	}

	@Test
	public void lapsCountInWaypointOrderAndFinishLeadsToNameEntry() throws Exception {
		Game game = Game.start();
		game.startRace();
		game.visit(0); // the start line before waypoint 1 counts nothing
		game.visit(3); // a waypoint out of order counts nothing
		assertEquals(1, Game.field(game.renderer, "checkpointIndex"));
		for (int index : new int[] { 1, 2, 3, 5, 6, 7, 0 }) { // 4 left out: no lap
			game.visit(index);
		}
		assertEquals(0, Game.field(game.renderer, "lapsDone"));
		for (int index : new int[] { 4, 5, 6, 7, 0 }) {
			game.visit(index);
		}
		assertEquals(1, Game.field(game.renderer, "lapsDone"));
		assertEquals(BBRallyRenderer.IN_RACE, game.renderer.state);
		game.lap();
		game.lap();
		assertEquals(BBRallyRenderer.ENTER_NAME, game.renderer.state);
		assertEquals("Race against your replay in the PRO version!", ShadowToast.getTextOfLatestToast());
		// 14 equals the frames of the first lap: two stray visits plus twelve in-order ones. The
		// second lap is a plain run over the 8 waypoints, so it took 8.
		int[] ticks = (int[]) Game.field(game.renderer, "lapTicks");
		assertEquals(14, ticks[0]);
		assertEquals(8, ticks[1]);
	}

	@Test
	public void slowRaceListsTheBestScores() throws Exception {
		// Every saved time is 5 or less, so lap times of 8 and a total of 24 rank in neither table
		// and name entry is skipped.
		writeScores(new int[] { 1, 2, 3, 4, 5 }, new int[] { 1, 2, 3, 4, 5 });
		Game game = Game.start();
		game.startRace();
		game.lap();
		game.lap();
		game.lap();
		assertEquals(BBRallyRenderer.LIST_BEST_SCORES, game.renderer.state);
	}

	@Test
	public void nameEntryInsertsIntoBothTablesAndSavesThem() throws Exception {
		writeScores(new int[] { 5, 9, 20, 30, 40 }, new int[] { 20, 24, 100, 200, 300 });
		Game game = Game.start();
		game.startRace();
		game.lap();
		game.lap();
		game.lap();
		assertEquals(BBRallyRenderer.ENTER_NAME, game.renderer.state);
		tapKey(game, 29); // DEL with no name typed
		for (int key : new int[] { 10, 11, 12, 13, 37, 14, 15 }) { // Q W E R space T, then Y past six
			tapKey(game, key);
		}
		assertEquals("QWER T", Game.field(game.renderer, "playerName"));
		// One delete leaves "QWER ", the name later saved in both tables.
		tapKey(game, 29);
		game.tap(400, 400); // no key there
		tapKey(game, 38);
		assertEquals(BBRallyRenderer.LIST_HIGH_SCORES, game.renderer.state);
		// best lap 8 goes in after 5 and before 9; total 24 ties and stays below the older 24; the last entries drop out
		assertEquals(1, Game.field(game.renderer, "bestLapRank"));
		assertEquals(2, Game.field(game.renderer, "bestTimeRank"));

		DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput("jumpy__high_scores.txt"));
		int[] times = new int[10];
		String[] names = new String[10];
		for (int i = 0; i < 10; i++) {
			times[i] = in.readInt();
			byte[] name = new byte[in.readInt()];
			in.readFully(name);
			names[i] = new String(name);
		}
		in.close();
		// The file holds ten records, five lap times then five totals, each as an int time, an int
		// byte length and the name bytes. The new 8 pushes 40 out of the lap table and the new 24
		// pushes 300 out of the totals, so names[4] is the old fourth entry "D" moved down a
		// place.
		assertEquals("[5, 8, 9, 20, 30, 20, 24, 24, 100, 200]", java.util.Arrays.toString(times));
		assertEquals("QWER ", names[1]);
		assertEquals("QWER ", names[7]);
		assertEquals("D", names[4]);

		// A fresh start reads the saved file back into the track, so the new name and total appear
		// in its tables.
		Track next = (Track) Game.field(Game.start().renderer, "currentTrack");
		assertEquals("QWER ", next.scoreNames[1]);
		assertEquals(24, next.topScoreTimes[2]);
	}

	/** The saved tables of jumpy, in the layout handleNameInput writes, names A to E. */
	static void writeScores(int[] laps, int[] totals) throws Exception {
		DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
				.openFileOutput("jumpy__high_scores.txt", Context.MODE_PRIVATE));
		for (int[] table : new int[][] { laps, totals }) {
			for (int i = 0; i < 5; i++) {
				out.writeInt(table[i]);
				out.writeInt(1);
				out.writeBytes(String.valueOf((char) ('A' + i)));
			}
		}
		out.close();
	}
}
