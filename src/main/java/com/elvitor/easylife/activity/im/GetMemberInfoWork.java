/*
 * AspectJ around-closure whose run forwards state to AllGroupUserActivity.sendMemberInfoRequest:
 * the activity, a String, an int unboxed from state[2] by Conversions.intValue, and the join
 * point.
 */
package com.elvitor.easylife.activity.im;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GetMemberInfoWork extends AroundClosure {
    public GetMemberInfoWork(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        AllGroupUserActivity.sendMemberInfoRequest((AllGroupUserActivity)this.state[0], (String)this.state[1], Conversions.intValue(this.state[2]), (JoinPoint)this.state[3]);
        return null;
    }
}
