/*
 * AspectJ around-closure: the constructor's array becomes state, and run calls addContact on the
 * DetailInfoActivity in state[0].
 */
package com.elvitor.easylife.activity.im;

import org.aspectj.runtime.internal.AroundClosure;

public class AddContactTask extends AroundClosure {
    public AddContactTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        ((DetailInfoActivity)this.state[0]).addContact();
        return null;
    }
}
