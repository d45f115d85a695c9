package com.alrarel.bbrallycore;

public final class Transform {
	public final float matrix[] = VectorMath.newZero();
	public final float result[] = VectorMath.newZero();
	float mass = 0;
	
	/**
	 * result = userMatrix × matrix, with matrix multiplied as a column 4-vector.
	 */
	public final void transform(float[] userMatrix) {
		android.opengl.Matrix.multiplyMV(result, 0, userMatrix, 0, 
			matrix, 0);
	}
}
