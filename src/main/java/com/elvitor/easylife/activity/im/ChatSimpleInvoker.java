/*
 * AspectJ around-closure whose run calls ChatActivity.checkIsFriendBody with the activity in
 * state[0] and the join point in state[1], returning null.
 */
package com.elvitor.easylife.activity.im;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ChatSimpleInvoker extends AroundClosure {
    public ChatSimpleInvoker(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        ChatActivity.checkIsFriendBody((ChatActivity)this.state[0], (JoinPoint)this.state[1]);
        return null;
    }
}
