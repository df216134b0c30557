package com.elvitor.easylife.qrcode;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Carries the arguments for Capture.addContactImpl: capture, a string, and a JoinPoint, in that order.
 */
public class CaptureUpdateTask extends AroundClosure {

	public CaptureUpdateTask(Object[] args) { super(args); }
	
	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		Capture.addContactImpl((Capture) state[0],
				(String) state[1],
				(JoinPoint) state[2]);
		return null;
	}
	
}
