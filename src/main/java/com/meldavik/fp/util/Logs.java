/*
 * Forwards to android.util.Log under the caller's tag.
 */
package com.meldavik.fp.util;

import android.util.Log;

public class Logs {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Logs nLen bytes of bOut from nOffSet as hex.
	 */
	public static void HexOut(String tag, byte[] bOut, int nOffSet, int nLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = nOffSet; i < nOffSet + nLen; i++) {
			// Formatting a byte with %02X prints its unsigned value, so -1 appears as FF, and each
			// byte gets a trailing space.
			sb.append(String.format("%02X ", bOut[i]));
		}
		Log.d(tag, sb.toString());
	}
}
