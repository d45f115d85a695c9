package com.alrarel.bbrallycore;

public final class Transform {
	public final float localPosition[] = VectorMath.newZero();
	public final float position[] = VectorMath.newZero();
	float mass = 0;
	
	/**
	 * position = matrix × localPosition, with localPosition multiplied as a column 4-vector.
	 */
	public final void transform(float[] matrix) {
		android.opengl.Matrix.multiplyMV(position, 0, matrix, 0, 
			localPosition, 0);
	}
}
