//
//  SectoredMesh.c
//  The native collision queries of SectoredMesh. Each query picks its sectors through the mesh's
//  own getSectorIndex / getSectorRange, then tests the triangles of those sectors, each once
//  (mCheckedTriFlags holds mCurCheckFlag for a triangle already tested in this query).
//
#include <jni.h>
#include <stddef.h>

static jfieldID fVerts, fNorms, fSectors, fToCheck, fFlags, fCurFlag, fStart, fEnd;
static jfieldID fNumTriInds, fTriInds;
static jfieldID fAbsPos, fAbsNatLen, fRadius;
static jmethodID mGetSectorRange, mGetSectorIndex, mSetExten;

// Barycentric coordinates this far below 0 still count as inside, so a point on an edge shared
// by two triangles can't slip between them through rounding.
#define EDGE_EPS 1e-5f

static float dot(const float *a, const float *b) {
	return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
}

// Signed distance of p from the plane of triangle v (9 floats) with unit normal n.
static float planeDist(const float *v, const float *n, const float *p) {
	float d[3] = {p[0] - v[0], p[1] - v[1], p[2] - v[2]};
	return dot(n, d);
}

// Whether p, lying in the triangle's plane, is inside triangle v. Works for either winding.
static int inside(const float *v, const float *p) {
	float e0[3] = {v[3] - v[0], v[4] - v[1], v[5] - v[2]};
	float e1[3] = {v[6] - v[0], v[7] - v[1], v[8] - v[2]};
	float w[3] = {p[0] - v[0], p[1] - v[1], p[2] - v[2]};
	float d00 = dot(e0, e0), d01 = dot(e0, e1), d11 = dot(e1, e1);
	float d20 = dot(w, e0), d21 = dot(w, e1);
	float den = d00*d11 - d01*d01;
	float bu, bv;
	if (den == 0) return 0;
	bu = (d11*d20 - d01*d21) / den;
	bv = (d00*d21 - d01*d20) / den;
	return bu >= -EDGE_EPS && bv >= -EDGE_EPS && bu + bv <= 1 + EDGE_EPS;
}

// Where segment a->b crosses triangle v: returns 1 with the fraction t along it and the point p.
static int crossing(const float *v, const float *n, const float *a, const float *b, float *t, float *p) {
	float sa = planeDist(v, n, a), sb = planeDist(v, n, b);
	int i;
	if (sa == sb || (sa > 0 && sb > 0) || (sa < 0 && sb < 0)) return 0;
	*t = sa / (sa - sb);
	for (i = 0; i < 3; i++) p[i] = a[i] + *t * (b[i] - a[i]);
	return inside(v, p);
}

// One query: the segment a->b, and the best crossing found so far (t, point p, normal n).
typedef struct {
	int found;
	float a[3], b[3], t, p[3], n[3];
} Query;

typedef void (*TriTest)(Query *q, const float *v, const float *n);

// Vertical probes keep the highest crossing, which is the furthest along their upward segment.
static void testVertical(Query *q, const float *v, const float *n) {
	float t, p[3];
	if (crossing(v, n, q->a, q->b, &t, p) && (!q->found || p[1] > q->p[1])) {
		q->found = 1; q->p[0] = p[0]; q->p[1] = p[1]; q->p[2] = p[2];
	}
}

// Collision points count only when moving from the front of the triangle to behind it, and keep
// the first crossing.
static void testCollPt(Query *q, const float *v, const float *n) {
	float t, p[3];
	if (planeDist(v, n, q->a) < 0 || planeDist(v, n, q->b) >= 0) return;
	if (crossing(v, n, q->a, q->b, &t, p) && (!q->found || t < q->t)) {
		q->found = 1; q->t = t;
		q->p[0] = p[0]; q->p[1] = p[1]; q->p[2] = p[2];
		q->n[0] = n[0]; q->n[1] = n[1]; q->n[2] = n[2];
	}
}

// Wheels rest on the highest crossing, the furthest along their upward probe.
static void testWheel(Query *q, const float *v, const float *n) {
	float t, p[3];
	if (crossing(v, n, q->a, q->b, &t, p) && (!q->found || t > q->t)) {
		q->found = 1; q->t = t;
		q->n[0] = n[0]; q->n[1] = n[1]; q->n[2] = n[2];
	}
}

