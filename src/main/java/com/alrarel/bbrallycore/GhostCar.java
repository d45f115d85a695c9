/*
 * Draws the car body through SceneNode.draw, then four wheels from one shared wheel node, each
 * placed with the body's transform.
 */
package com.alrarel.bbrallycore;

import javax.microedition.khronos.opengles.GL10;

public final class GhostCar
	extends SceneNode
{
	/* state */
	final SpringWheel[] wheels = new SpringWheel[4];
	float[] mountPoint = VectorMath.newZero();
	float[] axis = VectorMath.newZero();
	
	/* constructor */
	public GhostCar(Mesh mesh, SceneNode wheelMesh)
	{
		super(mesh);
		
		for (int i = 0; i < 4; i++)
		{
			this.wheels[i] = new SpringWheel(wheelMesh);
		}
	}
	
	/* draw */
	public final void draw(GL10 gl)
	{
		super.draw(gl);
		
		// Wheel 0 passes false as the last argument and the other three pass true.
		this.wheels[0].drawWheel(gl, this.transform, false);
		this.wheels[1].drawWheel(gl, this.transform, true);
		this.wheels[2].drawWheel(gl, this.transform, true);
		this.wheels[3].drawWheel(gl, this.transform, true);
	}
}
