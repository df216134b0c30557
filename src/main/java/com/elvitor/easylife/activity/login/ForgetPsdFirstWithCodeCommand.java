/*
 * AspectJ around-closure whose run unboxes the second captured state element to a boolean and
 * passes it to isUser on the ForgetPsdFirst stored first, then returns null.
 */
package com.elvitor.easylife.activity.login;

import org.aspectj.runtime.internal.AroundClosure;

public class ForgetPsdFirstWithCodeCommand extends AroundClosure {
    public ForgetPsdFirstWithCodeCommand(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        ((ForgetPsdFirst) state[0]).isUser(org.aspectj.runtime.internal.Conversions.booleanValue(state[1]));
        return null;
    }
}
