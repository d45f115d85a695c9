/*
 * Static helpers for vectors stored as float arrays of at least four elements: x, y, z plus w. The
 * arithmetic uses only x, y and z. Every method that writes a vector sets w to 1, except
 * duplicate, which keeps the w it is given, and rotateY.
 */
package com.alrarel.bbrallycore;

public class VectorMath
{
	/**
	 * Scratch matrix shared by every rotateY call.
	 */
	private static float[] rotationMatrix = new float[16];
	
	public static void scale(float[] vec, float factor)
	{
		vec[0] *= factor;
		vec[1] *= factor;
		vec[2] *= factor;
		vec[3] = 1;
	}
	
	public static void set(float[] vec, float x, float y, float z)
	{
		vec[0] = x;
		vec[1] = y;
		vec[2] = z;
		vec[3] = 1;
	}
	
	public static void copy(float[] result, float[] vec)
	{
		result[0] = vec[0];
		result[1] = vec[1];
		result[2] = vec[2];
		result[3] = 1;
	}
	
	public static void assignDivided(float[] result, float[] vec, float divideBy)
	{
		result[0] = vec[0] / divideBy;
		result[1] = vec[1] / divideBy;
		result[2] = vec[2] / divideBy;
		result[3] = 1;
	}
	
	public static void setSum(float[] output, float[] a, float[] b)
	{
		output[0] = a[0] + b[0];
		output[1] = a[1] + b[1];
		output[2] = a[2] + b[2];
		output[3] = 1;
	}
	
	/**
	 * Exact float comparison; -0.0 also counts as zero, and w is ignored.
	 */
	public static boolean isZero(float[] vec)
	{
		return vec[0] == 0 && vec[1] == 0 && vec[2] == 0;
	}
	
	public static float[] newZero()
	{
		return new float[] { 0, 0, 0, 1 };
	}
	
	public static float[] newFrom(float x, float y, float z)
	{
		return new float[] { x, y, z, 1 };
	}
	
	public static void setZero(float[] vec)
	{
		vec[0] = 0;
		vec[1] = 0;
		vec[2] = 0;
		vec[3] = 1;
	}
	
	public static void divideBy(float[] vec, float value)
	{
		vec[0] /= value;
		vec[1] /= value;
		vec[2] /= value;
		vec[3] = 1;
	}
	
	public static void subtractSet(float[] vec, float x, float y, float z)
	{
		vec[0] -= x;
		vec[1] -= y;
		vec[2] -= z;
		vec[3] = 1;
	}
	
	public static void addTo(float[] vec, float[] vec2)
	{
		vec[0] += vec2[0];
		vec[1] += vec2[1];
		vec[2] += vec2[2];
		vec[3] = 1;
	}
	
	public static void setScaled(float[] vec, float[] vec2, float scale)
	{
		vec[0] = vec2[0] * scale;
		vec[1] = vec2[1] * scale;
		vec[2] = vec2[2] * scale;
		vec[3] = 1;
	}
	
	public static void setDifference(float[] result, float[] from, float[] to)
	{
		// Computes from minus to: from (5, 1, 0) and to (2, 1, 0) give (3, 0, 0), which points
		// from to toward from.
		result[0] = from[0] - to[0];
		result[1] = from[1] - to[1];
		result[2] = from[2] - to[2];
		result[3] = 1;
	}
	
	public static void normalizeTo(float[] vec, float newLength)
	{
		float squareLen = (vec[0] * vec[0]) + (vec[1] * vec[1]) + (vec[2] * vec[2]);
		
		// Example: (3, 0, 4) with newLength 10 gives scale 10 / 5 = 2 and the result (6, 0, 8).
		if (squareLen != 0.0f)
		{
			float scale = newLength / (float) Math.sqrt(squareLen);
			vec[0] *= scale;
			vec[1] *= scale;
			vec[2] *= scale;
			vec[3] = 1;
		}
		else
		{
			// A zero vector cannot be scaled, so it becomes (0, 0, 1), of length 1 whatever
			// newLength is.
			vec[0] = 0;
			vec[1] = 0;
			vec[2] = 1;
			vec[3] = 1;
		}
	}
	
	public static void subtractFrom(float[] vec, float[] vec2)
	{
		vec[0] -= vec2[0];
		vec[1] -= vec2[1];
		vec[2] -= vec2[2];
		vec[3] = 1;
	}
	
	public static void setCross(float[] output, float[] a, float[] b)
	{
		// Right-handed cross product: a = (1, 0, 0) and b = (0, 1, 0) give (0, 0, 1).
		output[0] = a[1] * b[2] - a[2] * b[1];
		output[1] = a[2] * b[0] - a[0] * b[2];
		output[2] = a[0] * b[1] - a[1] * b[0];
		output[3] = 1;
	}
	
	public static float[] duplicate(float[] vector)
	{
		return vector.clone();
	}
	
	public static float length(float[] vector)
	{
		return (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
	}
	
	public static float dot(float[] a, float[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
	
	public static void rotateY(float[] vector, float degrees)
	{
		android.opengl.Matrix.setRotateM(rotationMatrix, 0, degrees, 0, 1, 0);
		android.opengl.Matrix.multiplyMM(vector, 0, rotationMatrix, 0, vector, 0);
	}
}
