package com.elvitor.easylife.model;

import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Replays the advised receiveCommandRequest call. The state order is manager, String, the
 * callback, then the JoinPoint.
 */
public class RedEnvelopeReceiveCommandCall extends AroundClosure {

	public RedEnvelopeReceiveCommandCall(Object[] args) {
		super(args);
	}

	// Runs the advised method body with the saved arguments and join point.
	@Override
	public Object run(Object[] args) throws Exception {
		// The args parameter is ignored; the captured state drives the call.
		Object[] state = this.state;
		((RedEnvelopeManager)state[0]).getReveiveCommandRedenv((String)state[1],
				(UnionHttpConnection.CallbackListener)state[2]);
		return null;
	}
}
