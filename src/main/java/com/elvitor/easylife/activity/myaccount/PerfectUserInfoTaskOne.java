/*
 * AspectJ around-closure that replays sendSmsCodeBody on proceed with the activity and join point
 * it captured.
 */
package com.elvitor.easylife.activity.myaccount;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PerfectUserInfoTaskOne extends AroundClosure {

	public PerfectUserInfoTaskOne(Object[] arg0) {
		super(arg0);
	}

	@Override
	public Object run(Object[] arg0) {
		// The passed array is ignored, and state order must be activity, then join point.
		Object[] objects0 = this.state;
		PerfectUserInfoActivity.sendSmsCodeBody((com.elvitor.easylife.activity.myaccount.PerfectUserInfoActivity) objects0[0],
				(JoinPoint) objects0[1]);
		return null;
	}

}
