package com.meldavik.fp.comm;

/**
 * Base of the reader connections: raw packet exchange, the cancel flag and the deadline that the
 * capture loops poll.
 */
public abstract class IComm {

	// Set by setCancel from another thread while a capture loop polls it.
	protected volatile int nCancelFlag = 0;
	private long mFuncDeadline = 0;

	public abstract int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen);

	public abstract int write(byte[] data);

	public abstract boolean isCancel();

	/**
	 * Starts a deadline nTimeout milliseconds from now.
	 */
	protected void isFuncTimeout(int nTimeout) {
		mFuncDeadline = System.currentTimeMillis() + nTimeout;
	}

	/**
	 * Whether the deadline started by isFuncTimeout(int) has passed.
	 */
	protected boolean isFuncTimeout() {
		return System.currentTimeMillis() > mFuncDeadline;
	}
}
