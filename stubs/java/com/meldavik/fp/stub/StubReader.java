package com.meldavik.fp.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the USB (HID) fingerprint reader, which this machine does not have. It answers the
 * commands 0x00, 0x01, 0x02, 0x03 and 0x05 on the OUT endpoint with a reply that the IN endpoint
 * hands back in the pieces each read asks for. The sensor shows the placed finger, or white.
 */
public class StubReader extends UsbDeviceConnection {

	public static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	public static final UsbEndpoint OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	private static final int PACKET = 64;

	private final int mWidth, mHeight, mDPI;
	private final String mSn;
	private final String mDescription;
	private byte[] bImage;
	private byte[] bPending = new byte[0];
	private int mPendingPos = 0;
	private boolean isUnplugged = false;
	private final List<Integer> mCommands = new ArrayList<>();

	/**
	 * @param description
	 *            as getDevInfo gives it, without the size: v1203-20260801-TC-MV-1020 is version
	 *            1.2.0.3, 2026-08-01, type id TC, vid MV, sensor 1020
	 */
	public StubReader(int width, int height, int dpi, String sn, String description) {
		super(null);
		mWidth = width;
		mHeight = height;
		mDPI = dpi;
		mSn = sn;
		mDescription = description;
		lift();
	}

	public void place(byte[] image) {
		bImage = image;
	}

	public void lift() {
		bImage = new byte[mWidth * mHeight];
		Arrays.fill(bImage, (byte) 0xff);
	}

	/** Every transfer fails from now on. */
	public void unplug() {
		isUnplugged = true;
	}

	public List<Integer> getCommands() {
		return mCommands;
	}

	/**
	 * Finger n at the sensor's size: ridges about 9 pixels apart around a core, inside a fingertip.
	 * The core's place, the pattern's turn, stretch and twist all depend on n.
	 */
	public byte[] finger(int n) {
		double cx = mWidth * (0.5 + 0.15 * Math.sin(n * 2.1));
		double cy = mHeight * (0.45 + 0.12 * Math.cos(n * 1.3));
		double turn = n * 0.9;
		double stretch = 1.3 + (n * 7 % 5) * 0.3;
		int twist = (n % 3 - 1) * 2;
		byte[] image = new byte[mWidth * mHeight];
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				double ex = (x - mWidth / 2.0) / (mWidth * 0.48);
				double ey = (y - mHeight * 0.6) / (mHeight * 0.6);
				int grey = 255;
				if (ex * ex + ey * ey <= 1) {
					double u = Math.cos(turn) * (x - cx) + Math.sin(turn) * (y - cy);
					double v = -Math.sin(turn) * (x - cx) + Math.cos(turn) * (y - cy);
					double f = Math.hypot(u, v * stretch) + twist * Math.atan2(v, u) * 9 / (2 * Math.PI);
					grey = (int) (128 + 100 * Math.cos(2 * Math.PI * f / 9));
				}
				image[y * mWidth + x] = (byte) grey;
			}
		}
		return image;
	}

	@Override
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (isUnplugged) {
			return -1;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			int code = buffer[2] & 0xff;
			mCommands.add(code);
			bPending = reply(code);
			mPendingPos = 0;
			return length;
		}
		int n = Math.min(length, bPending.length - mPendingPos);
		if (n <= 0) {
			return -1;
		}
		System.arraycopy(bPending, mPendingPos, buffer, 0, n);
		mPendingPos += n;
		return n;
	}

	private byte[] reply(int code) {
		byte[] bReply = new byte[PACKET];
		switch (code) {
		case 0x00:
			String[] parts = mDescription.substring(1).split("-");
			for (int i = 0; i < 4; i++) {
				bReply[12 + i] = (byte) (parts[0].charAt(i) - '0');
				bReply[16 + i] = (byte) Integer.parseInt(parts[1].substring(2 * i, 2 * i + 2));
			}
			System.arraycopy(parts[2].getBytes(StandardCharsets.US_ASCII), 0, bReply, 20, 2);
			System.arraycopy(parts[3].getBytes(StandardCharsets.US_ASCII), 0, bReply, 22, 2);
			putInt(bReply, 24, 2, Integer.parseInt(parts[4]));
			putInt(bReply, 26, 2, mWidth);
			putInt(bReply, 28, 2, mHeight);
			putInt(bReply, 30, 2, mDPI);
			putInt(bReply, 40, 4, mWidth * mHeight);
			return bReply;
		case 0x01:
			byte[] bImg = Arrays.copyOf(bReply, PACKET + bImage.length);
			System.arraycopy(bImage, 0, bImg, PACKET, bImage.length);
			return bImg;
		case 0x02:
		case 0x03:
			return bReply;
		case 0x05:
			byte[] bSn = mSn.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(bSn, 0, bReply, 12, bSn.length);
			return bReply;
		default:
			return new byte[0];
		}
	}

	/** High byte first. */
	private static void putInt(byte[] b, int offset, int size, int value) {
		for (int i = 0; i < size; i++) {
			b[offset + i] = (byte) (value >> (8 * (size - 1 - i)));
		}
	}
}
