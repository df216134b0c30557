/*
 * AspectJ around-closure that replays requestUserInfo on proceed with the captured activity,
 * string argument and join point.
 */
package com.elvitor.easylife.activity.myaccount;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UserActivityTask extends AroundClosure {

	public UserActivityTask(Object[] arg0) {
		super(arg0);
	}

	@Override
	public Object run(Object[] objects) {
		// The passed array is ignored, and state order must be activity, string, then join point.
		Object[] arg01 = this.state;
		UserActivity.requestUserInfo((com.elvitor.easylife.activity.myaccount.UserActivity) arg01[0], (java.lang.String) arg01[1],
				(JoinPoint) arg01[2]);
		return null;
	}

}
