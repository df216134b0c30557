package com.elvitor.easylife.activity.transgather;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to PayToMerchantStateActivity.queryDealState.
 */
public class PayToMerchantStateTask extends AroundClosure {
    public PayToMerchantStateTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Argument order is activity first, then JoinPoint.
        PayToMerchantStateActivity.queryDealState((PayToMerchantStateActivity)state[0], (JoinPoint)state[1]);
        return null;
    }
}
