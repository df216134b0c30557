/*
 * Around-closure whose run replays RedEnvelopeManager.addRedenvContact with the arguments saved in
 * state, in this order: manager, String, ArrayList, callback.
 */
package com.elvitor.easylife.model;

import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

import java.util.ArrayList;

public class RedEnvelopeAddContactCall extends AroundClosure {

	public RedEnvelopeAddContactCall(Object[] args) {
		super(args);
	}

	// Runs the advised method body with the saved arguments and join point.
	@Override
	public Object run(Object[] args) throws Exception {
		// run reads the saved state rather than its args parameter, and it returns null.
		Object[] state = this.state;
		((RedEnvelopeManager)state[0]).addRedenvContact((String)state[1], (ArrayList)state[2],
				(UnionHttpConnection.CallbackListener)state[3]);
		return null;
	}
}
