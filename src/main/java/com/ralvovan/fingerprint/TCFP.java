/*
 * JNI bridge to native fingerprint libraries, covering image quality scoring, feature and template
 * extraction, feature matching, image compression and format conversion. Every member is declared
 * native except the constructor and the TAG field. The static initializer loads the two native
 * libraries when the class is initialized, so they are loaded before any native method can be
 * called. Because Java passes primitives by value, the array parameters give native code a place
 * to write results back to the caller.
 */
package com.ralvovan.fingerprint;

import android.content.Context;

public class TCFP {

	/**
	 * getClass() returns the runtime class, so an instance of a subclass gets the subclass's name
	 * here.
	 */
	public final String TAG = this.getClass().getName();

	private Context mContext = null;

	/**
	 * The context is only stored; most entry points are static and need no instance, while
	 * TCFP_Version and FP_WgCrtDist do need one.
	 */
	public TCFP(Context context) {
		mContext = context;
	}

	public static native int TCFP_Init(Object Param, int ParamType,
			String FilePath);

	public static native int TCFP_UnInit();

	public native int TCFP_Version(int nVerbsoityLevel, int[] pnVersionLen,
			byte[] pVersion);

	public static native int TCFP_GetQualityScore(byte[] pSrcImage,
			int nSrcLen, int[] pnScore);

	/**
	 * 
	 * @param pSrcImage
	 *            原始压缩指纹图像，可以是IR、IC、标准WSQ格式，以及其它通过TCFP_Decompress 输出的TWLV
	 *            格式
	 * @param pDstFeature
	 *            特征输出缓冲区
	 * @param pnFeatureType
	 *            TEMPLATE_RERORD_TYPE_HFT 21 byte 照片阶段采集模板--单个HFT特征 152 byte
	 *            指纹证书阶段采集模板--双HFT特征 160 byte 指纹证书二代证签注模板--无HFT特征
	 * @param pnDstLen
	 *            模板缓冲区长度，其所包含数据实际长度的数值信息将通过该参数返回
	 */
	public static native int TCFP_FeatureExtract(byte[] pSrcImage,
			byte[] pDstFeature, int pnFeatureType, int[] pnDstLen);

	public static native int TCFP_FeatureExtractWithPreProcess(
			byte[] pSrcImage, byte[] pDstFeature, int pnFeatureType,
			int[] pnDstLen, int bUsePreTreatment);

	public static native int TCFP_FeatureMatch(byte[] pSrcFeature1,
			int nFeatureLen1, byte[] pSrcFeature2, int nFeatureLen2);

	public static native int TCFP_FeatureTempletExtract(byte[] pSrcImage1,
			byte[] pSrcImage2, byte[] pSrcImage3, byte[] pDstTemplet);

	public static native int TCFP_FeatureTempletExtractWithPreProcess(
			byte[] pSrcImage1, byte[] pSrcImage2, byte[] pSrcImage3,
			byte[] pDstTemplet, int bUsePreTreatment);

	public native int FP_WgCrtDist(byte[] pSrcFeature1, int nFeatureLen1,
			byte[] pSrcFeature2, int nFeatureLen2);

	public static native int TCFP_Compress(byte[] pSrcImage,
			int nParamOrCmprsType, int[] nParam1, byte[] pDstImage,
			byte nWidth, int nHeight, byte[] pTmpImage);

	public static native int TCFP_Raw2WSQ(byte[] pSrcImage, int nSrcLen,
			int[] nParam, byte[] pDstImage, int nWidth, int nHeight);

	public static native int TCFP_WSQ2Raw(byte[] pSrcImage, int nSrcLen,
			byte[] pDstImage, int[] nParam);

	public static native int TCFP_Decompress(byte[] pSrcImage, int nSrcLen,
			byte[] pDstImage, int[] nParam, byte[] pTemp);

	public static native int TCFP_TcMutToGb(byte[] pSrcImage,
			byte[] pDstImage, int nWidth, int nHeight, int[] nParam);

	public static native int TCFP_TcMutFrGb(byte[] pSrcImage,
			byte[] pDstImage, int nSrcLen);

	public static native int TCFP_TransImg(byte[] pSrcImage, int nSrcImageType,
			byte[] pDstImage, int nDstImageType);

	public static native int FP_Begin();

	public static native int FP_Compress(byte nImageType, byte nOutType,
			byte nLevel, byte[] pSrc, int nSrclen, byte[] pDst,
			byte[] pDstlen);

	public static native int FP_Decompress(byte[] pSrc, int nSrclen,
			byte[] pDst, byte[] pOutlen);

	public static native int FP_GetQualityScore(byte[] pSrc, byte[] pLevel);

	public static native int FP_FeatureExtract(byte nImageType,
			byte nFeatureType, byte[] pSrc, byte[] pFeature);

	public static native int FP_GenFeatureFromEmpty1(byte nImageType,
			byte nOutType, byte[] pFeature1);

	public static native int FP_GenFeatureFromEmpty2(byte nImageType,
			byte[] pFeature2);

	public static native int FP_FeaturMatch(byte[] pFeature1, byte[] pFeature2,
			float[] Score);

	public static native int FP_ImageMatch(byte[] pImage1, byte[] pImage2,
			float[] Score);

	public static native int FP_End();

	static {
		// Class initialization runs this block once, before any static method call or
		// construction. If either library cannot be found, an UnsatisfiedLinkError is thrown and
		// initialization fails, and later uses of the class then fail with NoClassDefFoundError.
		System.loadLibrary("native-tcfp");
		// This runs only after native-tcfp has loaded, so a failure on the first library means
		// FeatureTrans is never loaded.
		System.loadLibrary("FeatureTrans");
	}
}
