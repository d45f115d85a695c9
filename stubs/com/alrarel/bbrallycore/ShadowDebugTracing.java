/*
 * The empty body stops and writes nothing, where Android's Debug.stopMethodTracing ends the
 * running trace and saves its file.
 */
package com.alrarel.bbrallycore;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * Host fix for Robolectric: stopping a method trace that never started only logs on a device,
 * while Robolectric's ShadowDebug throws. The game stops tracing on pause, exit and surface loss.
 */
@Implements(Debug.class)
public class ShadowDebugTracing extends ShadowDebug {
	@Implementation
	protected static void stopMethodTracing() {
	}
}
