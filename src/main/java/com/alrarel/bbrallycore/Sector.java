/*
 * A plain holder for a short count and an array of triangle indices.
 */
package com.alrarel.bbrallycore;

public class Sector {
	short mNumTriInds = 0;
	short[] mTriInds = null;
}
