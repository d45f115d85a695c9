package com.alrarel.bbrallycore;

public final class Transform {
	public final float mMatrix[] = VectorMath.newZero();
	public final float mResult[] = VectorMath.newZero();
	float unused = 0;
	
	/**
	 * mResult = userMatrix × mMatrix, with mMatrix multiplied as a column 4-vector.
	 */
	public final void transform(float[] userMatrix) {
		android.opengl.Matrix.multiplyMV(mResult, 0, userMatrix, 0, 
			mMatrix, 0);
	}
}
