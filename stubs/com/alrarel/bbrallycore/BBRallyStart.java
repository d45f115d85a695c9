/*
 * Drives the lite activity without a device: load waits, in 10 ms steps for up to 60 s, for the
 * game view to gain a parent, and goes on to the surface calls even if it never does.
 */
package com.alrarel.bbrallycore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrarel.bbrallylite.BBRallyLiteActivity;
import com.alrarel.bbrallylite.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start, standing in for the device's host: Robolectric has no GL thread, so this launches
 * BBRallyLiteActivity, runs the main looper until AssetLoadTask has switched to the game view,
 * then plays the GL thread with the GL10 stand-in (onSurfaceCreated, onSurfaceChanged at the
 * 800 x 442 reference size, frames of onDrawFrame). It prints the load log and the screen reached.
 * Run: mvn -q test -Dtest=BBRallyStart
 */
@RunWith(RobolectricTestRunner.class)
public class BBRallyStart {
	public static final GL10 gl = StandInGL.create();

	/** The load log and its progress bar, kept once the game view has replaced them. */
	public static TextView log;
	public static ProgressBar progress;

	/** Creates the activity; the caller may prepare the host before load() runs the loader to its end. */
	public static ActivityController<BBRallyLiteActivity> create() {
		ActivityController<BBRallyLiteActivity> controller = Robolectric.buildActivity(BBRallyLiteActivity.class).create();
		log = controller.get().findViewById(R.id.text_box_id);
		progress = controller.get().findViewById(R.id.ProgressBar02);
		return controller;
	}

	public static BBRallyLiteActivity load(ActivityController<BBRallyLiteActivity> controller) throws InterruptedException {
		BBRallyLiteActivity activity = controller.start().resume().visible().get();
		for (int waited = 0; activity.game.getParent() == null && waited < 60000; waited += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		activity.game.renderer.onSurfaceCreated(gl, null);
		activity.game.renderer.onSurfaceChanged(gl, 800, 442);
		return activity;
	}

	/** Draws frames as the GL thread would, letting the UI thread run what they post. */
	public static void frames(BBRallyCoreActivity activity, int count) {
		for (int i = 0; i < count; i++) {
			activity.game.renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void start() throws Exception {
		BBRallyLiteActivity activity = load(create());
		frames(activity, 3);
		System.out.print(log.getText());
		for (Field field : BBRallyRenderer.class.getDeclaredFields()) {
			if (field.getType() == int.class && Modifier.isFinal(field.getModifiers())
					&& field.getInt(null) == activity.game.renderer.state) {
				System.out.println("Screen reached: " + field.getName());
			}
		}
	}

	public static void main(String[] args) {
		JUnitCore.main(BBRallyStart.class.getName());
	}
}
