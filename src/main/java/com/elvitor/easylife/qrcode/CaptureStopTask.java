package com.elvitor.easylife.qrcode;

import j.b.b.c_2;
import j.b.c.b.a_2;

/**
 * Carries the arguments for Capture.stopBody: capture, a string, and a c_2, in that order.
 */
public class CaptureStopTask extends a_2 {

	public CaptureStopTask(Object[] args) { super(args); }
	
	@Override
	public Object f(Object[] args) {
		Object[] state = this.a;
		Capture.stopBody((Capture) state[0],
				(String) state[1],
				(c_2) state[2]);
		return null;
	}
	
}
