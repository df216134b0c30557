/*
 * Click handler that hides the chat input and opens DetailInfoActivity for the logged-in account,
 * which it describes with a ChatSession built from the static login model.
 */
package com.elvitor.easylife.activity.im;

import android.content.Intent;
import android.view.View;

class OpenDetailInfoListener implements View.OnClickListener {
    final com.elvitor.easylife.activity.im.MessageAdapter messageAdapter;

    OpenDetailInfoListener(com.elvitor.easylife.activity.im.MessageAdapter messageAdapter) {
        this.messageAdapter = messageAdapter;
    }

    @Override
    public void onClick(View view) {
        messageAdapter.chatActivity.chatEditView.hideChatInput();

        // Name, user ID and avatar URL all come from BaseActivity.loginModel rather than from any
        // message, so every click opens the current account.
        com.elvitor.easylife.model.ChatSession MyIMUserInfo = new com.elvitor.easylife.model.ChatSession();
        MyIMUserInfo.setName(com.elvitor.easylife.activity.login.BaseActivity.loginModel.accNick);
        MyIMUserInfo.setUserId(com.elvitor.easylife.activity.login.BaseActivity.loginModel.accountId);
        MyIMUserInfo.setAvatar(com.elvitor.easylife.model.ServerUrls.getInstance().ecmAvatarUrl(com.elvitor.easylife.activity.login.BaseActivity.loginModel.accountId));

        Intent intent = new Intent(messageAdapter.chatActivity, com.elvitor.easylife.activity.im.DetailInfoActivity.class);
        intent.putExtra("IM_User_Info", MyIMUserInfo);
        // The receiving activity gets the session under "IM_User_Info" and this fixed origin tag
        // under "fromModule".
        intent.putExtra("fromModule", "ChatActivity_chat_right");
        messageAdapter.chatActivity.startActivity(intent);
    }
}
