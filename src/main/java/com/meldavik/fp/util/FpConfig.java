/*
 * Keeps the settings in static fields, so every caller in the process shares one value, and a
 * change lasts until it is set again. HIDCommTest saves four of them before each test and restores
 * them after. Nothing synchronises them.
 */
package com.meldavik.fp.util;

/**
 * The SDK's settings, chosen by the app.
 */
public class FpConfig {

	/**
	 * Type 5 is the default. The tests expect it to centre a 152x200 image in a 256x360 one, and
	 * type 16 to give 280x280.
	 */
	private static int mFeatureType = 5;
	private static boolean mViewFeature = false;
	private static boolean mInternationalFeature = false;
	private static int mQualityScore = 40;
	private static int mMatchScore = 60;
	/**
	 * Off by default; when it is on, the tests expect enrolment to refuse a partial finger.
	 */
	private static boolean mCheckFingerQty = false;

	public static int getFeatureType() {
		return mFeatureType;
	}

	public static void setFeatureType(int featureType) {
		mFeatureType = featureType;
	}

	public static boolean isViewFeature() {
		return mViewFeature;
	}

	public static void setViewFeature(boolean viewFeature) {
		mViewFeature = viewFeature;
	}

	public static boolean isInternationalFeature() {
		return mInternationalFeature;
	}

	public static void setInternationalFeature(boolean internationalFeature) {
		mInternationalFeature = internationalFeature;
	}

	/** The minimum quality score of an accepted image. */
	public static int getQualityScore() {
		return mQualityScore;
	}

	public static void setQualityScore(int qualityScore) {
		mQualityScore = qualityScore;
	}

	/** The score at which two features count as the same finger. */
	public static int getMatchScore() {
		return mMatchScore;
	}

	public static void setMatchScore(int matchScore) {
		mMatchScore = matchScore;
	}

	public static boolean isCheckFingerQty() {
		return mCheckFingerQty;
	}

	public static void setCheckFingerQty(boolean checkFingerQty) {
		mCheckFingerQty = checkFingerQty;
	}
}
