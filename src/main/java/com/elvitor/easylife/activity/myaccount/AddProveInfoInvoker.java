/*
 * Around closure whose run passes state[0] as the AddProveInfo activity and state[1] as the join
 * point to submitProveInfo.
 */
package com.elvitor.easylife.activity.myaccount;

public class AddProveInfoInvoker extends org.aspectj.runtime.internal.AroundClosure {	public AddProveInfoInvoker(Object[] a) {
		super(a);
	}

	@Override
	public Object run(Object[] a) {
		AddProveInfo.submitProveInfo((AddProveInfo) this.state[0], (org.aspectj.lang.JoinPoint) this.state[1]);
		return null;
	}

}
