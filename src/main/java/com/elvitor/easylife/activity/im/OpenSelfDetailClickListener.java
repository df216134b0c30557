/*
 * Hides the chat input, then opens DetailInfoActivity for the chat activity's own chatUserInfo
 * session, using the same extras as the peer-detail listener.
 */
package com.elvitor.easylife.activity.im;

import android.content.Intent;
import android.view.View;

class OpenSelfDetailClickListener implements View.OnClickListener {

    final MessageAdapter messageAdapter;

    OpenSelfDetailClickListener(final MessageAdapter messageAdapter) {
        this.messageAdapter = messageAdapter;
    }

    @Override
    public void onClick(View view) {
        this.messageAdapter.chatActivity.chatEditView.hideChatInput();
        Intent intent = new Intent(this.messageAdapter.chatActivity, DetailInfoActivity.class);
        intent.putExtra("IM_User_Info", this.messageAdapter.chatActivity.chatUserInfo);
        intent.putExtra("fromModule", "ChatActivity_chat_left");
        this.messageAdapter.chatActivity.startActivity(intent);
    }
}
