/*
 * Wraps one launched activity and its renderer so tests can act as a player. start brings the
 * activity up with an accelerometer present and runs one frame. Each input helper feeds an event
 * and then usually runs frames so the renderer reacts. Reflection reads private renderer fields,
 * and the waypoint helpers move the car straight onto track positions.
 */
package com.alrarel.bbrallycore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alrarel.bbrallylite.BBRallyLiteActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Drives the game as a device does: the start's launch and GL frames, touches at screen pixels,
 * keys through onKeyUp and tilt through the accelerometer. Places are in the 800 x 442 reference
 * units the renderer lays out, y from the bottom as the HUD counts it.
 */
final class Game {
	final BBRallyLiteActivity activity;
	final BBRallyRenderer renderer;
	private final SensorManager sensors;

	private Game(BBRallyLiteActivity activity, SensorManager sensors) {
		this.activity = activity;
		this.renderer = activity.game.renderer;
		this.sensors = sensors;
	}

	static Game start() throws InterruptedException {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added only when none is listed, so tilt always finds one at index 0
		// and repeated starts add no second one.
		if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		Game game = new Game(BBRallyStart.load(BBRallyStart.create()), sensors);
		// One frame after loading, so the renderer is in its first state before a test looks.
		game.frames(1);
		return game;
	}

	/** Reads a field of the owner's own class, where nothing public shows the value. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so fields inherited from a
		// superclass are not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Hands the bytes out at most 7 a read, as a compressed asset's stream may. */
	static InputStream inPieces(byte[] bytes) {
		return new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] into, int offset, int length) {
				return super.read(into, offset, Math.min(length, 7));
			}
		};
	}

	void frames(int count) {
		BBRallyStart.frames(activity, count);
	}

	void touch(int action, float x, float y) {
		// MotionEvent counts y from the top, while these places count from the bottom of a
		// 442-high screen, so y 64 becomes 378.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, 442 - y, 0);
		activity.game.onTouchEvent(event);
		event.recycle();
	}

	/** Finger down and up on a place, then the frame that acts on the release. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	void key(int keyCode) {
		activity.game.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(1);
	}

	void tilt(float x, float y, float z) {
		Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}

	/** Puts the car on the race's waypoint index for one frame. */
	void visit(int index) throws Exception {
		float[] at = ((Track) field(renderer, "currentTrack")).waypoints.waypoints[index].position;
		// Adds 0.4 to the height, placing the car just above the waypoint rather than at it.
		renderer.cars[0].setPosition(at[0], at[1] + 0.4f, at[2]);
		frames(1);
	}

	/** One lap in order: waypoints 1 to the last, then 0, a frame each. */
	void lap() throws Exception {
		int count = ((Track) field(renderer, "currentTrack")).waypoints.waypoints.length;
		// Starting at 1 and wrapping with modulo makes waypoint 0 come last: with 8 waypoints the
		// visits run 1 to 7, then 0.
		for (int i = 1; i <= count; i++) {
			visit(i % count);
		}
	}

	/** PLAY, SELECT on jumpy, EASY, then frames until the loaded track starts the race. */
	void startRace() throws InterruptedException {
		tap(144, 46);
		tap(400, 218);
		tap(400, 344);
		// The load finishes outside the frames, so this polls every 20 ms with a frame between
		// sleeps. It stops once the race starts, or after 30 s of sleep, and then returns without
		// failing.
		for (int waited = 0; renderer.state != BBRallyRenderer.IN_RACE && waited < 30000; waited += 20) {
			Thread.sleep(20);
			frames(1);
		}
	}
}
