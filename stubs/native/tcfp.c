/*
 * Stand-in for the fingerprint algorithm's native library native-tcfp, which can't be had here.
 * It implements only the natives that HIDComm calls, with a plain algorithm of its own: the image
 * is cut into 16x16 blocks, and each block that holds ridges gets the ridge direction computed
 * from its grey-level gradients. The feature is that grid of directions; two features match as far
 * as their directions agree.
 *
 * Feature layout: 'T' 'F' gridWidth gridHeight, then one byte a block: 0 for no ridges, else
 * 1 + the ridge direction in degrees (0..179).
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define BLOCK 16
#define HEAD 4
/* A block holds ridges when its grey levels vary by more than this standard deviation. */
#define RIDGE_STDDEV 20.0
/* Fewer ridge blocks than this and the image holds no print. */
#define MIN_BLOCKS 24
/* Directions that differ by this many degrees on average give a match score of 0. */
#define MAX_MEAN_DIFF 20.0

/* Looks at one block; returns 1 with its ridge direction (degrees) and clarity (0..1) when it holds ridges. */
static int block_ridges(const unsigned char *img, int w, int h, int bx, int by, double *deg, double *clarity)
{
	double sum = 0, sumSq = 0, gxx = 0, gyy = 0, gxy = 0;
	int x, y, n = BLOCK * BLOCK;
	for (y = by; y < by + BLOCK; y++) {
		for (x = bx; x < bx + BLOCK; x++) {
			double v = img[y * w + x];
			sum += v;
			sumSq += v * v;
			if (x > 0 && x < w - 1 && y > 0 && y < h - 1) {
				double gx = (double) img[y * w + x + 1] - img[y * w + x - 1];
				double gy = (double) img[(y + 1) * w + x] - img[(y - 1) * w + x];
				gxx += gx * gx;
				gyy += gy * gy;
				gxy += gx * gy;
			}
		}
	}
	if (sumSq / n - (sum / n) * (sum / n) <= RIDGE_STDDEV * RIDGE_STDDEV || gxx + gyy == 0) {
		return 0;
	}
	/* The ridges run across the mean gradient direction. */
	*deg = fmod(atan2(2 * gxy, gxx - gyy) * 90.0 / M_PI + 90.0 + 180.0, 180.0);
	*clarity = sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / (gxx + gyy);
	return 1;
}

