package com.elvitor.easylife.activity.im;

import android.content.Intent;
import android.view.View;

/**
 * Opens the detail screen using the activity's own chatUserInfo rather than a message's sender.
 */
class OpenSelfDetailClickListener implements View.OnClickListener {

    final ChatActivity.MessageAdapter messageAdapter;

    OpenSelfDetailClickListener(final ChatActivity.MessageAdapter messageAdapter) {
        this.messageAdapter = messageAdapter;
    }

    @Override
    public void onClick(View view) {
        this.messageAdapter.activity.chatEditView.hideInputPanel();
        Intent intent = new Intent(this.messageAdapter.activity, DetailInfoActivity.class);
        intent.putExtra("IM_User_Info", this.messageAdapter.activity.chatUserInfo);
        // Sends the same "ChatActivity_chat_left" tag as the peer path, so DetailInfoActivity
        // cannot tell the two apart by this extra.
        intent.putExtra("fromModule", "ChatActivity_chat_left");
        this.messageAdapter.activity.startActivity(intent);
    }
}
