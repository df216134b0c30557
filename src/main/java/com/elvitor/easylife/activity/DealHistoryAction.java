package com.elvitor.easylife.activity;

import j.b.c.b.e_2;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-advice closure for the history request; state holds the activity, two values unwrapped
 * with e_2.l, one with e_2.b, then the JoinPoint.
 */
public class DealHistoryAction  extends AroundClosure{

	public DealHistoryAction(Object[] parameters) {
		super(parameters);
	}

	@Override
	public Object run(Object[] parameters) {
		// Slots 1 to 3 are unwrapped back to primitives; changing the request's parameters means
		// changing these indices too.
		final DealHistoryActivity t = (DealHistoryActivity) state[0];
		DealHistoryActivity.sendDealHistoryRequest(t, e_2.l(state[1]), e_2.l(state[2]), 
				e_2.b(state[3]), (JoinPoint) state[4]);
		return null;
	}

}
