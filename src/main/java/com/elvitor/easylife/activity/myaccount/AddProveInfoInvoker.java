package com.elvitor.easylife.activity.myaccount;

/**
 * Bridges the aspect's proceed call to AddProveInfo.submitProveInfo.
 */
public class AddProveInfoInvoker extends j.b.c.b.a_2 {	public AddProveInfoInvoker(Object[] a) {
		super(a);
	}

	@Override
	public Object f(Object[] a) {
		// Slots follow the order the caller packed: activity, then join point.
		AddProveInfo.submitProveInfo((AddProveInfo) this.a[0], (j.b.b.c_2) this.a[1]);
		return null;
	}

}