// Runs test on every not yet checked triangle of the listed sectors (-1 and null cells skipped).
static void checkSectors(JNIEnv *env, jobject self, const jint *secs, int numSecs, Query *q, TriTest test) {
	jobjectArray sectors = (*env)->GetObjectField(env, self, fSectors);
	jfloatArray verts = (*env)->GetObjectField(env, self, fVerts);
	jfloatArray norms = (*env)->GetObjectField(env, self, fNorms);
	jintArray flags = (*env)->GetObjectField(env, self, fFlags);
	jint cur = (*env)->GetIntField(env, self, fCurFlag) + 1;
	int s, i;
	(*env)->SetIntField(env, self, fCurFlag, cur);
	for (s = 0; s < numSecs; s++) {
		jobject sector;
		jshortArray triInds;
		jshort *inds;
		int count;
		if (secs[s] < 0) continue;
		sector = (*env)->GetObjectArrayElement(env, sectors, secs[s]);
		if (sector == NULL) continue;
		count = (*env)->GetShortField(env, sector, fNumTriInds);
		triInds = (*env)->GetObjectField(env, sector, fTriInds);
		inds = (*env)->GetShortArrayElements(env, triInds, NULL);
		for (i = 0; i < count; i++) {
			jint tri = inds[i], flag;
			float v[9], n[3];
			(*env)->GetIntArrayRegion(env, flags, tri, 1, &flag);
			if (flag == cur) continue;
			(*env)->SetIntArrayRegion(env, flags, tri, 1, &cur);
			(*env)->GetFloatArrayRegion(env, verts, tri * 9, 9, v);
			(*env)->GetFloatArrayRegion(env, norms, tri * 3, 3, n);
			test(q, v, n);
		}
		(*env)->ReleaseShortArrayElements(env, triInds, inds, JNI_ABORT);
		(*env)->DeleteLocalRef(env, triInds);
		(*env)->DeleteLocalRef(env, sector);
	}
}

// Looks up the sectors that the box of a and b touches (through the mesh's start and end
// scratch arrays) and runs the query over them.
static void checkRange(JNIEnv *env, jobject self, Query *q, TriTest test) {
	jfloatArray start = (*env)->GetObjectField(env, self, fStart);
	jfloatArray end = (*env)->GetObjectField(env, self, fEnd);
	jint secs[4];
	(*env)->SetFloatArrayRegion(env, start, 0, 3, q->a);
	(*env)->SetFloatArrayRegion(env, end, 0, 3, q->b);
	(*env)->CallVoidMethod(env, self, mGetSectorRange, start, end);
	if ((*env)->ExceptionCheck(env)) return;
	(*env)->GetIntArrayRegion(env, (*env)->GetObjectField(env, self, fToCheck), 0, 4, secs);
	checkSectors(env, self, secs, 4, q, test);
}

JNIEXPORT void JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_InitIDs(JNIEnv *env, jclass cls) {
	jclass sector = (*env)->FindClass(env, "com/alrarel/bbrallycore/Sector");
	jclass wheel = (*env)->FindClass(env, "com/alrarel/bbrallycore/SpringWheel");
	fVerts = (*env)->GetFieldID(env, cls, "mVertexArrayFast", "[F");
	fNorms = (*env)->GetFieldID(env, cls, "mTriNorms", "[F");
	fSectors = (*env)->GetFieldID(env, cls, "mSectors", "[Lcom/alrarel/bbrallycore/Sector;");
	fToCheck = (*env)->GetFieldID(env, cls, "mSectorsToCheck", "[I");
	fFlags = (*env)->GetFieldID(env, cls, "mCheckedTriFlags", "[I");
	fCurFlag = (*env)->GetFieldID(env, cls, "mCurCheckFlag", "I");
	fStart = (*env)->GetFieldID(env, cls, "start", "[F");
	fEnd = (*env)->GetFieldID(env, cls, "end", "[F");
	mGetSectorRange = (*env)->GetMethodID(env, cls, "getSectorRange", "([F[F)V");
	mGetSectorIndex = (*env)->GetMethodID(env, cls, "getSectorIndex", "([F)I");
	fNumTriInds = (*env)->GetFieldID(env, sector, "mNumTriInds", "S");
	fTriInds = (*env)->GetFieldID(env, sector, "mTriInds", "[S");
	fAbsPos = (*env)->GetFieldID(env, wheel, "mAbsPos", "[F");
	fAbsNatLen = (*env)->GetFieldID(env, wheel, "mAbsNatLen", "[F");
	fRadius = (*env)->GetFieldID(env, wheel, "mRadius", "F");
	mSetExten = (*env)->GetMethodID(env, wheel, "setExten", "(F[F)V");
}

