/*
 * An AspectJ around closure that, when run, calls sendSmsCode on the ForgetPsdSecond held first in
 * its captured state array and returns null.
 */
package com.elvitor.easylife.activity.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ForgetPsdSecondCommand extends AroundClosure {
    public ForgetPsdSecondCommand(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        ((ForgetPsdSecond) state[0]).sendSmsCode();
        return null;
    }
}
