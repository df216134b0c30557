/*
 * Around-advice closure that replays DealDetailActivity.onClick, using state[0] as the activity
 * and state[1] as the View; run ignores its own argument and returns null.
 */
package com.elvitor.easylife.activity;

import android.view.View;

import org.aspectj.runtime.internal.AroundClosure;

public class DealDetailAction extends AroundClosure{

	public DealDetailAction(Object[] parameters) {
		super(parameters);
	}

	@Override
	public Object run(Object[] parameters) {
		final DealDetailActivity t = (DealDetailActivity) state[0];
		t.onClick((View) state[1]);
		return null;
	}

}
