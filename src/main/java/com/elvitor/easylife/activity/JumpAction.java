/*
 * Around-advice closure that calls JumpActivity.checkUserQRCode on state[0] with the String in
 * state[1]; run ignores its argument and returns null.
 */
package com.elvitor.easylife.activity;

import org.aspectj.runtime.internal.AroundClosure;

public class JumpAction extends AroundClosure{

	public JumpAction(Object[] parameters) {
		super(parameters);
	}

	@Override
	public Object run(Object[] parameters) {
		final JumpActivity t = (JumpActivity) state[0];
		t.checkUserQRCode((String) state[1]);
		return null;
	}

}
