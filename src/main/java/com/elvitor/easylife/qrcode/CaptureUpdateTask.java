package com.elvitor.easylife.qrcode;

import j.b.b.c_2;
import j.b.c.b.a_2;

/**
 * Carries the arguments for Capture.updateBody: capture, a string, and a c_2, in that order.
 */
public class CaptureUpdateTask extends a_2 {

	public CaptureUpdateTask(Object[] args) { super(args); }
	
	@Override
	public Object f(Object[] args) {
		Object[] state = this.a;
		Capture.updateBody((Capture) state[0],
				(String) state[1],
				(c_2) state[2]);
		return null;
	}
	
}
