package com.elvitor.easylife.activity.transgather;

import j.b.b.c_2;
import j.b.c.b.a_2;

/**
 * Passes stored arguments through to AutoGatherActivity.runAutoGather.
 */
public class AutoGatherTask extends a_2 {
    public AutoGatherTask(Object[] args) {
        super(args);
    }

    @Override
    public Object f(Object[] args) {
        Object[] state = this.a;
        // Argument order is activity, then a String, then a c_2.
        AutoGatherActivity.runAutoGather((AutoGatherActivity)state[0], (String)state[1], (c_2)state[2]);
        return null;
    }
}
