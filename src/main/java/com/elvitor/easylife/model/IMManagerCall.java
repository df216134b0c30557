package com.elvitor.easylife.model;

import android.os.Message;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-closure that replays the advised call of changeAvatarMemeberHandlerID. The state order is
 * manager, Message, then JoinPoint.
 */
public class IMManagerCall extends AroundClosure {
	public IMManagerCall(Object[] args) {
		super(args);
	}

	// Runs the advised method body with the saved arguments and join point.
	@Override
	public Object run(Object[] args) {
		// The args parameter is ignored; only the captured state is used. The method always
		// returns null.
		Object[] state = this.state;
		((MyIMManager)state[0]).changeAvatarMemeberHandlerID((Message)state[1]);
		return null;
	}
}
