/*
 * Holds one waypoint's x, y, z position with a default radius of 20, plus a separate
 * cachedPosition vector.
 */
package com.alrarel.bbrallycore;

public final class Waypoint
{
  public float[] position = VectorMath.newZero();
  public float radius = 20.0f;
  
  public float[] cachedPosition = VectorMath.newZero();

  public Waypoint(float x, float y, float z)
  {
    VectorMath.set(position, x, y, z);
  }
}
