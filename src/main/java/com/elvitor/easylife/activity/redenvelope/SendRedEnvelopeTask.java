/*
 * An AspectJ around-closure whose run ignores its arguments and passes the activity, callback
 * listener and join point held in state to SendRedEnvelopeActivity.requestUserInfo, returning
 * null.
 */
package com.elvitor.easylife.activity.redenvelope;

import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SendRedEnvelopeTask extends AroundClosure {
	public SendRedEnvelopeTask(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] paramArrayOfObject) {
		SendRedEnvelopeActivity.requestUserInfo((SendRedEnvelopeActivity) state[0], (UnionHttpConnection.CallbackListener) state[1], (JoinPoint) state[2]);
		return null;
	}
}
