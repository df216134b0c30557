package com.elvitor.easylife.activity.transgather;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Passes stored arguments through to PayToMerchantStateActivity.checkDealDetails.
 */
public class PayToMerchantStateTask extends AroundClosure {
    public PayToMerchantStateTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) throws Exception {
        Object[] state = this.state;
        // Argument order is activity first, then JoinPoint.
        ((PayToMerchantStateActivity)state[0]).checkDealDetails();
        return null;
    }
}
