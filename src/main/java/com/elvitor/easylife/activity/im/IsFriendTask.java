package com.elvitor.easylife.activity.im;

import org.aspectj.runtime.internal.AroundClosure;

public class IsFriendTask extends AroundClosure {
    public IsFriendTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // run ignores args. state holds the DetailInfoActivity, then the JoinPoint.
        ((DetailInfoActivity)this.state[0]).getIsFriend();
        return null;
    }
}
