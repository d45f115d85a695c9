/*
 * Copies x, y and z of both points; each array's w stays 0 from default initialization.
 */
package com.alrarel.bbrallycore;

public final class Segment
{
	/* state */
	final float[] from = new float[4];
	final float[] to = new float[4];
	
	public Segment(float[] from, float[] to)
	{
		this.from[0] = from[0];
		this.from[1] = from[1];
		this.from[2] = from[2];
		
		this.to[0] = to[0];
		this.to[1] = to[1];
		this.to[2] = to[2];
	}
}
