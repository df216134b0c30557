package com.elvitor.easylife.activity.transgather;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to GatherActivity.submitGather.
 */
public class GatherTask extends AroundClosure {
    public GatherTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Argument order is activity first, then JoinPoint.
        GatherActivity.submitGather((GatherActivity)state[0], (JoinPoint)state[1]);
        return null;
    }
}
