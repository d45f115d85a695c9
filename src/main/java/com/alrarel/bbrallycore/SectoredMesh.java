/*
 * Holds a collision mesh read by the base Mesh loader plus a grid of sectors over the X–Z plane,
 * each listing triangle indices, and passes the vertical, spring-wheel and collision-point tests
 * to native methods. getSectorIndex and getSectorRange turn world X and Z into a row-major index
 * sectorsX*z + x. They use the origin and extents that load sets, so load must run before them.
 * Translate and centre only log an error, and release drops the sector arrays before the base
 * release.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

//
//  SectoredMesh
//  A collision mesh whose triangles are grouped into a grid of sectors.
//  Used mostly for collision detection, without much graphics capability.
//
public class SectoredMesh extends Mesh {
	private float sectorHeight = 0;
	private short sectorsX = 0;						// Number of sectors in X
	private short sectorsZ = 0;						// Number of sectors in Z
	public final float start[] = new float[4];
	public final float end[] = new float[4];
	private float mOrigin[] = VectorMath.newZero();
	private float mMaxCorner[] = VectorMath.newZero();
	public final float mCentre[] = new float[3];
	int mCheckedTriFlags[];
	static {
		// Load the classes used by the native code before its IDs are looked up
		new Sector();
		new SpringWheel(null);
		// The library has to be loaded before InitIDs, since a native method called earlier throws
		// UnsatisfiedLinkError.
		System.loadLibrary("SectoredMesh");
		InitIDs();
	}
	private static native void InitIDs();
	public native void CheckPointVerticalNative(float[] point, float[] dest, int offset);
	public native int CheckSpringWheelNative(SpringWheel collPt, float[] vector);
	private native int CheckCollPtNative(float[] position, float[] lastPosition, float[] normal, float[] motion, float[] offset, float[] hit);
	Sector mSectors[] =  null;
	
	int mCurCheckFlag = 0;
	/**
	 * Four sector indices written by getSectorRange, where -1 marks a slot to skip.
	 */
	int mSectorsToCheck[] = new int[4];
	
	/**
	 * Fills the four slots with the sectors at the corners of the X–Z box from start to end: start
	 * column and row, end column on start row, start column on end row, then end column and row.
	 * Example with origin 0, mSizeX 100 and sectorsX 4: x 30 gives 1.2, cast to column 1, and x 60
	 * gives column 2.
	 */
	public void getSectorRange(float[] start, float[] end) {
		float sX = (start[0] - mOrigin[0]) / mSizeX * sectorsX;
		float sZ = (start[2] - mOrigin[2]) / mSizeZ * sectorsZ;
		int iSX  = (int)sX;
		int iSZ  = (int)sZ;
		float eX = (end[0] - mOrigin[0]) / mSizeX * sectorsX;
		float eZ = (end[2] - mOrigin[2]) / mSizeZ * sectorsZ;
		int iEX = (int)eX;
		int iEZ = (int)eZ;
		mSectorsToCheck[0] = sectorsX*iSZ + iSX;
		mSectorsToCheck[1] = sectorsX*iSZ + iEX;
		mSectorsToCheck[2] = sectorsX*iEZ + iSX;
		mSectorsToCheck[3] = sectorsX*iEZ + iEX;
		// A box within one column or one row would repeat slots, so those are cleared, and a box
		// inside a single sector leaves only slot 0.
		if (iEX == iSX) {
			mSectorsToCheck[1] = mSectorsToCheck[3] = -1;
		}
		if (iEZ == iSZ) {
			mSectorsToCheck[2] = mSectorsToCheck[3] = -1;
		}
		// Only the flat index is checked against the array length, and any index below 0 or past
		// the last sector becomes -1.
		if (mSectorsToCheck[0] < 0 || mSectorsToCheck[0] >= mSectors.length) {
			mSectorsToCheck[0] = -1;
		}
		if (mSectorsToCheck[1] < 0 || mSectorsToCheck[1] >= mSectors.length) {
			mSectorsToCheck[1] = -1;
		}
		if (mSectorsToCheck[2] < 0 || mSectorsToCheck[2] >= mSectors.length) {
			mSectorsToCheck[2] = -1;
		}
		if (mSectorsToCheck[3] < 0 || mSectorsToCheck[3] >= mSectors.length) {
			mSectorsToCheck[3] = -1;
		}
	}
	
	/**
	 * Returns -1 for a point outside the box from mOrigin to mMaxCorner in X or Z, and Y is
	 * ignored. Example with origin 0, extents 100 and a 4 by 4 grid: x 30 and z 80 give column 1
	 * and row 3, so the index is 4*3+1 = 13.
	 */
	public int getSectorIndex(float[] point) {
		//check if edges fall within sectors
		if (point[0] < mOrigin[0] || point[0] > mMaxCorner[0] || point[2] < mOrigin[2] || point[2] > mMaxCorner[2]) {
			return -1;
		}
		
		float sX = (point[0] - mOrigin[0]) / mSizeX * sectorsX;
		float sZ = (point[2] - mOrigin[2]) / mSizeZ * sectorsZ;
		int iSX = (int)sX;
		int iSZ = (int)sZ;
		
		// A point exactly on the max corner gives sX equal to sectorsX, which this rejects. So the
		// far edges return -1 even though they passed the first test.
		if (iSX < 0 || iSZ < 0 || iSX >= sectorsX || iSZ >= sectorsZ) {
			return -1;
		} else {
			return sectorsX*iSZ + iSX;
		}
	}
	
	private float mSizeX = 0, mSizeZ = 0;
	
	/**
	 * The base mesh is read first. The stream then holds three ints (stored sector count, short
	 * count, float count), the whole short block, then the whole float block. DataInputStream and
	 * a ByteBuffer from allocate are both big-endian, so the views decode the blocks in the same
	 * byte order as the ints before them.
	 */
	@Override
	public final void load(InputStream in, TrackLoader loader, LinkedList<Texture> textures) throws IOException {
		loader.setStatus(1, "READING MESH");
		super.load(in, loader, textures);
		DataInputStream dataInput = new DataInputStream(in);
		int sectorsNonNull = dataInput.readInt();
		int shortsLength = dataInput.readInt();
		int floatsLength = dataInput.readInt();
		loader.setStatus(1, "READING SECTOR DATA");
		ByteBuffer shortBytes = ByteBuffer.allocate(shortsLength*Short.SIZE/8);
		ByteBuffer floatBytes = ByteBuffer.allocate(floatsLength*Float.SIZE/8);
		dataInput.readFully(shortBytes.array(), 0, shortsLength*Short.SIZE/8);
		dataInput.readFully(floatBytes.array(), 0, floatsLength*Float.SIZE/8);
		ShortBuffer shorts = shortBytes.asShortBuffer();
		FloatBuffer floats = floatBytes.asFloatBuffer();
		shorts.rewind();
		floats.rewind();
		// The float block starts with the sector height, origin and max corner, and the short
		// block starts with the grid size in X and Z.
		sectorHeight = floats.get();    //sector height
		sectorsX = shorts.get();    //sectors X
		sectorsZ = shorts.get();    //sectors Z
		//origin
		floats.get(mOrigin, 0, 3);
		//max corner
		floats.get(mMaxCorner, 0, 3);
		mSizeX = mMaxCorner[0]-mOrigin[0];
		mSizeZ = mMaxCorner[2]-mOrigin[2];
		mSectors = new Sector[sectorsX*sectorsZ];
		loader.setStatus(1, String.format("CREATING SECTORS"));
		// Each record in the short block is column, row and triangle count, followed by that many
		// indices. Sectors with no record stay null, so callers must test for null.
		for (int i = 0; i < sectorsNonNull; i++) {
			int x = shorts.get();
			int z = shorts.get();
			Sector sector = new Sector();
			sector.mNumTriInds = shorts.get();
			sector.mTriInds = new short[sector.mNumTriInds];
			shorts.get(sector.mTriInds, 0, sector.mNumTriInds);
			mSectors[x + z * sectorsX] = sector;
		}
		// One flag per triangle, and mNumTris comes from the base load.
		mCheckedTriFlags = new int[mNumTris];
	}
	
	
	@Override
	public final void translate(float x, float y, float z) {
		Log.e("BBRally ERROR", "moveVerts not defined for SectoredMesh");
	}	
	
	@Override
	public final void center() {
		Log.e("BBRally ERROR", "centre not defined for SectoredMesh");
	}

	
	@Override
	public final void checkVertical(float[] top, float[] bottom, int triOffs) {
		CheckPointVerticalNative(top, bottom, triOffs);
	}
	
	
	@Override
	public final int checkSpringWheel(SpringWheel sWheel, float[] skelNode) {
		return CheckSpringWheelNative(sWheel, skelNode);
	}
	
	
	@Override
	public final int checkCollPoint(CollisionPoint point, float[] normal, float[] motion, float[] offset, float[] hit) {
		return CheckCollPtNative(point.position, point.lastPosition, normal, motion, offset, hit);
	}
	
	
	@Override
	public final void release(GL10 gl) {
		// Loops over sectorsX*sectorsZ, the same length load gave mSectors, clearing each sector's
		// index array and slot.
		int numSectors = sectorsX*sectorsZ;
		for (int i = 0; i < numSectors; i++) {
			if (mSectors[i] != null) {
				mSectors[i].mTriInds = null;
				mSectors[i] = null;
			}
		}
		mSectors = null;
		mCheckedTriFlags = null;
		super.release(gl);
	}
};
