package com.elvitor.easylife.activity.im;

import j.b.b.JoinPoint;
import j.b.c.b.AroundClosure;
import j.b.c.b.Conversions;

public class GetMemberInfoWork extends AroundClosure {
    public GetMemberInfoWork(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // state holds activity, String, a value converted by Conversions.l, and JoinPoint, in that
        // order.
        AllGroupUserActivity.sendMemberInfoRequest((AllGroupUserActivity)this.state[0], (String)this.state[1], Conversions.l(this.state[2]), (JoinPoint)this.state[3]);
        return null;
    }
}
