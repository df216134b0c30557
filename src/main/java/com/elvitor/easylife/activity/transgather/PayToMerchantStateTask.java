package com.elvitor.easylife.activity.transgather;

import j.b.b.c_2;
import j.b.c.b.a_2;

/**
 * Passes stored arguments through to PayToMerchantStateActivity.queryDealState.
 */
public class PayToMerchantStateTask extends a_2 {
    public PayToMerchantStateTask(Object[] args) {
        super(args);
    }

    @Override
    public Object f(Object[] args) {
        Object[] state = this.a;
        // Argument order is activity first, then c_2.
        PayToMerchantStateActivity.queryDealState((PayToMerchantStateActivity)state[0], (c_2)state[1]);
        return null;
    }
}
