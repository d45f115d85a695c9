/*
 * Keeps one point fixed to the car body and tracks where it sits in the world. Each call to
 * transform moves the current position into lastPosition and then maps localPosition by the body
 * matrix, so the two positions span one step of motion. The force scales, speeds, contact data and
 * flags are public fields that other code reads and writes.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;

public final class CollisionPoint
{
  public final float[] localPosition = VectorMath.newZero();
  public final float[] position = VectorMath.newZero();
  public final float[] lastPosition = VectorMath.newZero();

  public float normalForceScale = 440000;
  public float slideForceScale = 4000;
  public boolean enabled = false;

  public float normalSpeed = 0.0f;
  
  public final float[] contactPoint = VectorMath.newZero();
  public final float[] normalVelocity = VectorMath.newZero();
  public final float[] slideVelocity = VectorMath.newZero();

  public boolean onVisibleMesh = false;
  

  /**
   * Saves the previous position in lastPosition before overwriting it. multiplyMV reads base as a
   * 16-float matrix and localPosition as a 4-float vector.
   */
  public final void transform(float[] base)
  {
    // Copy first, because multiplyMV overwrites position with the new value.
    lastPosition[0] = position[0];
    lastPosition[1] = position[1];
    lastPosition[2] = position[2];

    Matrix.multiplyMV(position, 0, base, 0, localPosition, 0);
  }
}
