/*
 * AspectJ around-closure whose run calls getUserInfo on the AddFriendActivity in state[0] with the
 * String held in state[1].
 */
package com.elvitor.easylife.activity.im;

import org.aspectj.runtime.internal.AroundClosure;

public class GetUserInfoCall extends AroundClosure {
    public GetUserInfoCall(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        ((AddFriendActivity)this.state[0]).getUserInfo((String)this.state[1]);
        return null;
    }
}
