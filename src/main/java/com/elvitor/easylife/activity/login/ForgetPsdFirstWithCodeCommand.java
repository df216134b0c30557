package com.elvitor.easylife.activity.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ForgetPsdFirstWithCodeCommand extends AroundClosure {
    public ForgetPsdFirstWithCodeCommand(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // state is [ForgetPsdFirst, boxed boolean flag, JoinPoint]. The flag is unboxed through
        // Conversions before the body runs.
        ForgetPsdFirst.withCodeAroundBody((ForgetPsdFirst) state[0], org.aspectj.runtime.internal.Conversions.booleanValue(state[1]), (JoinPoint) state[2]);
        return null;
    }
}
