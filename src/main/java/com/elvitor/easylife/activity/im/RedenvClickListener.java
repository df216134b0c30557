/*
 * Forwards a tap to the chat activity's checkRedenvState with the message this listener was built
 * for; all the handling lives in that activity method.
 */
package com.elvitor.easylife.activity.im;

import android.view.View;

import com.elvitor.easylife.model.MyChatInfo;

class RedenvClickListener implements View.OnClickListener {
    final MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;

    RedenvClickListener(final MessageAdapter messageAdapter, final MyChatInfo myChatInfo) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
    }

    @Override
    public void onClick(View view) {
        this.messageAdapter.chatActivity.checkRedenvState(this.myChatInfo);
    }
}
