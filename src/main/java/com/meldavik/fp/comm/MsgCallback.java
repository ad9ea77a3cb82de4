package com.meldavik.fp.comm;

import com.meldavik.fp.entity.FingerResult;

/**
 * Receives the prompts of tcEnroll: 1 place the finger, 4 a sample was taken (with its result),
 * -11 lift the finger, or the image check's code asking for the whole finger.
 */
public interface MsgCallback {

	void call(int code, FingerResult result);
}
