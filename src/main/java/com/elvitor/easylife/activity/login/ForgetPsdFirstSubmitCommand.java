/*
 * AspectJ around-closure whose run calls sendCode on the ForgetPsdFirst stored first in its
 * captured state, ignoring run's arguments and returning null.
 */
package com.elvitor.easylife.activity.login;

import org.aspectj.runtime.internal.AroundClosure;

public class ForgetPsdFirstSubmitCommand extends AroundClosure {
    public ForgetPsdFirstSubmitCommand(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        ((ForgetPsdFirst) state[0]).sendCode();
        return null;
    }
}
