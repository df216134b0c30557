package com.elvitor.easylife.activity.im;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class IsFriendTask extends AroundClosure {
    public IsFriendTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // run ignores args. state holds the DetailInfoActivity, then the JoinPoint.
        DetailInfoActivity.isFriendBody((DetailInfoActivity)this.state[0], (JoinPoint)this.state[1]);
        return null;
    }
}
