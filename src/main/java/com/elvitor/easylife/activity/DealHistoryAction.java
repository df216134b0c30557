package com.elvitor.easylife.activity;

import org.aspectj.runtime.internal.Conversions;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-advice closure for the history request; state holds the activity, two values unwrapped
 * with Conversions.l, one with Conversions.b, then the JoinPoint.
 */
public class DealHistoryAction  extends AroundClosure{

	public DealHistoryAction(Object[] parameters) {
		super(parameters);
	}

	@Override
	public Object run(Object[] parameters) throws Exception {
		// Slots 1 to 3 are unwrapped back to primitives; changing the request's parameters means
		// changing these indices too.
		final DealHistoryActivity t = (DealHistoryActivity) state[0];
		t.getDealHistoryList(Conversions.intValue(state[1]), Conversions.intValue(state[2]),
				Conversions.booleanValue(state[3]));
		return null;
	}

}
