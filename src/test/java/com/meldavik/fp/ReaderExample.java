/*
 * Walks once through the calls an app makes on a reader, through HIDComm over StubReader, and
 * prints each result instead of asserting it. It covers connection and device info, one capture as
 * both image and feature, a three-sample enrolment, matching that template against two fingers,
 * then the hint command and a cancelled capture.
 */
package com.meldavik.fp;

import com.meldavik.fp.comm.HIDComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.StubReader;
import com.ralvovan.fingerprint.TCFP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * What an app does with a reader, run on the stand-ins: mvn test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		StubReader reader = new StubReader(152, 200, 500, "SN20260801", "v1203-20260801-TC-MV-1020");
		HIDComm comm = new HIDComm(reader, StubReader.IN, StubReader.OUT);
		System.out.println("isConnected: " + comm.isConnected());
		FingerResult info = comm.getDevInfo();
		System.out.println("getDevInfo: " + info.getStatus() + " " + info.getResult());
		FingerResult sn = comm.getDevSn();
		System.out.println("getDevSn: " + sn.getStatus() + " " + sn.getResult());

		// Captures return -19 until init is marked done, so this must come before them.
		comm.setInitOk(true);
		reader.place(reader.finger(1));
		System.out.println("tcIsPressed: " + comm.tcIsPressed());
		FingerResult img = comm.tcGetImg(3000);
		File bmp = new File("target/finger.bmp");
		Files.write(bmp.toPath(), img.getImgBytes());
		System.out.println("tcGetImg: " + img.getStatus() + ", " + img.getImgBytes().length + " BMP bytes in " + bmp);
		FingerResult feature = comm.tcGetFeature(3000);
		System.out.println("tcGetFeature: " + feature.getStatus() + ", template " + feature.getTemplate().length
				+ " bytes, quality " + feature.getQtyScore());

		reader.lift();
		// The callback works StubReader's sensor: it places finger 1 at each prompt 1 and lifts
		// after each sample (4). It also lifts when tcEnroll reports -11 because the finger is
		// still down.
		FingerResult enrolled = comm.tcEnroll(10000, (code, result) -> {
			System.out.println("  enrol callback: " + code);
			if (code == 1) {
				reader.place(reader.finger(1));
			} else if (code == 4 || code == -11) {
				reader.lift();
			}
		});
		byte[] template = enrolled.getTemplate();
		System.out.println("tcEnroll: " + enrolled.getStatus() + ", template " + template.length + " bytes");
		// As HIDCommTest expects, finger 1 should reach the match score against its own template
		// and finger 2 should not.
		for (int n : new int[] { 1, 2 }) {
			reader.place(reader.finger(n));
			byte[] probe = comm.tcGetFeature(3000).getTemplate();
			System.out.println("TCFP_FeatureMatch with finger " + n + ": "
					+ TCFP.TCFP_FeatureMatch(template, template.length, probe, probe.length));
		}

		comm.tcHint();
		System.out.println("tcHint: last command 0x0" + reader.getCommands().get(reader.getCommands().size() - 1));
		// The cancel flag spoils only the next capture, so this tcGetImg prints -17 instead of
		// producing an image.
		comm.setCancel();
		System.out.println("cancelled tcGetImg: " + comm.tcGetImg(3000).getStatus());
	}
}
