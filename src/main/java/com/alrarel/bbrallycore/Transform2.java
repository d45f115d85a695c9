package com.alrarel.bbrallycore;

import android.opengl.Matrix;

public final class Transform2
{
  public final float[] matrix = VectorMath.newZero();
  public final float[] vector = VectorMath.newZero();
  public final float[] lastVector = VectorMath.newZero();

  public float maxDistance = 440000;
  public float fadeDistance = 4000;
  public boolean enabled = false;

  public float pitch = 0.0f;
  
  public final float[] eyeVector = VectorMath.newZero();
  public final float[] targetVector = VectorMath.newZero();
  public final float[] upVector = VectorMath.newZero();

  public boolean dirty = false;
  

  /**
   * Saves the previous result in lastVector before overwriting it. multiplyMV reads base as a
   * 16-float matrix and the field named matrix as a 4-float vector.
   */
  public final void transform(float[] base)
  {
    lastVector[0] = vector[0];
    lastVector[1] = vector[1];
    lastVector[2] = vector[2];

    Matrix.multiplyMV(vector, 0, base, 0, matrix, 0);
  }
}
