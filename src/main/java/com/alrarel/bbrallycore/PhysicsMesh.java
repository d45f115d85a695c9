/*
 * Each count equals its array's length, as readPhysicsMesh fills it.
 */
package com.alrarel.bbrallycore;

public final class PhysicsMesh
{
	public int vertexCount;
	public int collisionPointCount;
	public Transform[] vertices;
	public CollisionPoint[] collisionPoints;
}
