package com.elvitor.easylife.activity.transgather;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to CreateTransActivity.getTradeCodeBody.
 */
public class CreateTransTask extends AroundClosure {
    public CreateTransTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Argument order is activity first, then JoinPoint.
        CreateTransActivity.getTradeCodeBody((CreateTransActivity)state[0], (JoinPoint)state[1]);
        return null;
    }
}
