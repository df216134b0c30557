package com.elvitor.easylife.activity.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ForgetPsdThirdCommand extends AroundClosure {
    public ForgetPsdThirdCommand(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // state is [ForgetPsdthird, String argument, JoinPoint]. run's own args are ignored, and
        // it always returns null.
        ForgetPsdthird.commandAroundBody((ForgetPsdthird) state[0], (String) state[1], (JoinPoint) state[2]);
        return null;
    }
}
