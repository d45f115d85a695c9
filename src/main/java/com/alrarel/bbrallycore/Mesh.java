package com.alrarel.bbrallycore;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A triangle mesh read from a binary stream and drawn unindexed. Every triangle owns its three
 * vertices, so the indices just count 0, 1, 2 and upward. Positions, colours and UVs are held in
 * direct native-order buffers for GL.
 */
public class Mesh {

	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	private FloatBuffer uvBuffer;
	private/*package*/ShortBuffer triIndexBuffer;
	private/*package*/ShortBuffer edgeIndexBuffer;

	public/*package*/int mNumTris;
	public/*package*/float[] mTriNorms;

	/*package*/float minY = 0.0f;

	/*package*/float[] minBounds = VectorMath.newFrom(0.0f, 0.0f, 0.0f);
	/*package*/float[] maxBounds = VectorMath.newFrom(1.0f, 1.0f, 1.0f);

	/*package*/float[] mVertexArrayFast = null;
	/*package*/short[] mTriArray = null;

	private String textureName = "unknown";
	public/*package*/Texture texture = null;


	/**
	 * Linear search by file name. Returns null for a null list or when nothing matches; only the
	 * second case is logged.
	 */
	private static Texture findTexture(LinkedList<Texture> textures, String name) {
		if (textures != null) {
			Texture result = null;

			for (int i = 0; i < textures.size(); ++i) {
				if (textures.get(i).fileName.equals(name)) {
					result = textures.get(i);
					break;
				}
			}

			if (result == null) {
				Log.e("BBRally", "Could not find texture " + name);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Computes axis-aligned bounds over all vertices and sets minY from them. Needs at least one
	 * vertex, since the first three get() calls run unconditionally. Leaves the buffer position at
	 * 0.
	 */
	private void calcMinMax() {
		vertexBuffer.position(0);
		if (!vertexBuffer.hasRemaining()) {
			Log.e("BBRally", "CalcMinMax no verts");
		}
		// The first vertex seeds both min and max.
		minBounds[0] = vertexBuffer.get();
		minBounds[1] = vertexBuffer.get();
		minBounds[2] = vertexBuffer.get();

		VectorMath.copy(maxBounds, minBounds);
		float temp;

		// Reads three floats per pass, so the buffer length must be a multiple of 3.
		while (vertexBuffer.hasRemaining()) {
			// fetch the vertex from the buffer
			temp = vertexBuffer.get();
			if (temp < minBounds[0]) {
				minBounds[0] = temp;
			}
			if (temp > maxBounds[0]) {
				maxBounds[0] = temp;
			}

			temp = vertexBuffer.get();
			if (temp < minBounds[1]) {
				minBounds[1] = temp;
			}
			if (temp > maxBounds[1]) {
				maxBounds[1] = temp;
			}

			temp = vertexBuffer.get();
			if (temp < minBounds[2]) {
				minBounds[2] = temp;
			}
			if (temp > maxBounds[2]) {
				maxBounds[2] = temp;
			}
		}
		vertexBuffer.position(0);

		minY = minBounds[1];
	}

	public/*package*/int checkCollPoint(CollisionPoint point, float[] normal, float[] motion, float[] offset, float[] hit) {
		Log.e("BBRally", "mesh is checking a collpt!");
		return 0;
	}

	public/*package*/int checkSpringWheel(SpringWheel wheel, float[] triNorm) {
		Log.e("BBRally", "mesh is checking a springwheel!");
		return 0;
	}

	public/*package*/void checkVertical(float[] A, float[] B, int sz) {
		Log.e("BBRally", "mesh is checking a vertical!");
	}

	/**
	 * Moves the mesh so the mean of its vertices sits at the origin. For example, x values 0, 2
	 * and 4 average to 2 and become -2, 0 and 2. Only vertexBuffer changes; bounds, minY and
	 * mVertexArrayFast keep their old values.
	 */
	public void center() {
		float[] midPoint = new float[3];
		float[] temp = new float[3];
		vertexBuffer.position(0);
		int size = vertexBuffer.capacity();
		for (int vert = 0; vert < size; vert += 3) {
			// Relative get advances the position, while absolute put leaves it alone, so reads and
			// writes stay on the same vertex.
			vertexBuffer.get(temp);
			midPoint[0] += temp[0];
			midPoint[1] += temp[1];
			midPoint[2] += temp[2];
		}
		// Divides by the vertex count; for example, capacity 9 gives 3 vertices.
		midPoint[0] /= (size / 3);
		midPoint[1] /= (size / 3);
		midPoint[2] /= (size / 3);
		vertexBuffer.position(0);
		for (int vert = 0; vert < size; vert += 3) {
			vertexBuffer.get(temp);
			temp[0] -= midPoint[0];
			temp[1] -= midPoint[1];
			temp[2] -= midPoint[2];
			vertexBuffer.put(vert + 0, temp[0]);
			vertexBuffer.put(vert + 1, temp[1]);
			vertexBuffer.put(vert + 2, temp[2]);
		}
		vertexBuffer.position(0);
	}

	/**
	 * Shared static scratch space avoids allocating on every call. translate() on different meshes
	 * must therefore not run at the same time.
	 */
	private static float[] scratchVec1 = new float[4];
	private static float[] scratchVec2 = new float[4];
	private static float[] scratchVec3 = new float[4];
	private static float[] scratchVec4 = new float[4];
	private static float[] scratchVec5 = new float[4];
	private static float[] scratchVec6 = new float[4];
	private static float[] scratchVec7 = new float[4];
	private static float[] scratchVec8 = new float[4];
	private static float[] scratchVec9 = new float[4];
	private static float[] scratchVec10 = new float[4];
	private static float[] translateVec = new float[3];
	private static float[] scratchVec11 = new float[4];
	private static float[] scratchVec12 = new float[4];

	/**
	 * Shifts every vertex in place by the given offset. As with center(), only vertexBuffer
	 * changes.
	 */
	public void translate(float newX, float newY, float newZ) {
		vertexBuffer.position(0);
		int size = vertexBuffer.capacity();
		for (int vert = 0; vert < size; vert += 3) {
			vertexBuffer.get(translateVec);
			translateVec[0] += newX;
			translateVec[1] += newY;
			translateVec[2] += newZ;
			vertexBuffer.put(vert + 0, translateVec[0]);
			vertexBuffer.put(vert + 1, translateVec[1]);
			vertexBuffer.put(vert + 2, translateVec[2]);
		}
		vertexBuffer.position(0);
	}

	/**
	 * The stream is read in this order: a 2-byte name length, the texture name, a 4-byte triangle
	 * count, positions (3 floats per vertex), normals (3 floats per triangle), UVs (2 per vertex)
	 * and colours (4 per vertex). Wrapped buffers default to big-endian, so the file's numbers are
	 * big-endian. Each read waits for its full count.
	 */
	public void load(InputStream instream, TrackLoader loader, LinkedList<Texture> textures) throws IOException {
		int intBuffSize;
		byte[] byteBuff;
		ByteBuffer bb;
		IntBuffer itb;
		ShortBuffer stb;
		FloatBuffer ftb;
		ByteBuffer tempFBuffer;
		DataInputStream dataInput = new DataInputStream(instream);

		// request a garbage collection
		Runtime.getRuntime().gc();

		// read in a num bytes
		intBuffSize = 2;
		byteBuff = new byte[intBuffSize];

		dataInput.readFully(byteBuff, 0, intBuffSize);
		bb = ByteBuffer.wrap(byteBuff);
		stb = bb.asShortBuffer();
		// A length of 12 reads a 12-byte name, decoded with the platform's default charset.
		int strSize = stb.get(0);

		// read in the texture name
		byteBuff = new byte[strSize];
		dataInput.readFully(byteBuff, 0, strSize);
		textureName = new String(byteBuff);
		texture = findTexture(textures, textureName);

		// read in the number if triangles:
		intBuffSize = 4;
		byteBuff = new byte[intBuffSize];
		dataInput.readFully(byteBuff, 0, intBuffSize);
		bb = ByteBuffer.wrap(byteBuff);
		itb = bb.asIntBuffer();
		// Example sizes: 100 triangles give 300 vertices and 3600 bytes of positions, 1200 of
		// normals, 2400 of UVs and 4800 of colours.
		mNumTris = itb.get(0);

		if (loader != null) {
			loader.setStatus(2, "VERTICES");
		}

		tempFBuffer = ByteBuffer.allocateDirect(mNumTris * 3 * 3 * 4); // verts
		// in
		// tri
		// *
		// coords
		// per
		// vert
		//  * bytes per float
		tempFBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = tempFBuffer.asFloatBuffer();
		mVertexArrayFast = new float[mNumTris * 3 * 3];
		// read in raw Tri Verts:
		byteBuff = new byte[mNumTris * 3 * 3 * 4];
		dataInput.readFully(byteBuff, 0, byteBuff.length);
		bb = ByteBuffer.wrap(byteBuff);
		ftb = bb.asFloatBuffer();
		ftb.position(0);
		// put converts each big-endian float into the native-order direct buffer.
		vertexBuffer.put(ftb);
		vertexBuffer.position(0);
		// A heap copy of the positions as loaded. Later calls to center() or translate() don't
		// touch it.
		vertexBuffer.get(mVertexArrayFast);
		vertexBuffer.position(0);
		ftb = null;

		// request a garbage collection
		Runtime.getRuntime().gc();

		// read in raw Tri norms:
		if (loader != null) {
			loader.setStatus(2, "TRI NORMS");
		}
		// One normal per triangle, not per vertex.
		mTriNorms = new float[mNumTris * 3];
		byteBuff = new byte[mNumTris * 3 * 4];
		dataInput.readFully(byteBuff, 0, byteBuff.length);
		bb = ByteBuffer.wrap(byteBuff);
		ftb = bb.asFloatBuffer();
		ftb.position(0);
		for (int loop = 0; loop < mNumTris; loop++) {
			mTriNorms[loop * 3 + 0] = ftb.get(loop * 3 + 0);
			mTriNorms[loop * 3 + 1] = ftb.get(loop * 3 + 1);
			mTriNorms[loop * 3 + 2] = ftb.get(loop * 3 + 2);
		}
		ftb = null;

		// request a garbage collection
		Runtime.getRuntime().gc();

		// read in raw UVs:
		if (loader != null) {
			loader.setStatus(2, "UVS");
		}
		tempFBuffer = ByteBuffer.allocateDirect(mNumTris * 3 * 2 * 4); // 2
		// floats
		// per
		// vertex
		//  * 4 bytes per float
		tempFBuffer.order(ByteOrder.nativeOrder());
		uvBuffer = tempFBuffer.asFloatBuffer();
		byteBuff = new byte[mNumTris * 3 * 2 * 4];
		dataInput.readFully(byteBuff, 0, byteBuff.length);
		bb = ByteBuffer.wrap(byteBuff);
		ftb = bb.asFloatBuffer();
		ftb.position(0);
		uvBuffer.put(ftb);
		ftb = null;
		uvBuffer.position(0);

		// request a garbage collection
		Runtime.getRuntime().gc();

		// read in vertex colours:
		if (loader != null) {
			loader.setStatus(2, "VERT COLOURS");
		}
		tempFBuffer = ByteBuffer.allocateDirect(mNumTris * 3 * 4 * 4); // 4
		// floats
		// per
		// vertex
		//  * 4 bytes per float
		tempFBuffer.order(ByteOrder.nativeOrder());
		colorBuffer = tempFBuffer.asFloatBuffer();
		byteBuff = new byte[mNumTris * 3 * 4 * 4];
		dataInput.readFully(byteBuff, 0, byteBuff.length);
		bb = ByteBuffer.wrap(byteBuff);
		ftb = bb.asFloatBuffer();
		ftb.position(0);
		colorBuffer.put(ftb);
		ftb = null;
		colorBuffer.position(0);

		// request a garbage collection
		Runtime.getRuntime().gc();

		// compute the triangle indices:
		if (loader != null) {
			loader.setStatus(2, "TRI INDICES");
		}
		// GL reads indices as unsigned shorts, so a mesh holds at most 21845 triangles (65535
		// vertices). Above 32767 the (short) casts turn negative, but GL still reads them
		// correctly up to that limit.
		mTriArray = new short[3 * mNumTris];
		for (short t = 0; t < mNumTris; t++) {
			mTriArray[t * 3 + 0] = (short) (t * 3 + 0);
			mTriArray[t * 3 + 1] = (short) (t * 3 + 1);
			mTriArray[t * 3 + 2] = (short) (t * 3 + 2);
		}

		// the short buffer for the actual indices themselves
		ByteBuffer temp = ByteBuffer.allocateDirect(mTriArray.length * 2);
		temp.order(ByteOrder.nativeOrder());
		triIndexBuffer = temp.asShortBuffer();

		// add the actual index data to the buffer
		triIndexBuffer.put(mTriArray);
		triIndexBuffer.position(0);

		// Edge Indices Buffer
		if (loader != null) {
			loader.setStatus(2, "EDGE INDS");
		}
		// Two indices per edge and three edges per triangle. Triangle 1, for example, gives 3,4
		// 4,5 5,3.
		short edgeArray[] = new short[mNumTris * 3 * 2];
		for (short t = 0; t < mNumTris; t++) {
			edgeArray[t * 6 + 0] = (short) (t * 3 + 0);
			edgeArray[t * 6 + 1] = (short) (t * 3 + 1);
			edgeArray[t * 6 + 2] = (short) (t * 3 + 1);
			edgeArray[t * 6 + 3] = (short) (t * 3 + 2);
			edgeArray[t * 6 + 4] = (short) (t * 3 + 2);
			edgeArray[t * 6 + 5] = (short) (t * 3 + 0);
		}

		// the short buffer for the actual indices themselves
		temp = ByteBuffer.allocateDirect(edgeArray.length * 2);
		temp.order(ByteOrder.nativeOrder());
		edgeIndexBuffer = temp.asShortBuffer();

		// add the actual index data to the buffer
		edgeIndexBuffer.put(edgeArray);
		edgeIndexBuffer.position(0);

		// compute the min/max bounds of the mesh
		if (loader != null) {
			loader.setStatus(2, "MIN MAX");
		}
		calcMinMax();
	}

	/**
	 * Enables only the colour array. The vertex and texture-coordinate arrays must already be
	 * enabled, and the texture bound, before this runs.
	 */
	public final void draw(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_DEPTH_TEST);

		// Point out the where the color buffer is.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, // each vertex element has 3 components
				GL10.GL_FLOAT, // each component is a float
				0, // elements contiguous within array
				vertexBuffer // the vertex buffer
		);
		gl.glColorPointer(
				4, // RGBA needs four components
				GL10.GL_FLOAT, // each component is a float
				0, // elements contiguous within array
				colorBuffer // the colour buffer
		);
		gl.glTexCoordPointer(
				2, // each texture is 2d
				GL10.GL_FLOAT, // each component is a float
				0, // texels contiguous within array
				uvBuffer // the texel buffer
		);

		gl.glDrawElements(GL10.GL_TRIANGLES, mNumTris * 3, GL10.GL_UNSIGNED_SHORT, triIndexBuffer);
	}

	/**
	 * Draws with whatever GL pointers were set last, so this mesh's draw() or drawWireframe() must
	 * set them first.
	 */
	public final void drawTriangles(GL10 gl) {
		gl.glDrawElements(GL10.GL_TRIANGLES, mNumTris * 3, GL10.GL_UNSIGNED_SHORT, triIndexBuffer);
	}

	/**
	 * Leaves texturing, depth testing and the colour array switched off; draw() turns them back
	 * on.
	 */
	public final void drawWireframe(GL10 gl) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		gl.glVertexPointer(3, // each vertex element has 3 components
				GL10.GL_FLOAT, // each component is a float
				0, // elements contiguous within array
				vertexBuffer // the vertex buffer
		);

		// Six indices per triangle, one pair for each of its three lines.
		gl.glDrawElements(GL10.GL_LINES, mNumTris * 6, GL10.GL_UNSIGNED_SHORT, edgeIndexBuffer);
	}

	/**
	 * After this call the mesh can be neither drawn nor measured.
	 */
	public void release(GL10 gl) {
		vertexBuffer = null;
		colorBuffer = null;
		triIndexBuffer = null;
		edgeIndexBuffer = null;
		uvBuffer = null;
		mTriNorms = null;
		texture = null;

		mVertexArrayFast = null;
		mTriArray = null;

		// release pointers to gl textures & associated assets:
		if (texture != null) {
			texture.release(gl);
			texture = null;
		}

		minBounds = null;
		maxBounds = null;
	}

} // end of single Mesh
