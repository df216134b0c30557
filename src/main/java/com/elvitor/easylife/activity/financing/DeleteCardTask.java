package com.elvitor.easylife.activity.financing;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to DeleteCardActivity.performUnbind.
 */
public class DeleteCardTask extends AroundClosure {
    public DeleteCardTask(Object[] args) {
        super(args);
    }

    /**
     * The args parameter is ignored; only the state given at construction is used, and the result
     * is always null.
     */
    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Argument order is activity first, then JoinPoint.
        DeleteCardActivity.performUnbind((DeleteCardActivity) state[0], (JoinPoint) state[1]);
        return null;
    }
}
