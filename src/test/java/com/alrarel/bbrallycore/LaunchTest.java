/*
 * Checks what the launch produces: the startup log in order, the textures and buttons handed to
 * the renderer, the saved default settings and where the title buttons sit. It also checks that
 * the car physics mesh parses the same from a stream that gives only short reads.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1 and the start: the load log, the assets handed to the renderer, the title screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void loadLogAssetsAndDefaultSettings() throws Exception {
		Game game = Game.start();
		String log = BBRallyStart.log.getText().toString();
		// Each search starts where the previous line was found, so the lines must appear in this
		// order, not just anywhere.
		int at = 0;
		for (String line : new String[] { "com.alrarel.bbrallylite\n", "VERSION 1.0\n", "Starting background loader\n",
				"button textures\n", "car physi mesh\n", "hilite font\n", "Finished background loading\n",
				"Switching to GLSurfaceView\n" }) {
			at = log.indexOf(line, at);
			assertTrue(line + " in " + log, at >= 0);
		}
		// The progress bar is expected to have moved once per logged line.
		assertEquals(log.split("\n").length, BBRallyStart.progress.getProgress());

		BBRallyRenderer renderer = game.renderer;
		assertNotNull(renderer.cars[0]);
		assertNotNull(renderer.cars[0].mesh.texture);
		assertTrue(renderer.replayLength > 0);
		// every button texture was found by findTexture, the lite ones by selectItem, glyphs by the fonts
		for (TouchRegionSet set : new TouchRegionSet[] { renderer.titleButtons, renderer.gameButtons, renderer.difficultyButtons,
				renderer.trackButtons, renderer.arrowButtons, renderer.exitButtons, renderer.liteButtons, renderer.letterButtons }) {
			for (ScreenButton button : set.regions) {
				assertNotNull(button.normalTexture);
				assertNotNull(button.pressedTexture);
			}
		}
		assertNotNull(renderer.liteButtons.regions[1].disabledTexture);
		// all 44 textures AssetLoadTask names and the 5 lite ones reached the renderer, and each file loads
		Texture[] textures = (Texture[]) Game.field(renderer, "textures");
		assertEquals(49, Game.field(renderer, "textureCount"));
		for (int i = 0; i < 49; i++) {
			// Loading every texture here and then checking sizes ties each listed name to a
			// readable file.
			textures[i].load();
			assertNotNull(textures[i].fileName, textures[i].sizes);
		}
		assertNotNull(Game.field(renderer, "replayMesh"));

		SharedPreferences defaults = game.activity.getSharedPreferences("default_settings.txt", 0);
		// A fallback of 0 makes a missing key fail the assert.
		assertEquals(20000, defaults.getInt("mod", 0));
		assertEquals(30, defaults.getInt("gravity", 0));
	}

	@Test
	public void carPhysicsMeshReadInPiecesMatchesAWholeRead() throws Exception {
		InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("car/golf_physical.dat");
		// available() on a freshly opened asset is taken as its full length, and readFully fills
		// exactly that many bytes.
		byte[] bytes = new byte[asset.available()];
		new DataInputStream(asset).readFully(bytes);
		// The method is static, so invoke takes null as the target; setAccessible lifts the access
		// check.
		Method read = AssetLoadTask.class.getDeclaredMethod("readPhysicsMesh", InputStream.class);
		read.setAccessible(true);
		PhysicsMesh whole = (PhysicsMesh) read.invoke(null, new ByteArrayInputStream(bytes));
		PhysicsMesh pieces = (PhysicsMesh) read.invoke(null, Game.inPieces(bytes));
		assertEquals(whole.collisionPointCount, pieces.collisionPointCount);
		// Comparing the last vertex and the last collision point checks that both reads stayed in
		// step to the end, since one misread field would shift everything after it.
		assertArrayEquals(whole.vertices[whole.vertexCount - 1].localPosition, pieces.vertices[pieces.vertexCount - 1].localPosition, 0);
		assertArrayEquals(whole.collisionPoints[whole.collisionPointCount - 1].localPosition, pieces.collisionPoints[pieces.collisionPointCount - 1].localPosition, 0);
	}

	@Test
	public void startReachesTitleWithItsButtonsPlaced() throws Exception {
		Game game = Game.start();
		assertEquals(BBRallyRenderer.MENU_STATE, game.renderer.state);
		ScreenButton[] title = game.renderer.titleButtons.regions;
		// contains answers 1 inside and 0 outside; these are the places other tests tap for PLAY,
		// HIGH SCORES and CREDITS.
		assertEquals(1, title[0].contains(144, 46));
		assertEquals(1, title[1].contains(384, 80));
		assertEquals(1, title[2].contains(662, 46));
		assertEquals(0, title[0].contains(384, 80));
	}
}
