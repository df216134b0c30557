/*
 * AspectJ around-closure that replays validateCodeBody on proceed with the captured activity,
 * string argument and join point.
 */
package com.elvitor.easylife.activity.myaccount;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PerfectUserInfoTaskTwo extends AroundClosure {

	public PerfectUserInfoTaskTwo(Object[] arg0) {
		super(arg0);
	}

	@Override
	public Object run(Object[] arg0) {
		// The passed array is ignored, and state order must be activity, string, then join point.
		Object[] objects0 = this.state;
		PerfectUserInfoActivity.validateCodeBody((com.elvitor.easylife.activity.myaccount.PerfectUserInfoActivity) objects0[0],
				(java.lang.String) objects0[1], (JoinPoint) objects0[2]);
		return null;
	}

}
