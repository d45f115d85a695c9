package com.alrarel.bbrallycore;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * A suspension spring with a wheel at its end. reset recomputes the absolute spring each step,
 * setExten marks contact, computeSpring derives the contact and slip directions, and update
 * applies forces to the car.
 */
public class SpringWheel {
	static private float[] unitZ = {0.0f, 0.0f, 1.0f, 0.0f};
	
	private float[] localPos = VectorMath.newZero();		// default position derived from model
	private float[] localNatLen = VectorMath.newZero();		// default natural length
	public float mOffsetX = 0;
	public float mOffsetY = 0;
	public float mRadius = 1;						// Radius of the wheel
	float driveTorque = 0;
	float brakeTorque = 0;
	public final float[] mAbsPos = VectorMath.newZero();				// position of the wheel in absolute coordinates
	public final float[] mAbsNatLen = VectorMath.newZero();			// The relative natural length of the spring transformed into world space
	private float[] absNatDir = VectorMath.newZero();
	public float mExten = 0;						// Scalar value of the extension
	private float prevExten = 0;					// mExten on previous update
	public float naturalLength = 0;					// Magnitude of the natural length vector
	private float forceMagnitude = 0;				// Magnitude of the force on the wheel
	private float[] wheelAxis = VectorMath.newZero();
	boolean detached = false;
	private float circumference = 0;				// Circumference of the tire
	boolean grounded = false;						// If the spring is contact with a surface
	boolean wasGrounded = false;
	private float[] axisPerp = VectorMath.newZero();
	private float[] rollDir = VectorMath.newZero();
	private float[] axisProj = VectorMath.newZero();
	public final float[] groundMotion = VectorMath.newZero();
	private float[] moveDelta = VectorMath.newZero();
	private float[] moveProj = VectorMath.newZero();
	public final float[] contactPos = VectorMath.newZero();
	private float[] hubPos = VectorMath.newZero();
	private float[] prevContactPos = VectorMath.newZero();
	private float[] sideMotion = VectorMath.newZero();
	private float[] groundNormal = VectorMath.newZero();
	public float rollSpeed = 0;					// The component of velocity along the wheel's rolling direction
	private float[] mountOffset = VectorMath.newZero();
	private float[] scratchG = VectorMath.newZero();
	private float[] springOffset = VectorMath.newZero();
	private float[] extenOffset = VectorMath.newZero();
	private float[] normalForce = VectorMath.newZero();
	private float[] rateVec = VectorMath.newZero();
	private float[] springForce = VectorMath.newZero();
	private float[] hubDir = VectorMath.newZero();
	private float[] forceDir = VectorMath.newZero();
	private float[] rollComponent = VectorMath.newZero();
	private float slide = 0;
	private float[] lateralForce = VectorMath.newZero();
	private float[] contactDir = VectorMath.newZero();
	private float[] wheelMatrix = new float[16];
	private SceneNode node;				// Rendering information
	public float spinAngle = 0;
	private float spinSpeed = 0;
	public float yawAngle = 0;
	private float springStiffness = 0;
	float falloffScale = 0;
	private float falloffExponent = 0;
	
	public boolean locked = false;
	boolean hitVisible = false;
	
	
	/**
	 * Called on contact. reset clears grounded, so it must be called again every step the wheel
	 * touches.
	 */
	public void setExten(float amount, float[] normal) {  
		grounded = true;
		mExten = amount;
		VectorMath.copy(groundNormal, normal);
	}
	
	public SpringWheel(SceneNode model) {
		node = model;
	}

	/**
	 * Stiffness falls off as speed rises: stiffness / (1 + a * v^b). Example: stiffness 10, a 1, b
	 * 2, v 3 gives 10 / 10 = 1. Callers pass vector lengths, so v is never negative.
	 */
	private float damping(float extenVelocity) {
		return springStiffness / (1f + falloffScale * (float)Math.pow(extenVelocity, falloffExponent));
	}

	/**
	 * spinAngle is applied in drawWheel as rotation about X. When grounded it advances by travel
	 * / circumference * -360 degrees. Example: 0.5 of travel on a 2-unit tyre gives -90, which is
	 * clamped to -40.
	 */
	public final void updateSpin() {
		if (detached) return;

		if (grounded) {
			spinSpeed = VectorMath.dot(rollDir, groundMotion) / circumference * -360f;
		} else if (driveTorque > 0) {
			spinSpeed = 20;
		} else {
			spinSpeed *= 0.98f;
		}

		// Limits the change to 40 degrees per call in either direction.
		if (spinSpeed > 40){ spinSpeed = 40; }
		if (spinSpeed < -40){ spinSpeed = -40; }

		spinAngle += spinSpeed;
		// Keeps the angle within -360 to 360.
		while (spinAngle > 360){ spinAngle -= 360; }
		while (spinAngle < -360){ spinAngle += 360; }
	}

