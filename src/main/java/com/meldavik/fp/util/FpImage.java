package com.meldavik.fp.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class FpImage {

	private static final int GA_WIDTH = 256;
	private static final int GA_HEIGHT = 360;
	private static final int FPC_WIDTH = 152;
	private static final int FPC_HEIGHT = 200;

	// Width, height and DPI of the last captured image.
	private static int[] mImageAttr = new int[3];
	private byte[] bBmpImgBuf;

	public static void setImageAttr(int[] imageAttr) {
		mImageAttr = Arrays.copyOf(imageAttr, 3);
	}

	/**
	 * Puts a 152x200 image in the centre of a white 256x360 GA image.
	 */
	public static void doFpc2Ga(byte[] bSrc, byte[] bDst) {
		Arrays.fill(bDst, (byte) 0xff);
		int nLeft = (GA_WIDTH - FPC_WIDTH) / 2;
		int nTop = (GA_HEIGHT - FPC_HEIGHT) / 2;
		for (int y = 0; y < FPC_HEIGHT; y++) {
			System.arraycopy(bSrc, y * FPC_WIDTH, bDst, (nTop + y) * GA_WIDTH + nLeft, FPC_WIDTH);
		}
	}

	/**
	 * Encodes a grey image as an 8-bit BMP: a 256-grey palette and bottom-up rows padded to 4 bytes.
	 */
	public void saveRawAsBmpBuf(byte[] bRaw, int nWidth, int nHeight, int nDPI) {
		int nRowSize = (nWidth + 3) / 4 * 4;
		int nOffset = 14 + 40 + 256 * 4;
		int nFileSize = nOffset + nRowSize * nHeight;
		int nPixPerMeter = (int) Math.round(nDPI / 0.0254);
		ByteBuffer buf = ByteBuffer.allocate(nFileSize).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) 'B').put((byte) 'M').putInt(nFileSize).putInt(0).putInt(nOffset);
		buf.putInt(40).putInt(nWidth).putInt(nHeight).putShort((short) 1).putShort((short) 8)
				.putInt(0).putInt(nRowSize * nHeight).putInt(nPixPerMeter).putInt(nPixPerMeter)
				.putInt(256).putInt(256);
		for (int i = 0; i < 256; i++) {
			buf.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		for (int y = nHeight - 1; y >= 0; y--) {
			buf.put(bRaw, y * nWidth, nWidth);
			buf.position(buf.position() + nRowSize - nWidth);
		}
		bBmpImgBuf = buf.array();
	}

	public byte[] getBmpImgBuf() {
		return bBmpImgBuf;
	}
}
