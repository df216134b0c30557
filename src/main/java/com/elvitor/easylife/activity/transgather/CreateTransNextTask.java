package com.elvitor.easylife.activity.transgather;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to CreateTransNextActivity.submitSure.
 */
public class CreateTransNextTask extends AroundClosure {
    public CreateTransNextTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Argument order is activity first, then JoinPoint.
        ((CreateTransNextActivity)state[0]).submitSure();
        return null;
    }
}
