/*
 * Writes one small sectored road into a byte array before each test, in the order
 * SectoredMesh.load reads it, and checks the three ways a point meets it: checkVertical lifting a
 * point onto the surface, checkCollPoint reporting a downward crossing, and checkSpringWheel
 * setting a spring's extension. Every expected value is worked out by hand from the plane, so
 * changing the road's bytes means redoing those numbers.
 */
package com.alrarel.bbrallycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectoredMeshTest {
	// The road is the plane y = 0.1 x: two triangles over x and z from -10 to 20. Its sector grid
	// is 2 x 2 over x and z from 0 to 10, with cell (1, 1) left out of the file, which is read a few
	// bytes at a time.
	private static final float L = (float) Math.sqrt(1.01);
	/**
	 * L is the length of (-0.1, 1, 0), the upward gradient of y - 0.1 x, so this is the road's
	 * unit normal, pointing up.
	 */
	private static final float[] NORMAL = {-0.1f / L, 1 / L, 0};
	private SectoredMesh road;

	@Before
	public void loadRoad() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// An empty texture name, then 2 triangles whose six corners lie on y = 0.1 x, such as
		// (-10, -1) and (20, 2).
		out.writeShort(0);
		out.writeInt(2);
		for (float f : new float[] {-10, -1, -10, -10, -1, 20, 20, 2, 20, -10, -1, -10, 20, 2, 20, 20, 2, -10}) out.writeFloat(f);
		for (int i = 0; i < 6; i++) out.writeFloat(NORMAL[i % 3]);
		// Six UV floats and twelve colour floats for each triangle, all 1.
		for (int i = 0; i < 2 * (6 + 12); i++) out.writeFloat(1);
		// A grid of 2 by 2, then for each sector its column, row, index count and triangle
		// indices; the three sectors each list both triangles.
		short[] shorts = {2, 2, 0, 0, 2, 0, 1, 1, 0, 2, 0, 1, 0, 1, 2, 0, 1};
		out.writeInt(3);
		out.writeInt(shorts.length);
		out.writeInt(7);
		for (short s : shorts) out.writeShort(s);
		// A first float, then the grid's near and far corners, (0, 0, 0) and (10, 0, 10), so each
		// cell is 5 square.
		for (float f : new float[] {1, 0, 0, 0, 10, 0, 10}) out.writeFloat(f);
		road = new SectoredMesh();
		road.load(Game.inPieces(bytes.toByteArray()), new TrackLoader(), new LinkedList<Texture>());
	}

	private static void assertVec(float[] expected, float[] actual) {
		// Only x, y and z are compared; the fourth entry is ignored.
		assertArrayEquals(expected, Arrays.copyOf(actual, 3), 1e-5f);
	}

	@Test
	public void checkVerticalRaisesAPointBelowTheRoadOntoItAndLeavesOneAboveAlone() {
		// The point is read from offset 4: at x = 5 the road lies at 0.5, so a y of 0.4 is raised
		// to exactly 0.5.
		float[] below = {0, 0, 0, 1, 5, 0.4f, 2, 1};
		road.checkVertical(below, new float[] {0, 0, 0, 1, 5, 1.4f, 2, 1}, 4);
		assertEquals(0.5f, below[5], 1e-5f);
		float[] above = {5, 0.6f, 2, 1};
		road.checkVertical(above, new float[] {5, 1.6f, 2, 1}, 0);
		assertEquals(0.6f, above[1], 0);
	}

	@Test
	public void checkCollPointReportsOnlyAProbeMovingDownThroughTheRoad() {
		CollisionPoint probe = new CollisionPoint();
		float[] n = new float[4], d = new float[4], o = new float[4], p = new float[4];
		VectorMath.set(probe.lastPosition, 5, 0.7f, 2);
		VectorMath.set(probe.position, 5.2f, 0.3f, 2);
		assertEquals(1, road.checkCollPoint(probe, n, d, o, p));
		// y - 0.1 x goes from 0.2 to -0.22, so the road is crossed 0.2 / 0.42 of the way.
		float t = 0.2f / 0.42f;
		float[] hit = {5 + 0.2f * t, 0.7f - 0.4f * t, 2};
		// n gets the road's normal, d the whole step, o the part of the step past the hit, and p
		// the hit point.
		assertVec(NORMAL, n);
		assertVec(new float[] {0.2f, -0.4f, 0}, d);
		assertVec(new float[] {5.2f - hit[0], 0.3f - hit[1], 0}, o);
		assertVec(hit, p);

		// A step with both ends above the road gives 0, and so does the first crossing run upward.
		VectorMath.set(probe.lastPosition, 5, 1, 2);
		VectorMath.set(probe.position, 5.2f, 0.8f, 2);
		assertEquals(0, road.checkCollPoint(probe, n, d, o, p));
		VectorMath.set(probe.lastPosition, 5.2f, 0.3f, 2);
		VectorMath.set(probe.position, 5, 0.7f, 2);
		assertEquals(0, road.checkCollPoint(probe, n, d, o, p));
	}

	@Test
	public void checkSpringWheelSetsTheExtensionWhereTheRoadCrossesTheProbe() {
		final float[] contact = new float[4];
		SpringWheel wheel = new SpringWheel(null) {
			@Override
			public void setExten(float amount, float[] normal) {
				contact[0] = amount;
				System.arraycopy(normal, 0, contact, 1, 3);
			}
		};
		float[] up = {0.6f, 0.8f, 0, 1};
		// The probe's start is mAbsPos plus mAbsNatLen less mRadius along up: (5, 0.9) + (-0.3,
		// -0.4) - 0.3 x (0.6, 0.8).
		wheel.mRadius = 0.3f;
		VectorMath.set(wheel.mAbsNatLen, -0.3f, -0.4f, 0);
		VectorMath.set(wheel.mAbsPos, 5, 0.9f, 2);
		assertEquals(1, road.checkSpringWheel(wheel, up));
		// The probe starts at (4.52, 0.26, 2), where y - 0.1 x is -0.192, which gains 0.74 a unit
		// along up; the spring is 0.5 high.
		assertEquals(0.192f / 0.74f / 0.5f, contact[0], 1e-4f);
		assertVec(NORMAL, Arrays.copyOfRange(contact, 1, 4));

		// Raised to y = 3 the whole probe lies above the road, so setExten is not called and the
		// marker -1 stays.
		contact[0] = -1;
		VectorMath.set(wheel.mAbsPos, 5, 3, 2);
		assertEquals(0, road.checkSpringWheel(wheel, up));
		assertEquals(-1, contact[0], 0);
	}

	@Test
	public void aPointOutsideTheSectorGridFindsNothing() {
		// The road goes on to x = -10 and lies at y = -0.3 here, but the grid starts at x = 0.
		float[] point = {-3, -0.4f, 2, 1};
		road.checkVertical(point, new float[] {-3, 0.6f, 2, 1}, 0);
		assertEquals(-0.4f, point[1], 0);
	}
}