	/**
	 * The spring force acts at mAbsPos. The lateral forces act at a point 40% of the way from
	 * hubPos towards mAbsPos.
	 */
	public final void update(Car car) {
		car.getAxisY(hubDir);

		// The rate force is added only while the extension is growing (exdot > 0).
		float exdot =  naturalLength * (mExten - prevExten);

		VectorMath.setScaled(mountOffset, hubDir, mOffsetX * mExten);
		float angfactor =  VectorMath.dot(groundNormal, mountOffset);
		VectorMath.setScaled(springOffset, absNatDir, -angfactor);

		VectorMath.setZero(rateVec);
		VectorMath.setZero(normalForce);

		if (exdot > 0) {
			VectorMath.setScaled(rateVec, hubDir, exdot * mOffsetY);
			
			float ratefactor =  VectorMath.dot(groundNormal, rateVec);
			VectorMath.setScaled(normalForce, groundNormal, ratefactor);
		}

		VectorMath.setSum(springForce, springOffset, normalForce);

		forceMagnitude = VectorMath.length(springForce);
		car.addPositionForce(mAbsPos, springForce);

		if (detached) {
			VectorMath.setScaled(forceDir, groundMotion, -0.5f);
			float dampingForce =  damping(VectorMath.length(forceDir));
			VectorMath.scale(forceDir, dampingForce);

			VectorMath.setDifference(tempForce, mAbsPos, hubPos);
			VectorMath.scale(tempForce, 0.4f);
			VectorMath.addTo(tempForce, hubPos);
			car.addPositionForce(tempForce, forceDir);
		} else {
			rollSpeed = VectorMath.dot(rollDir, groundMotion);

			VectorMath.setScaled(rollComponent, rollDir, rollSpeed);
			VectorMath.setDifference(sideMotion, groundMotion, rollComponent);
			VectorMath.setScaled(forceDir, sideMotion, -1);

			float directedDamping = VectorMath.length(forceDir);
			
			// Take the lateral motion of the wheel and make a force
			// in the opposite direction to reduce sliding.
			if (driveTorque > 0) {
				// Throttle weakens the anti-slide force: full throttle (1) scales it to 0.8.
				float dampx = 1f - car.throttleLevel * 0.2f;
				VectorMath.scale(forceDir, dampx);
			}

			// The brake torque pushes against the sign of the roll speed. Zero roll speed leaves slide
			// equal to driveTorque.
			slide = driveTorque;
			 
			if (rollSpeed > 0) {
				slide -= brakeTorque;
			} else if (rollSpeed < 0) {
				slide += brakeTorque;
			}

			VectorMath.setScaled(lateralForce, rollDir, slide);

			 
			directedDamping =  damping(directedDamping);

			VectorMath.scale(forceDir, directedDamping);
			VectorMath.scale(lateralForce, 15);

			VectorMath.setDifference(tempForce, mAbsPos, hubPos);
			VectorMath.scale(tempForce, 0.4f);
			VectorMath.addTo(tempForce, hubPos);
			car.addPositionForce(tempForce, forceDir);
			car.addPositionForce(tempForce, lateralForce);
		}
	}
	/**
	 * Reused on every call so update allocates nothing.
	 */
	private float tempForce[] = VectorMath.newZero();

	public final void draw(GL10 gl) {
		CrosshairRenderer.drawLine(gl, mAbsPos[0],mAbsPos[1],mAbsPos[2],contactPos[0],contactPos[1],contactPos[2],0.2f,0.5f,0.2f);
	}
	
	/**
	 * Rotates by yaw about Y and then by -spinAngle about X, all in the skeleton frame. The
	 * translation is replaced by contactPos plus the skeleton up axis (column 1) times the radius,
	 * so the wheel centre sits one radius above the contact point.
	 */
	public final void drawWheel(GL10 gl, float[] skelNode, boolean noTex) {
		Matrix.setIdentityM(node.transform, 0);
		Matrix.rotateM(node.transform, 0, yawAngle, 0, 1, 0);
		Matrix.rotateM(node.transform, 0, -spinAngle, 1, 0, 0);
		Matrix.multiplyMM(node.transform, 0, skelNode, 0, node.transform, 0);
		node.transform[12] = contactPos[0] + skelNode[4] * mRadius;
		node.transform[13] = contactPos[1] + skelNode[5] * mRadius;
		node.transform[14] = contactPos[2] + skelNode[6] * mRadius;
		node.transform[15] = skelNode[15];
		if (!noTex) {
			node.draw(gl);
		} else {
			gl.glPushMatrix();
			gl.glMultMatrixf(node.transform, 0);
			node.mesh.drawTriangles(gl);
			gl.glPopMatrix();
		}
	}

