/*
 * Draws a 3D cross of three axis-aligned lines through a point with the fixed-function GL10 API,
 * one drawLine call per line. Both methods share static scratch arrays, so calls must not overlap
 * across threads.
 */
package com.alrarel.bbrallycore;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class CrosshairRenderer
{
	/**
	 * Room for two vertices of three floats at four bytes each: 24 bytes.
	 */
	private static byte[] vertexBytes = new byte[2 * 3 * 4];
	private static short[] indices = new short[2];
	
	static
	{
		// The index pair {0, 1} makes one GL_LINES segment from the first vertex to the second.
		indices[1] = 1;
	}
	
	public final static void drawCrosshair(GL10 gl, float x, float y, float z, float length, float red, float green,
		float blue)
	{
		gl.glColor4f(red, green, blue, 1);
		drawLine(gl, x - length, y, z, x + length, y, z, red, green, blue);
		drawLine(gl, x, y - length, z, x, y + length, z, red, green, blue);
		drawLine(gl, x, y, z - length, x, y, z + length, red, green, blue);
	}
	
	public final static void drawLine(GL10 gl, float x0, float y0, float z0, float x1, float y1, float z1, float red,
		float green, float blue)
	{
		FloatBuffer floatBuffer = ByteBuffer.wrap(vertexBytes).asFloatBuffer();
		floatBuffer.put(0, x0);
		floatBuffer.put(1, y0);
		floatBuffer.put(2, z0);
		floatBuffer.put(3, x1);
		floatBuffer.put(4, y1);
		floatBuffer.put(5, z1);
		((Buffer) floatBuffer).position(0);
		
		// A new direct buffer in native byte order is made for each line; the float put converts
		// the big-endian heap values into it.
		ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexBytes.length);
		vertexBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer nativeBuffer = vertexBuffer.asFloatBuffer();
		nativeBuffer.put(floatBuffer);
		((Buffer) nativeBuffer).position(0);
		
		gl.glColor4f(red, green, blue, 1);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, nativeBuffer);
		gl.glDrawElements(GL10.GL_LINES, 2, GL10.GL_UNSIGNED_SHORT, ShortBuffer.wrap(indices));
	}
}
