/*
 * AspectJ around-closure whose run calls delContact on the FriendContactsActivity in state[0],
 * passing it the ChatSession in state[1], and returns null.
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.model.ChatSession;
import org.aspectj.runtime.internal.AroundClosure;

public class ContactDeleteAdvice extends AroundClosure {
    public ContactDeleteAdvice(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        ((FriendContactsActivity)this.state[0]).delContact((ChatSession)this.state[1]);
        return null;
    }
}
