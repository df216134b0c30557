/*
 * AspectJ around-closure whose run passes state[0], state[1] and state[2] to
 * ChatActivity.checkRedenvStateBody as activity, message and join point, then returns null.
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.model.MyChatInfo;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ChatMessageInvoker extends AroundClosure {
    public ChatMessageInvoker(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        ChatActivity.checkRedenvStateBody((ChatActivity)this.state[0], (MyChatInfo)this.state[1], (JoinPoint)this.state[2]);
        return null;
    }
}
