/*
 * AspectJ around-closure whose run forwards its stored state to ChatActivity.resendTextMsgBody:
 * the activity in state[0], the message in state[1], an int unboxed from state[2] by
 * Conversions.intValue, and the join point in state[3].
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.model.MyChatInfo;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ChatMessageListInvoker extends AroundClosure {
    public ChatMessageListInvoker(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        ChatActivity.resendTextMsgBody((ChatActivity)this.state[0], (MyChatInfo)this.state[1], Conversions.intValue(this.state[2]), (JoinPoint)this.state[3]);
        return null;
    }
}
