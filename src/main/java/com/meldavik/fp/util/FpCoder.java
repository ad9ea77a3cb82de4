package com.meldavik.fp.util;

public class FpCoder {

	private static final int BLOCK = 16;
	// A block holds ridges when its grey levels vary by more than this standard deviation.
	private static final int RIDGE_STDDEV = 20;
	// The share of blocks, in percent, that must hold ridges.
	private static final int MIN_RIDGE_SHARE = 20;
	/** CuiMinCheckImage's code asking for the whole finger. */
	public static final int CHECK_WHOLE_FINGER = 2;

	/** High byte first. */
	public static int twoByteToInt(byte[] b) {
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}

	/** High byte first. */
	public static int fourByteToInt(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/**
	 * The enrolment image check: 0 when enough of the image's 16x16 blocks hold ridges, otherwise
	 * CHECK_WHOLE_FINGER.
	 */
	public static int CuiMinCheckImage(byte[] bImg, int nWidth, int nHeight, int nDPI) {
		int nBlocks = 0;
		int nRidgeBlocks = 0;
		for (int by = 0; by + BLOCK <= nHeight; by += BLOCK) {
			for (int bx = 0; bx + BLOCK <= nWidth; bx += BLOCK) {
				long sum = 0, sumSq = 0;
				for (int y = by; y < by + BLOCK; y++) {
					for (int x = bx; x < bx + BLOCK; x++) {
						int v = bImg[y * nWidth + x] & 0xff;
						sum += v;
						sumSq += v * v;
					}
				}
				int n = BLOCK * BLOCK;
				long variance = (sumSq - sum * sum / n) / n;
				if (variance > RIDGE_STDDEV * RIDGE_STDDEV) {
					nRidgeBlocks++;
				}
				nBlocks++;
			}
		}
		return nRidgeBlocks * 100 >= nBlocks * MIN_RIDGE_SHARE ? 0 : CHECK_WHOLE_FINGER;
	}
}
