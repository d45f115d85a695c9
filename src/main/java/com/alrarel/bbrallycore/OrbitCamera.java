/*
 * update points the camera from the fixed eye toward the given position by recomputing yaw and
 * pitch; steer and kick only nudge those angles until the next update.
 */
package com.alrarel.bbrallycore;

import javax.microedition.khronos.opengles.GL10;

/**
 * Looks from the fixed point eye toward the target given to update.
 */
public final class OrbitCamera
	extends Entity
{
	/* state */
	private float[] eye = VectorMath.newZero();
	
	private float yaw;
	private float pitch;
	
	private final float fineSensitivity = 0.25f * 2.25f;
	private final float coarseSensitivity = 0.25f * 144.0f;
	
	private final float[] forward = VectorMath.newZero();
	
	/* constructor */
	public OrbitCamera(float y)
	{
		this.eye[0] = -4.0f;
		this.eye[1] = y;
		this.eye[2] = -4.0f;
	}
	
	public final void steer(float lateralCoarse, float longitudinalCoarse)
	{
		this.yaw += lateralCoarse * this.coarseSensitivity;
		this.pitch += longitudinalCoarse * this.coarseSensitivity;
	}
	
	/* applyView */
	public final void applyView(GL10 gl)
	{
		gl.glRotatef(this.pitch, 1, 0, 0);
		gl.glRotatef(this.yaw, 0, 1, 0);
		// Translating by -eye puts the eye at the origin before the two rotations.
		gl.glTranslatef(-this.eye[0], -this.eye[1], -this.eye[2]);
	}
	
	/* update */
	public final void update(float[] position, Car car)
	{
		VectorMath.setDifference(this.forward, position, this.eye);
		// Takes the heading in the x-z plane and adds 90: forward (1, 0, 0) gives 90 and (0, 0,
		// -1) gives 0.
		this.yaw = (float) Math.toDegrees(Math.atan2(this.forward[2], this.forward[0])) + 90;
		
		final float forwardLen = (float) Math.sqrt(this.forward[0] * this.forward[0] + this.forward[2] * this.forward[2]);
		final double pitchD = Math.atan2(forwardLen, this.forward[1]);
		// Takes the angle from the +y axis and adds 270: a level target gives 90 + 270 = 360, and
		// one straight below gives 180 + 270 = 450.
		this.pitch = (float) Math.toDegrees(pitchD) + 270;
	}
	
	/* kick */
	public final void kick(float lateralFine, float longitudinalFine)
	{
		this.yaw += lateralFine * this.fineSensitivity;
		this.pitch += longitudinalFine * this.fineSensitivity;
	}
}