// The vertical segment at point's x and z, from point's height up to dest's; point's height
// becomes the highest road crossing on it.
JNIEXPORT void JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_CheckPointVerticalNative(JNIEnv *env, jobject self, jfloatArray point, jfloatArray dest, jint offset) {
	jfloatArray start = (*env)->GetObjectField(env, self, fStart);
	Query q = {0};
	jint sec;
	(*env)->GetFloatArrayRegion(env, point, offset, 3, q.a);
	q.b[0] = q.a[0];
	(*env)->GetFloatArrayRegion(env, dest, offset + 1, 1, &q.b[1]);
	q.b[2] = q.a[2];
	(*env)->SetFloatArrayRegion(env, start, 0, 3, q.a);
	sec = (*env)->CallIntMethod(env, self, mGetSectorIndex, start);
	if ((*env)->ExceptionCheck(env) || sec < 0) return;
	checkSectors(env, self, &sec, 1, &q, testVertical);
	if (q.found) (*env)->SetFloatArrayRegion(env, point, offset + 1, 1, &q.p[1]);
}

// The probe runs along up (the car's unit Y axis) from the tyre's bottom at full droop for the
// spring's height h; a crossing at distance t along it sets the wheel's extension to t / h.
JNIEXPORT jint JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_CheckSpringWheelNative(JNIEnv *env, jobject self, jobject wheel, jfloatArray up) {
	float u[3], pos[3], natLen[3], h, radius = (*env)->GetFloatField(env, wheel, fRadius);
	jfloatArray normal;
	Query q = {0};
	int i;
	(*env)->GetFloatArrayRegion(env, up, 0, 3, u);
	(*env)->GetFloatArrayRegion(env, (*env)->GetObjectField(env, wheel, fAbsPos), 0, 3, pos);
	(*env)->GetFloatArrayRegion(env, (*env)->GetObjectField(env, wheel, fAbsNatLen), 0, 3, natLen);
	h = -dot(natLen, u);
	for (i = 0; i < 3; i++) {
		q.a[i] = pos[i] + natLen[i] - u[i] * radius;
		q.b[i] = q.a[i] + u[i] * h;
	}
	checkRange(env, self, &q, testWheel);
	if (!q.found) return 0;
	// q.t is already the fraction of the probe, t / h.
	normal = (*env)->NewFloatArray(env, 4);
	(*env)->SetFloatArrayRegion(env, normal, 0, 3, q.n);
	(*env)->CallVoidMethod(env, wheel, mSetExten, q.t < 1 ? q.t : 1.0f, normal);
	return 1;
}

// The probe's motion this step runs from lastPosition to position. On a crossing from a
// triangle's front to behind it (the first one from lastPosition): normal = its unit normal,
// motion = position - lastPosition, offset = position - hit, hit = the crossing point.
JNIEXPORT jint JNICALL Java_com_alrarel_bbrallycore_SectoredMesh_CheckCollPtNative(JNIEnv *env, jobject self, jfloatArray position, jfloatArray lastPosition, jfloatArray normal, jfloatArray motion, jfloatArray offset, jfloatArray hit) {
	float d[3], o[3];
	Query q = {0};
	int i;
	(*env)->GetFloatArrayRegion(env, lastPosition, 0, 3, q.a);
	(*env)->GetFloatArrayRegion(env, position, 0, 3, q.b);
	checkRange(env, self, &q, testCollPt);
	if (!q.found) return 0;
	for (i = 0; i < 3; i++) {
		d[i] = q.b[i] - q.a[i];
		o[i] = q.b[i] - q.p[i];
	}
	(*env)->SetFloatArrayRegion(env, normal, 0, 3, q.n);
	(*env)->SetFloatArrayRegion(env, motion, 0, 3, d);
	(*env)->SetFloatArrayRegion(env, offset, 0, 3, o);
	(*env)->SetFloatArrayRegion(env, hit, 0, 3, q.p);
	return 1;
}
