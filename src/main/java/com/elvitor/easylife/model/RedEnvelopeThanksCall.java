package com.elvitor.easylife.model;

import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Replays the advised thanksRequest call. The state order is manager, two Strings, the callback,
 * then the JoinPoint.
 */
public class RedEnvelopeThanksCall extends AroundClosure {
	
	public RedEnvelopeThanksCall(Object[] args) {
		super(args);
	}

	// Runs the advised method body with the saved arguments and join point.
	@Override
	public Object run(Object[] args) throws Exception {
		// The args parameter is ignored and only the captured state is used. The return is always
		// null.
		Object[] state = this.state;
		((RedEnvelopeManager)state[0]).thanksRedenvSender((String)state[1], (String)state[2],
				(UnionHttpConnection.CallbackListener)state[3]);
		return null;
	}
}
