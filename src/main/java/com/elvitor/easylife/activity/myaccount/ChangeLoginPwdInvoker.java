/*
 * Around closure whose run ignores its argument array, calls updatePsd on the activity held in
 * state[0] and returns null.
 */
package com.elvitor.easylife.activity.myaccount;

/**
 * Bridges the aspect's proceed call to ChangeLoginPwdActivity.updatePsd.
 */
public class ChangeLoginPwdInvoker extends org.aspectj.runtime.internal.AroundClosure {	public ChangeLoginPwdInvoker(Object[] a) {
		super(a);
	}

	@Override
	public Object run(Object[] a) {
		((ChangeLoginPwdActivity) this.state[0]).updatePsd();
		return null;
	}

}
