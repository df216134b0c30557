/*
 * GetContactDetailCall is an AspectJ around-closure: its run takes the activity and join point
 * from its state array and calls ShakeUserDetailActivity.sendContactDetailRequest.
 */
package com.elvitor.easylife.activity.shake;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetContactDetailCall extends AroundClosure {
    public GetContactDetailCall(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] closureState = this.state;
        ShakeUserDetailActivity.sendContactDetailRequest((ShakeUserDetailActivity) closureState[0], (JoinPoint) closureState[1]);
        return null;
    }
}
