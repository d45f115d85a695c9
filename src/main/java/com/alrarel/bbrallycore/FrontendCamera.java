/*
 * Keeps yaw and pitch in degrees, which steer and kick change using a coarse and a fine factor.
 * Each applyView call applies the view and also changes the state: it adds autoSpin to yaw and
 * raises pitch by 0.01 while pitch is below 30, so the view drifts a little on every frame.
 */
package com.alrarel.bbrallycore;

import javax.microedition.khronos.opengles.GL10;

/**
 * Orbits the point -translation at a fixed distance, with an optional constant spin.
 */
public final class FrontendCamera
	extends Entity
{
	/* state */
	private float yaw = -7.5f;
	private float pitch = 4.25f;
	private float distance;
	
	private float[] translation = VectorMath.newZero();
	
	public float autoSpin = 0.0f;
	
	/**
	 * The kick factor is 0.16875 degrees per unit; steer uses 10.8.
	 */
	private final float fineSensitivity = 0.25f * 0.675f;
	private final float coarseSensitivity = 0.25f * 43.2f;
	
	/* constructor */
	public FrontendCamera(float y)
	{
		super();
		this.translation[0] = -70.0f;
		this.translation[1] = y;
		this.translation[2] = -50.0f;
		this.distance = -180;
	}
	
	/* steer */
	public final void steer(float lateralCoarse, float longitudinalCoarse)
	{
		this.yaw += lateralCoarse * this.coarseSensitivity;
		this.pitch += longitudinalCoarse * this.coarseSensitivity;
	}
	
	/* applyView */
	public final void applyView(GL10 gl)
	{
		// GL applies the last call first to vertices: a point at (70, -y, 50) is moved to the
		// origin, rotated, and ends 180 units down the negative z axis.
		gl.glTranslatef(0, 0, this.distance);
		gl.glRotatef(this.pitch, 1, 0, 0);
		gl.glRotatef(this.yaw, 0, 1, 0);
		gl.glTranslatef(this.translation[0], this.translation[1], this.translation[2]);
		
		this.yaw += this.autoSpin;
		
		if (this.pitch < 30.0f)
		{
			// slowly tilt the view up to 30 degrees
			this.pitch += 0.01f;
		}
	}
	
	public final void update(float[] carposition, Car car)
	{
		// no-op
	}
	
	/* kick */
	public final void kick(float lateralFine, float longitudinalFine)
	{
		this.yaw += lateralFine * this.fineSensitivity;
		this.pitch += longitudinalFine * this.fineSensitivity;
	}
}
