package com.elvitor.easylife.model;

import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Replays the advised sendHistoryRequest call. The state order is manager, the callback, then the
 * JoinPoint.
 */
public class RedEnvelopeSendHistoryCall extends AroundClosure {

	public RedEnvelopeSendHistoryCall(Object[] args) {
		super(args);
	}

	// Runs the advised method body with the saved arguments and join point.
	@Override
	public Object run(Object[] args) throws Exception {
		// The args parameter is ignored; the captured state drives the call.
		Object[] state = this.state;
		((RedEnvelopeManager)state[0]).getSendRedenvHistory((UnionHttpConnection.CallbackListener)state[1]);
		return null;
	}
}
