package com.elvitor.easylife.activity.myaccount;

/**
 * Bridges the aspect's proceed call to MyInfoAndSafeActivity.sendUserInfoRequest.
 */
public class MyInfoAndSafeInvoker extends j.b.c.b.a_2 {	public MyInfoAndSafeInvoker(Object[] a) {
		super(a);
	}

	@Override
	public Object f(Object[] a) {
		// Slots follow the order the caller packed: activity, then join point.
		MyInfoAndSafeActivity.sendUserInfoRequest((MyInfoAndSafeActivity) this.a[0], (j.b.b.c_2) this.a[1]);
		return null;
	}

}