	/**
	 * prevExten keeps last step's extension for the rate term in update. grounded is moved into
	 * wasGrounded and cleared, so contact must be set again after this call.
	 */
	public final void reset(float[] skelNode) {
		prevExten = mExten;
		mExten = 0;
		driveTorque = 0;
		brakeTorque = 0;
		forceMagnitude = 0;

		updateAbsolute(skelNode);
		VectorMath.copy(absNatDir, mAbsNatLen);
		VectorMath.normalizeTo(absNatDir, 1.0f);

		Matrix.setIdentityM(wheelMatrix, 0);
		VectorMath.rotateY(wheelMatrix, yawAngle);
		Matrix.multiplyMM(wheelMatrix, 0, skelNode, 0, wheelMatrix, 0);
		// The wheel axis is the Z column of the yaw-rotated skeleton matrix.
		VectorMath.set(wheelAxis, wheelMatrix[8],wheelMatrix[9],wheelMatrix[10]);

		wasGrounded = grounded;
		grounded = false;
		detached = false;
	}

	/**
	 * The first vector is stored as the local position and the second as the natural-length
	 * vector. The circumference uses 22/7 for pi.
	 */
	public final void init(float[] natLen, float[] forward, float ox, float oy, float radius, float stiffness, float a, float b) {
		VectorMath.copy(localPos, natLen);
		VectorMath.copy(localNatLen, forward);
		mOffsetX = ox;
		mOffsetY = oy;
		mRadius = radius;
		springStiffness = stiffness;
		falloffScale = a;
		falloffExponent = b;
		naturalLength = VectorMath.length(localNatLen);
		circumference = 2f*mRadius*3.142857f;
	}

	public final void updateAbsolute(float[] skelNode) {
		Matrix.multiplyMV(mAbsPos, 0, skelNode, 0, localPos, 0);
		Matrix.multiplyMV(mAbsNatLen, 0, skelNode, 0, localNatLen, 0);
		// Subtracting the skeleton translation leaves mAbsNatLen as an offset from mAbsPos, not a
		// world point.
		VectorMath.subtractSet(mAbsNatLen, skelNode[12], skelNode[13], skelNode[14]);
	}

	public final void computeContact(float[] skelNode) {
		//computing the contact point involves compressing the spring by the computed
		//extension. This relies on the absolute position of the wheel having already
		//been computed.
		VectorMath.set(contactDir, skelNode[4], skelNode[5], skelNode[6]);

		// Example: radius 0.3, localNatLen[1] of -0.5 and exten 0.2 give 0.3 - 0.1 = 0.2 along the
		// up axis.
		VectorMath.scale(contactDir, mRadius + localNatLen[1] * mExten);

		VectorMath.setSum(contactPos, mAbsPos, mAbsNatLen);
		VectorMath.subtractFrom(contactPos, contactDir);
	}

	public final void computeSpring(float[] skelNode) {
		// The old contact is saved before recomputing, so moveDelta is this step's motion.
		VectorMath.copy(prevContactPos,contactPos);
		computeContact(skelNode);

		VectorMath.setDifference(moveDelta, contactPos, prevContactPos);
		
		hubDir[0] = skelNode[4];
		hubDir[1] = skelNode[5];
		hubDir[2] = skelNode[6];
		hubDir[3] = 1;
		
		VectorMath.setSum(hubPos, mAbsPos, mAbsNatLen);
		VectorMath.setScaled(extenOffset, hubDir, -localNatLen[1] * mExten);
		VectorMath.subtractFrom(hubPos, extenOffset);

		// groundMotion is the motion with its ground-normal part removed. rollDir is the wheel axis
		// flattened onto the ground plane and scaled to unit length.
		if (grounded) {
			float moveDp = VectorMath.dot(moveDelta, groundNormal);
			VectorMath.setScaled(moveProj, groundNormal, moveDp);
			VectorMath.setDifference(groundMotion, moveDelta, moveProj);

			float axisDp = VectorMath.dot(wheelAxis, groundNormal);
			VectorMath.setScaled(axisProj, groundNormal, axisDp);
			VectorMath.setDifference(axisPerp, wheelAxis, axisProj);
			VectorMath.copy(rollDir, axisPerp);
			VectorMath.normalizeTo(rollDir, 1.0f);
		} else {
			VectorMath.setZero(moveProj);
			VectorMath.setZero(axisProj);
			VectorMath.setZero(groundMotion);
			VectorMath.setZero(axisPerp);
		}
	}

	/**
	 * The second computeSpring copies the first result into prevContactPos, so moveDelta starts at
	 * zero after a reset.
	 */
	public final void resetAll(float[] skelNode) {
		yawAngle = 0;
		spinAngle = 0;
		spinSpeed = 0;
		reset(skelNode);
		computeSpring(skelNode);
		computeSpring(skelNode);
	}
};
