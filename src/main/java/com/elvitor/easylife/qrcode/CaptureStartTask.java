package com.elvitor.easylife.qrcode;

import j.b.b.c_2;
import j.b.c.b.a_2;
import j.b.c.b.e_2;

/**
 * Carries the arguments for Capture.startBody in an array: capture, a string, a value unboxed by
 * e_2.b, and a c_2.
 */
public class CaptureStartTask extends a_2 {

	public CaptureStartTask(Object[] args) { super(args); }
	
	@Override
	public Object f(Object[] args) {
		// Reads the array given to the constructor, not the args parameter.
		Object[] state = a;
		Capture.startBody((Capture) state[0],
				(String) state[1],
				e_2.b(state[2]),
				(c_2) state[3]);
		return null;
	}
	
}
