/*
 * Camera that orbits a car: each update it can swing around the car toward a direction taken from
 * the car's transform, lifts its anchor eyeHeight above the car, keeps its distance within limits,
 * flattens its height difference and derives the yaw and pitch that applyView applies to the GL
 * modelview. steer and kick orbit it directly, and a kick pauses the automatic turn for stunFrames
 * updates through cooldown.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

public final class Player extends Entity {
	private float maxDistance;
	public float minDistance;
	public float eyeHeight;
	private final float[] step;
	private float yaw;
	private float pitch;
	private float pitchBase;
	public float zoom;
	private int stunFrames;
	public int cooldown;
	public float turnSpeed;
	private final float kickScale;
	private final float maxSpeed;
	public float pushFactor;
	public float damping;

	private final float[] pushVec;
	private float[] matrix;
	private float[] forwardDir;
	private float[] tmpNormal;
	private float[] pushDir;

	public Player(float distance, float x, float y, float z) {
		maxDistance = 4.0f;
		minDistance = 3.5f;
		eyeHeight = 1.2f;
		step = VectorMath.newZero();
		yaw = 0;
		pitch = 0;
		pitchBase = 0;
		zoom = 0;
		stunFrames = 40;
		cooldown = 0;
		turnSpeed = 0.02f;
		kickScale = 9.0f / 32.0f;
		maxSpeed = 10.0f;
		pushFactor = 0.4f;
		damping = 0.25f;
		
		pushVec = VectorMath.newZero();
		matrix = new float[16];
		forwardDir = VectorMath.newZero();
		tmpNormal = VectorMath.newZero();
		pushDir = VectorMath.newZero();
		
		this.position[0] = x;
		this.position[1] = y;
		this.position[2] = z;
		// The distance argument replaces the 4.0 set above as the maximum distance.
		maxDistance = distance;
	}

	/**
	 * Orbits horizontally around the anchor by -deltaX * 10 through VectorMath.rotateY; height
	 * changes by deltaY * 10 * 0.1, so deltaY 0.5 raises the eye by 0.5.
	 */
	@Override
	public final void steer(float deltaX, float deltaY) {
		VectorMath.setDifference(offset, position, anchor);
		VectorMath.set(step, offset[0], 0, offset[2]);
		Matrix.setIdentityM(matrix, 0);
		VectorMath.rotateY(matrix, -deltaX * 10);
		Matrix.multiplyMV(step, 0, matrix, 0, step, 0);
		position[0] = anchor[0] + step[0];
		position[2] = anchor[2] + step[2];
		final float f = 0.1f;
		position[1] += deltaY * 10 * f;
	}

	/**
	 * GL applies these to vertices in reverse: the world first moves so the camera sits at the
	 * origin, then turns by yaw about Y, then pitch about X, then shifts along Z by zoom.
	 */
	@Override
	public final void applyView(GL10 gl) {
		gl.glTranslatef(0.0f, 0.0f, zoom);
		gl.glRotatef(pitch + pitchBase, 1, 0, 0);
		gl.glRotatef(yaw, 0, 1, 0);
		gl.glTranslatef(-position[0], -position[1], -position[2]);
	}

	@Override
	public final void update(float[] shakeInput, Car car) {
		if (cooldown > 0) {
			cooldown--;
		} else {
			// Get the desired turn angle
			VectorMath.setDifference(forwardDir, position, anchor);
			forwardDir[1] = 0;
			float currentAngle = (float) Math.toDegrees(Math.atan2(
					forwardDir[0], forwardDir[2]));
			// Elements 8 to 10 of the car's transform give a direction; with y zeroed and the
			// vector negated, its horizontal angle is the target.
			tmpNormal[0] = car.transform[8];
			tmpNormal[1] = car.transform[9];
			tmpNormal[2] = car.transform[10];
			tmpNormal[3] = 1;
			tmpNormal[1] = 0;
			VectorMath.scale(tmpNormal, -1);
			float desiredAngle = (float) Math.toDegrees(Math.atan2(
					tmpNormal[0], tmpNormal[2])) - currentAngle;
			// Wraps the gap into [-180, 180] so the turn goes the short way, e.g. 170 - (-170) =
			// 340 becomes -20.
			if (desiredAngle > 180) {
				desiredAngle -= 360;
			}
			if (desiredAngle < -180) {
				desiredAngle += 360;
			}
			// Only turnSpeed of the gap closes per update, 2% at 0.02, so the camera eases toward
			// the target angle.
			float turnAngle = desiredAngle * turnSpeed;
			// End turn angle calculation

			VectorMath.setDifference(step, position, anchor);
			step[1] = 0;
			Matrix.setIdentityM(matrix, 0);
			VectorMath.rotateY(matrix, turnAngle);
			Matrix.multiplyMV(step, 0, matrix, 0, step, 0);
			position[0] = anchor[0] + step[0];
			position[2] = anchor[2] + step[2];
		}

		// The anchor is refreshed after the turn, so the turn pivots around the previous update's
		// anchor.
		car.getPosition(anchor);
		anchor[1] += eyeHeight;

		VectorMath.setDifference(this.offset, this.position, this.anchor);
		float distance = VectorMath.length(this.offset);
		// Beyond maxDistance a horizontal step of (distance - maxDistance) * pushFactor is added
		// along the offset line; 5 against a maximum of 4 with factor 0.4 gives 0.4.
		if (distance > maxDistance) {
			VectorMath.copy(pushDir, this.offset);
			VectorMath.normalizeTo(pushDir, maxDistance - distance);
			VectorMath
					.set(pushVec, pushDir[0] * pushFactor, 0, pushDir[2]
							* pushFactor);
			VectorMath.addTo(position, pushVec);
		}

		VectorMath.setDifference(this.offset, this.position, this.anchor);
		distance = VectorMath.length(this.offset);
		// Shrinks the vertical part of the offset to 75% at damping 0.25 and rescales to the old
		// length, so height difference decays while distance holds.
		float f = 1.0f - damping;
		this.offset[1] *= f;
		VectorMath.normalizeTo(this.offset, distance);
		VectorMath.setSum(position, anchor, this.offset);

		VectorMath.setDifference(this.offset, position, anchor);
		if (VectorMath.length(this.offset) < minDistance) {
			VectorMath.normalizeTo(this.offset, minDistance);
			VectorMath.setSum(position, anchor, this.offset);
		}

		VectorMath.setDifference(this.offset, this.anchor, this.position);
		// For a camera level with the anchor, atan2(horizontal, 0) is 90, so pitch is 360, a level
		// view.
		this.yaw = (float) Math.toDegrees(Math.atan2(this.offset[2],
				this.offset[0])) + 90;
		this.pitch = (float) Math.toDegrees(Math.atan2(
				(float) Math.sqrt(this.offset[0] * this.offset[0]
						+ this.offset[2] * this.offset[2]), this.offset[1])) + 270;
	}

	@Override
	public final float[] getPosition() {
		return position;
	}

	/**
	 * Orbits like steer but by -delta * 9/32 (delta 32 gives -9) and sets cooldown to stunFrames,
	 * pausing the automatic turn for 40 updates.
	 */
	@Override
	public final void kick(float delta, float angle) {
		VectorMath.setDifference(offset, position, anchor);
		VectorMath.set(step, offset[0], 0, offset[2]);
		Matrix.setIdentityM(matrix, 0);
		VectorMath.rotateY(matrix, -delta * kickScale);
		Matrix.multiplyMV(step, 0, matrix, 0, step, 0);
		position[0] = anchor[0] + step[0];
		position[2] = anchor[2] + step[2];
		cooldown = stunFrames;
	}
}
