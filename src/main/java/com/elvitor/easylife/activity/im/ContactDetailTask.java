/*
 * AspectJ around-closure whose run calls getContactDetail on the DetailInfoActivity held in
 * state[0] and returns null.
 */
package com.elvitor.easylife.activity.im;

import org.aspectj.runtime.internal.AroundClosure;

public class ContactDetailTask extends AroundClosure {
    public ContactDetailTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        ((DetailInfoActivity)this.state[0]).getContactDetail();
        return null;
    }
}
