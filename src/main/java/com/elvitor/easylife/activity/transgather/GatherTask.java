package com.elvitor.easylife.activity.transgather;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to GatherActivity.getTradeCode.
 */
public class GatherTask extends AroundClosure {
    public GatherTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Argument order is activity first, then JoinPoint.
        ((GatherActivity)state[0]).getTradeCode();
        return null;
    }
}
