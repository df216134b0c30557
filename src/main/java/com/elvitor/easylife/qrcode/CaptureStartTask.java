package com.elvitor.easylife.qrcode;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * Carries the arguments for Capture.checkUserQRCodeImpl in an array: capture, a string, a value unboxed by
 * Conversions.b, and a JoinPoint.
 */
public class CaptureStartTask extends AroundClosure {

	public CaptureStartTask(Object[] args) { super(args); }
	
	@Override
	public Object run(Object[] args) {
		// Reads the array given to the constructor, not the args parameter.
		Object[] state = this.state;
		Capture.checkUserQRCodeImpl((Capture) state[0],
				(String) state[1],
				Conversions.booleanValue(state[2]),
				(JoinPoint) state[3]);
		return null;
	}
	
}
