/*
 * AspectJ around-closure whose run casts the second captured state element to String and passes it
 * to updatePsd on the ForgetPsdthird stored first, returning null.
 */
package com.elvitor.easylife.activity.login;

import org.aspectj.runtime.internal.AroundClosure;

public class ForgetPsdThirdCommand extends AroundClosure {
    public ForgetPsdThirdCommand(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        ((ForgetPsdthird) state[0]).updatePsd((String) state[1]);
        return null;
    }
}
