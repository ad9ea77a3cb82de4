/*
 * Stand-in for the algorithm's native library FeatureTrans, which can't be had here. Only
 * TCFP_TransImg, the one native of it that HIDComm calls.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define DST_SIDE 280

/*
 * Puts the image in the centre of the white 280x280 dst: a 152x200 image for position 0, a square
 * one for position 1. A larger image keeps its centre.
 */
JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_TCFP_TCFP_1TransImg(JNIEnv *env, jclass cls,
		jbyteArray src, jint srcLen, jbyteArray dst, jint position)
{
	int w = 152, h = 200, y, x0, y0, cw, ch;
	jbyte *in, *out;
	if (position == 1) {
		w = h = (int) sqrt((double) srcLen);
	}
	if (w * h > srcLen || (*env)->GetArrayLength(env, dst) < DST_SIDE * DST_SIDE) {
		return -1;
	}
	in = (*env)->GetByteArrayElements(env, src, NULL);
	out = (*env)->GetByteArrayElements(env, dst, NULL);
	memset(out, 0xff, DST_SIDE * DST_SIDE);
	cw = w < DST_SIDE ? w : DST_SIDE;
	ch = h < DST_SIDE ? h : DST_SIDE;
	x0 = (w - cw) / 2;
	y0 = (h - ch) / 2;
	for (y = 0; y < ch; y++) {
		memcpy(out + ((DST_SIDE - ch) / 2 + y) * DST_SIDE + (DST_SIDE - cw) / 2, in + (y0 + y) * w + x0, cw);
	}
	(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, out, 0);
	return 0;
}
