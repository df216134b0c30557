package com.elvitor.easylife.activity.transgather;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to AutoGatherActivity.doPostAutoGather.
 */
public class AutoGatherTask extends AroundClosure {
    public AutoGatherTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Argument order is activity, then a String, then a JoinPoint.
        AutoGatherActivity.doPostAutoGather((AutoGatherActivity)state[0], (String)state[1], (JoinPoint)state[2]);
        return null;
    }
}
