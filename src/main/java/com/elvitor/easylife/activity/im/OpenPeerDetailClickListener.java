/*
 * Opens the detail screen for the other party of a chat message. A tap hides the chat input and
 * builds a ChatSession from the message's nickname, its account id and an avatar URL derived from
 * that id. It then starts DetailInfoActivity with that session under the "IM_User_Info" extra.
 */
package com.elvitor.easylife.activity.im;

import android.content.Intent;
import android.view.View;

import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.ServerUrls;

class OpenPeerDetailClickListener implements View.OnClickListener {
    final MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;

    OpenPeerDetailClickListener(final MessageAdapter messageAdapter,
                                       final MyChatInfo chatInfo) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = chatInfo;
    }

    @Override
    public void onClick(View view) {
        this.messageAdapter.chatActivity.chatEditView.hideChatInput();
        ChatSession MyIMUserInfo = new ChatSession();
        MyIMUserInfo.setName(this.myChatInfo.getNickName());
        MyIMUserInfo.setUserId(this.myChatInfo.getAccId());
        MyIMUserInfo.setAvatar(ServerUrls.getInstance().ecmAvatarUrl(this.myChatInfo.getAccId()));
        Intent intent = new Intent(this.messageAdapter.chatActivity, DetailInfoActivity.class);
        // OpenSelfDetailClickListener uses the same extra key and the same fromModule value, so
        // only the session object passed differs between the two listeners.
        intent.putExtra("IM_User_Info", MyIMUserInfo);
        intent.putExtra("fromModule", "ChatActivity_chat_left");
        this.messageAdapter.chatActivity.startActivity(intent);
    }
}
