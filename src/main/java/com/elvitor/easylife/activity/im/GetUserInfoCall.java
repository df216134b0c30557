package com.elvitor.easylife.activity.im;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetUserInfoCall extends AroundClosure {
    public GetUserInfoCall(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // run ignores args. It reads state by position: activity, String, JoinPoint.
        AddFriendActivity.queryUserInfo((AddFriendActivity)this.state[0], (String)this.state[1], (JoinPoint)this.state[2]);
        return null;
    }
}
