package com.meldavik.fp.entity;

/**
 * What a reader call brings back: a status (negative on failure) and, by call, the result text,
 * the BMP, the template, the raw image and the scores.
 */
public class FingerResult {

	private int mStatus;
	private String mResult;
	private byte[] bImgBytes;
	private byte[] bTemplate;
	private byte[] bRawBytes;
	private int mScore;
	private int mQtyScore;

	public FingerResult() {
	}

	public FingerResult(int status) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	public FingerResult setStatus(int status) {
		mStatus = status;
		return this;
	}

	public String getResult() {
		return mResult;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public byte[] getImgBytes() {
		return bImgBytes;
	}

	public void setImgBytes(byte[] imgBytes) {
		bImgBytes = imgBytes;
	}

	public byte[] getTemplate() {
		return bTemplate;
	}

	public void setTemplate(byte[] template) {
		bTemplate = template;
	}

	public byte[] getRawBytes() {
		return bRawBytes;
	}

	public void setRawBytes(byte[] rawBytes) {
		bRawBytes = rawBytes;
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int score) {
		mScore = score;
	}

	public int getQtyScore() {
		return mQtyScore;
	}

	public FingerResult setQtyScore(int qtyScore) {
		mQtyScore = qtyScore;
		return this;
	}
}
