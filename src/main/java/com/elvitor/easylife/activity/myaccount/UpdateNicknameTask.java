/*
 * AspectJ around-closure that replays submitNickname on proceed with the activity and join point
 * it captured.
 */
package com.elvitor.easylife.activity.myaccount;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UpdateNicknameTask extends AroundClosure {

	public UpdateNicknameTask(Object[] arg0) {
		super(arg0);
	}

	@Override
	public Object run(Object[] objects) {
		// The passed array is ignored, and state order must be activity, then join point.
		Object[] arg01 = this.state;
		UpdateNicknameActivity.submitNickname((com.elvitor.easylife.activity.myaccount.UpdateNicknameActivity) arg01[0],
				(JoinPoint) arg01[1]);
		return null;
	}

}
