/*
 * Around closure whose run hands state[0] as the activity and state[1] as the join point to
 * MyInfoAndSafeActivity.sendUserInfoRequest, returning null.
 */
package com.elvitor.easylife.activity.myaccount;

public class MyInfoAndSafeInvoker extends org.aspectj.runtime.internal.AroundClosure {	public MyInfoAndSafeInvoker(Object[] a) {
		super(a);
	}

	@Override
	public Object run(Object[] a) {
		MyInfoAndSafeActivity.sendUserInfoRequest((MyInfoAndSafeActivity) this.state[0], (org.aspectj.lang.JoinPoint) this.state[1]);
		return null;
	}

}
