package com.elvitor.easylife.qrcode;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Carries the arguments for Capture.checkMerchantQRCodeImpl: capture, a string, and a JoinPoint, in that order.
 */
public class CaptureStopTask extends AroundClosure {

	public CaptureStopTask(Object[] args) { super(args); }
	
	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		Capture.checkMerchantQRCodeImpl((Capture) state[0],
				(String) state[1],
				(JoinPoint) state[2]);
		return null;
	}
	
}