/* The pixels are the last width x height bytes, so a header in front is passed over. */
static const unsigned char *pixels(const jbyte *src, jsize len, int w, int h)
{
	if (w < BLOCK || h < BLOCK || (long) w * h > len) {
		return NULL;
	}
	return (const unsigned char *) src + (len - w * h);
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_TCFP_TCFP_1GetQualityScore(JNIEnv *env, jclass cls,
		jbyteArray image, jint len, jintArray attr)
{
	jint a[2];
	jbyte *src;
	const unsigned char *img;
	int bx, by, blocks = 0, score = -1;
	double deg, clarity, clarities = 0;
	(*env)->GetIntArrayRegion(env, attr, 0, 2, a);
	src = (*env)->GetByteArrayElements(env, image, NULL);
	img = pixels(src, len, a[0], a[1]);
	if (img != NULL) {
		for (by = 0; by + BLOCK <= a[1]; by += BLOCK) {
			for (bx = 0; bx + BLOCK <= a[0]; bx += BLOCK) {
				if (block_ridges(img, a[0], a[1], bx, by, &deg, &clarity)) {
					blocks++;
					clarities += clarity;
				}
			}
		}
		/* Clear ridges over at least MIN_BLOCKS blocks score high. */
		score = (int) (100 * clarities / (blocks > MIN_BLOCKS ? blocks : MIN_BLOCKS));
		(*env)->SetIntArrayRegion(env, attr, 0, 1, &score);
	}
	(*env)->ReleaseByteArrayElements(env, image, src, JNI_ABORT);
	return score;
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_TCFP_TCFP_1FeatureExtract(JNIEnv *env, jclass cls,
		jbyteArray feature, jbyteArray image, jint len, jintArray attr)
{
	jint a[2];
	jbyte *src;
	unsigned char out[512];
	const unsigned char *img;
	int bx, by, gw, gh, blocks = 0, n = HEAD;
	double deg, clarity;
	(*env)->GetIntArrayRegion(env, attr, 0, 2, a);
	gw = a[0] / BLOCK;
	gh = a[1] / BLOCK;
	if (gw > 255 || gh > 255 || HEAD + gw * gh > (*env)->GetArrayLength(env, feature) || HEAD + gw * gh > (int) sizeof(out)) {
		return -2;
	}
	src = (*env)->GetByteArrayElements(env, image, NULL);
	img = pixels(src, len, a[0], a[1]);
	if (img == NULL) {
		(*env)->ReleaseByteArrayElements(env, image, src, JNI_ABORT);
		return -2;
	}
	out[0] = 'T';
	out[1] = 'F';
	out[2] = (unsigned char) gw;
	out[3] = (unsigned char) gh;
	for (by = 0; by < gh; by++) {
		for (bx = 0; bx < gw; bx++) {
			out[n] = 0;
			if (block_ridges(img, a[0], a[1], bx * BLOCK, by * BLOCK, &deg, &clarity)) {
				out[n] = (unsigned char) (1 + (int) deg % 180);
				blocks++;
			}
			n++;
		}
	}
	(*env)->ReleaseByteArrayElements(env, image, src, JNI_ABORT);
	if (blocks < MIN_BLOCKS) {
		return -1;
	}
	(*env)->SetByteArrayRegion(env, feature, 0, n, (jbyte *) out);
	return n;
}

/* The difference of two directions stored as 1 + degrees, 0..90. */
static int dir_diff(int d1, int d2)
{
	int d = d1 > d2 ? d1 - d2 : d2 - d1;
	return d > 90 ? 180 - d : d;
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_TCFP_TCFP_1FeatureMatch(JNIEnv *env, jclass cls,
		jbyteArray feature1, jint len1, jbyteArray feature2, jint len2)
{
	unsigned char f1[512], f2[512];
	int i, both = 0, either = 0, diffs = 0;
	double score;
	if (len1 != len2 || len1 <= HEAD || len1 > (int) sizeof(f1)) {
		return 0;
	}
	(*env)->GetByteArrayRegion(env, feature1, 0, len1, (jbyte *) f1);
	(*env)->GetByteArrayRegion(env, feature2, 0, len2, (jbyte *) f2);
	if (memcmp(f1, f2, HEAD) != 0) {
		return 0;
	}
	for (i = HEAD; i < len1; i++) {
		if (f1[i] && f2[i]) {
			both++;
			diffs += dir_diff(f1[i], f2[i]);
		}
		if (f1[i] || f2[i]) {
			either++;
		}
	}
	if (both == 0) {
		return 0;
	}
	/* The share of ridge blocks both hold, times how well their directions agree. */
	score = 100.0 * both / either * (1 - (double) diffs / both / MAX_MEAN_DIFF);
	return score > 0 ? (jint) score : 0;
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_TCFP_TCFP_1FeatureTempletExtract(JNIEnv *env, jclass cls,
		jbyteArray feature1, jbyteArray feature2, jbyteArray feature3, jbyteArray templet)
{
	unsigned char f[3][512], out[512];
	jbyteArray in[3] = { feature1, feature2, feature3 };
	int i, k, len = (*env)->GetArrayLength(env, feature1);
	if (len <= HEAD || len > (int) sizeof(out) || len > (*env)->GetArrayLength(env, templet)) {
		return -1;
	}
	for (k = 0; k < 3; k++) {
		if ((*env)->GetArrayLength(env, in[k]) != len) {
			return -1;
		}
		(*env)->GetByteArrayRegion(env, in[k], 0, len, (jbyte *) f[k]);
		if (memcmp(f[0], f[k], HEAD) != 0) {
			return -1;
		}
	}
	memcpy(out, f[0], HEAD);
	/* A block holds ridges when two of the three do; its direction is their mean (on doubled angles). */
	for (i = HEAD; i < len; i++) {
		double c = 0, s = 0;
		int count = 0;
		for (k = 0; k < 3; k++) {
			if (f[k][i]) {
				double rad = (f[k][i] - 1) * M_PI / 90.0;
				c += cos(rad);
				s += sin(rad);
				count++;
			}
		}
		out[i] = 0;
		if (count >= 2) {
			out[i] = (unsigned char) (1 + (int) lround(fmod(atan2(s, c) * 90.0 / M_PI + 180.0, 180.0)) % 180);
		}
	}
	(*env)->SetByteArrayRegion(env, templet, 0, len, (jbyte *) out);
	return len;
}
