/*
 * Checks HIDComm against a StubReader that answers its USB packets. It covers device info and
 * serial, image and feature capture under several feature types, the quality and cancel rules,
 * enrolment prompts and merging, and one raw packet exchange. Each test starts from a fresh
 * 152x200 reader with init marked done. FpConfig is static, so the fields below snapshot it and
 * tearDown writes it back, which keeps one test's settings out of the next. Failures are compared
 * to exact codes: -19 before init, -13 when no usable image comes in time, -17 after cancel, -15
 * from a reader that stops answering.
 */
package com.meldavik.fp.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.StubReader;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.ralvovan.fingerprint.TCFP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HIDCommTest {

	/**
	 * JUnit builds a new instance for each test method before setUp, so these hold the settings as
	 * they stood before that test.
	 */
	private final int mFeatureType = FpConfig.getFeatureType();
	private final boolean isViewFeature = FpConfig.isViewFeature();
	private final boolean isCheckFingerQty = FpConfig.isCheckFingerQty();
	private final int mQualityScore = FpConfig.getQualityScore();
	private StubReader mReader;
	private HIDComm mComm;

	@Before
	public void setUp() {
		mReader = reader(152, 200);
	}

	@After
	public void tearDown() {
		FpConfig.setFeatureType(mFeatureType);
		FpConfig.setViewFeature(isViewFeature);
		FpConfig.setCheckFingerQty(isCheckFingerQty);
		FpConfig.setQualityScore(mQualityScore);
	}

	/**
	 * Also replaces mComm, so later calls talk to the new reader. The caller keeps the returned
	 * reader in mReader only when it will place fingers on it.
	 */
	private StubReader reader(int width, int height) {
		StubReader reader = new StubReader(width, height, 500, "SN0042", "v1203-20260801-TC-MV-1020");
		mComm = new HIDComm(reader, StubReader.IN, StubReader.OUT);
		mComm.setInitOk(true);
		return reader;
	}

	/**
	 * The tests compare this score with FpConfig's match score.
	 */
	private static int match(byte[] f1, byte[] f2) {
		return TCFP.TCFP_FeatureMatch(f1, f1.length, f2, f2.length);
	}

	/** Enrols with finger fingers[k] placed at the k-th prompt; the callback codes go to codes. */
	private FingerResult enroll(List<Integer> codes, byte[]... fingers) {
		// Counting the 1 prompts so far picks the finger: the first prompt places fingers[0] and
		// the third places fingers[2]. Lifting after each sample (4) leaves the sensor white for
		// the next prompt.
		return mComm.tcEnroll(10000, (code, result) -> {
			codes.add(code);
			if (code == 1) {
				mReader.place(fingers[Collections.frequency(codes, 1) - 1]);
			} else if (code == 4) {
				mReader.lift();
			}
		});
	}

	@Test
	public void isConnected() {
		assertTrue(mComm.isConnected());
	}

	@Test
	public void getDevInfo() {
		FingerResult result = mComm.getDevInfo();
		assertTrue(result.getStatus() >= 0);
		assertEquals("v1203-20260801-TC-MV-1020-w152.h200", result.getResult());
	}

	@Test
	public void getDevSn() {
		FingerResult result = mComm.getDevSn();
		assertTrue(result.getStatus() >= 0);
		assertEquals("SN0042", result.getResult());
	}

	@Test
	public void readerThatDoesNotAnswerOrIsImplausible() {
		// After unplug, every bulk transfer returns -1, which isConnected reports as false and
		// both info calls report as -15.
		mReader.unplug();
		assertFalse(mComm.isConnected());
		assertEquals(-15, mComm.getDevInfo().getStatus());
		assertEquals(-15, mComm.getDevSn().getStatus());
		// 400x400 bytes is more than a plausible image.
		reader(400, 400);
		// The new reader answers normally, so only its size can make the check fail.
		assertFalse(mComm.isConnected());
	}

	@Test
	public void tcGetImgGivesTheGaBmpUnderType5() {
		mReader.place(mReader.finger(1));
		byte[] bmp = mComm.tcGetImg(3000).getImgBytes();
		ByteBuffer buf = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("BM", new String(bmp, 0, 2));
		// Width and height sit at offsets 18 and 22 of the BMP header, little-endian.
		assertEquals(256, buf.getInt(18));
		assertEquals(360, buf.getInt(22));
		assertEquals(8, buf.getShort(28));
		// Type 5 is the default. The header is 14 + 40 + 1024 palette bytes = 1078, and rows of
		// 256 need no padding, so the file is 1078 + 92160 = 93238 bytes.
		assertEquals(1078 + 256 * 360, bmp.length);
	}

	@Test
	public void capturesNeedInitAndAFingerInTime() {
		// Without init, all three calls give -19. With init but no finger, they wait out the 300
		// ms and give -13.
		mComm.setInitOk(false);
		assertEquals(-19, mComm.tcGetImg(300).getStatus());
		assertEquals(-19, mComm.tcGetFeature(300).getStatus());
		assertEquals(-19, mComm.tcEnroll(300, null).getStatus());
		mComm.setInitOk(true);
		assertEquals(-13, mComm.tcGetImg(300).getStatus());
		assertEquals(-13, mComm.tcGetFeature(300).getStatus());
		assertEquals(-13, mComm.tcEnroll(300, null).getStatus());
	}

	@Test
	public void setCancelStopsOneCapture() {
		mReader.place(mReader.finger(1));
		// Only the next capture is cancelled: the second tcGetImg, with the finger still placed,
		// succeeds, and a new setCancel stops tcGetFeature too.
		mComm.setCancel();
		assertEquals(-17, mComm.tcGetImg(3000).getStatus());
		assertTrue(mComm.tcGetImg(3000).getStatus() >= 0);
		mComm.setCancel();
		assertEquals(-17, mComm.tcGetFeature(3000).getStatus());
	}

	@Test
	public void tcIsPressed() {
		// The sensor starts white, which counts as not pressed (-5).
		assertEquals(-5, mComm.tcIsPressed());
		mReader.place(mReader.finger(1));
		assertTrue(mComm.tcIsPressed() >= 0);
	}

	@Test
	public void tcGetFeaturePutsThe152x200ImageInTheGaImage() {
		byte[] finger = mReader.finger(1);
		mReader.place(finger);
		FingerResult result = mComm.tcGetFeature(3000);
		assertTrue(result.getStatus() >= 0);
		// 4 + 16 x 22 = 356 template bytes.
		assertEquals(4 + 16 * 22, result.getTemplate().length);
		assertTrue(result.getQtyScore() >= FpConfig.getQualityScore());
		byte[] raw = result.getRawBytes();
		assertEquals(256 * 360, raw.length);
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 256; x++) {
				// The image is centred at left (256 - 152) / 2 = 52 and top (360 - 200) / 2 = 80,
				// as in FpImage.doFpc2Ga. Every byte outside it is 0xff, which reads back as -1
				// because Java bytes are signed.
				boolean inside = x >= 52 && x < 52 + 152 && y >= 80 && y < 80 + 200;
				assertEquals(inside ? finger[(y - 80) * 152 + x - 52] : -1, raw[y * 256 + x]);
			}
		}
	}

	@Test
	public void imageReadIn16KbPiecesArrivesWhole() {
		// At 256x360 the image is already the GA size, so the raw bytes must equal the placed
		// finger. Its 92160 bytes after the 64-byte reply header take several reads, and a lost or
		// repeated piece would fail the comparison.
		mReader = reader(256, 360);
		byte[] finger = mReader.finger(2);
		mReader.place(finger);
		assertArrayEquals(finger, mComm.tcGetFeature(3000).getRawBytes());
	}

	@Test
	public void type16ConvertsTo280x280() {
		// Type 16 gives 4 + 17 x 17 = 293 template bytes and a 280x280 raw image, whose BMP width
		// at offset 18 is 280.
		FpConfig.setFeatureType(16);
		mReader.place(mReader.finger(1));
		FingerResult result = mComm.tcGetFeature(3000);
		assertEquals(4 + 17 * 17, result.getTemplate().length);
		assertEquals(280 * 280, result.getRawBytes().length);
		assertEquals(280, ByteBuffer.wrap(result.getImgBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(18));
	}

	@Test
	public void otherTypesKeepTheQualityRule() {
		// Type 0 still drops images scoring under the quality score. At 101 the placed finger does
		// not pass, so the 500 ms run out and the call gives -13.
		FpConfig.setFeatureType(0);
		mReader.place(mReader.finger(1));
		assertTrue(mComm.tcGetFeature(3000).getStatus() >= 0);
		FpConfig.setQualityScore(101);
		assertEquals(-13, mComm.tcGetFeature(500).getStatus());
	}

	@Test
	public void viewFeatureScoresAndExtractsWithTheHeader() {
		// With viewFeature on under type 0, the template is 4 + 9 x 12 = 112 bytes, and the raw
		// image stays the sensor's own 152x200.
		FpConfig.setFeatureType(0);
		FpConfig.setViewFeature(true);
		byte[] finger = mReader.finger(1);
		mReader.place(finger);
		FingerResult result = mComm.tcGetFeature(3000);
		assertTrue(result.getStatus() >= 0);
		assertEquals(4 + 9 * 12, result.getTemplate().length);
		assertArrayEquals(finger, result.getRawBytes());
	}

	@Test
	public void featureMatchTellsFingersApart() {
		// Two captures of finger 3 must reach the match score, while finger 4 must score under
		// half of it, which is 30 at the default of 60.
		mReader.place(mReader.finger(3));
		byte[] f1 = mComm.tcGetFeature(3000).getTemplate();
		byte[] f2 = mComm.tcGetFeature(3000).getTemplate();
		mReader.place(mReader.finger(4));
		byte[] other = mComm.tcGetFeature(3000).getTemplate();
		assertTrue(match(f1, f2) >= FpConfig.getMatchScore());
		assertTrue(match(f1, other) < FpConfig.getMatchScore() / 2);
	}

	@Test
	public void tcEnrollTakesThreeSamples() {
		List<Integer> codes = new ArrayList<>();
		byte[] finger = mReader.finger(5);
		FingerResult result = enroll(codes, finger, finger, finger);
		assertTrue(result.getStatus() >= 0);
		// Because the callback lifts after each sample, the three prompts are each followed by a
		// sample and no -11 appears.
		assertEquals(Arrays.asList(1, 4, 1, 4, 1, 4), codes);
		mReader.place(finger);
		// The enrolled template must match a fresh capture of finger 5 but not one of finger 6.
		assertTrue(match(result.getTemplate(), mComm.tcGetFeature(3000).getTemplate()) >= FpConfig.getMatchScore());
		mReader.place(mReader.finger(6));
		assertTrue(match(result.getTemplate(), mComm.tcGetFeature(3000).getTemplate()) < FpConfig.getMatchScore());
	}

	@Test
	public void tcEnrollOfDifferentFingersUnderType5Fails() {
		List<Integer> codes = new ArrayList<>();
		// Under type 5, three different fingers end enrolment with -6.
		assertEquals(-6, enroll(codes, mReader.finger(1), mReader.finger(2), mReader.finger(3)).getStatus());
	}

	@Test
	public void tcEnrollMergesTheFeaturesUnderOtherTypes() {
		FpConfig.setFeatureType(16);
		byte[] finger = mReader.finger(7);
		FingerResult result = enroll(new ArrayList<>(), finger, finger, finger);
		// Under type 16, the three samples merge into one template of the type-16 size, 293 bytes.
		assertEquals(4 + 17 * 17, result.getTemplate().length);
		mReader.place(finger);
		assertTrue(match(result.getTemplate(), mComm.tcGetFeature(3000).getTemplate()) >= FpConfig.getMatchScore());
	}

	@Test
	public void tcEnrollAsksForTheWholeFinger() {
		// With the check on, a sample that keeps only rows 60-139 and columns 36-115 of the
		// finger, with white elsewhere, draws code 2. The callback then places the whole finger,
		// so each sample costs the codes 1, 2, 4.
		FpConfig.setCheckFingerQty(true);
		byte[] finger = mReader.finger(1);
		byte[] part = new byte[finger.length];
		Arrays.fill(part, (byte) -1);
		for (int y = 60; y < 140; y++) {
			System.arraycopy(finger, y * 152 + 36, part, y * 152 + 36, 80);
		}
		List<Integer> codes = new ArrayList<>();
		FingerResult result = mComm.tcEnroll(10000, (code, r) -> {
			codes.add(code);
			if (code == 1) {
				mReader.place(part);
			} else if (code == FpCoder.CHECK_WHOLE_FINGER) {
				mReader.place(finger);
			} else if (code == 4) {
				mReader.lift();
			}
		});
		assertTrue(result.getStatus() >= 0);
		assertEquals(Arrays.asList(1, 2, 4, 1, 2, 4, 1, 2, 4), codes);
	}

	@Test
	public void tcEnrollAsksToLiftTheFinger() {
		byte[] finger = mReader.finger(1);
		List<Integer> codes = new ArrayList<>();
		// This callback never lifts after a sample, so the finger is still down at the next prompt
		// and tcEnroll reports -11 first. Only the first eight codes are compared.
		mComm.tcEnroll(10000, (code, r) -> {
			codes.add(code);
			if (code == 1) {
				mReader.place(finger);
			} else if (code == -11) {
				mReader.lift();
			}
		});
		assertEquals(Arrays.asList(1, 4, -11, 1, 4, -11, 1, 4), codes.subList(0, 8));
	}

	@Test
	public void tcHintReachesTheReader() {
		mComm.tcHint();
		// StubReader records byte 2 of each OUT packet as the command, and tcHint must send 0x03.
		assertEquals(Integer.valueOf(0x03), mReader.getCommands().get(mReader.getCommands().size() - 1));
	}

	@Test
	public void rawPacketIsAnswered() {
		mComm.getDevSn();
		byte[] cmd = new byte[64];
		cmd[0] = 0x21;
		// StubReader reads the command from byte 2, which is 0 here, so it sends the device-info
		// reply. Bytes 28-29 of that reply hold the height, 200.
		assertEquals(64, mComm.write(cmd));
		assertEquals(64, mComm.recvCmd());
		assertEquals(64, mComm.getRecvDatLen());
		assertEquals(200, FpCoder.twoByteToInt(Arrays.copyOfRange(mComm.getbRecvBuf(), 28, 30)));
	}
}
