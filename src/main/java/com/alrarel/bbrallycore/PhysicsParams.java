/*
 * Groups the car's tuning values in one mutable object, and each starts at zero until set. The
 * four two-element arrays are final, so code fills their entries in place and never swaps the
 * arrays. Each array holds the two ends of a range.
 */
package com.alrarel.bbrallycore;

/**
 * The car's physics values, filled by the renderer and read by Car.configure.
 */
public final class PhysicsParams {
	public float friction = 0;
	public float suspensionStiffness = 0;
	public int driveMode = 0;
	public float springStiffness = 0;
	public float springDamping = 0;
	public float wheelRadius = 0;
	public float wheelX = 0;
	public float wheelY = 0;
	public float wheelFrontZ = 0;
	public float wheelRearZ = 0;
	public float axleX = 0;
	public float axleY = 0;
	public float axleZ = 0;
	public float axleScale = 0;
	public float tireStiffness = 0;
	public float tireDamping = 0;
	public float tireExponent = 0;
	public final float[] dragRange = new float[2];
	public final float[] dragSpeedRange = new float[2];
	public final float[] gripRange = new float[2];
	public final float[] gripSpeedRange = new float[2];
}
