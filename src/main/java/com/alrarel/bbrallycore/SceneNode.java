/*
 * Pairs a mesh with a column-major 4x4 transform that starts as identity. Drawing and the
 * wireframe overlay apply that transform on the GL matrix stack and restore it afterward.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * represents an object in the world: a mesh (i.e., a geometric object)
 * drawn with its own transformation matrix.
 */
class SceneNode {
	public Mesh mesh = null;
	public final float[] transform = new float[16];
	private int state = 0;
	public boolean visible = false;

	public SceneNode() {
		Matrix.setIdentityM(transform, 0);
	}

	public SceneNode(Mesh m) {
		mesh = m;
		Matrix.setIdentityM(transform, 0);
	}

	public void draw(GL10 gl) {
		if (mesh == null) {
			Log.e("BBRally", "can't draw: null mesh");
		} else if (mesh.texture == null) {
			Log.e("BBRally", "null texture");
		} else {
			// The texture is bound before the push so the mesh draws with it; the pop restores the
			// caller's matrix.
			mesh.texture.bind(gl);
			gl.glPushMatrix();
			gl.glMultMatrixf(transform, 0);
			mesh.draw(gl);
			gl.glPopMatrix();
		}
	}

	public final void getPosition(float[] pos) {
		// Translation lives in the last column, elements 12 to 14.
		pos[0] = transform[12];
		pos[1] = transform[13];
		pos[2] = transform[14];
	}

	public void drawOverlay(final GL10 gl) {
		if (state != 1) {
			// move to our position
			gl.glPushMatrix();
			gl.glMultMatrixf(transform, 0);

			mesh.drawWireframe(gl);

			// unwind our transformation
			gl.glPopMatrix();
		}
	}

	public final void getAxisY(float[] axis) {
		// Second column, the node's local Y axis in world space, with w set to 1.
		axis[0] = transform[4];
		axis[1] = transform[5];
		axis[2] = transform[6];
		axis[3] = 1;
	}

	public void releaseMesh(GL10 gl) {
		if (mesh != null) {
			mesh.release(gl);
			mesh = null;
		}
	}
}
