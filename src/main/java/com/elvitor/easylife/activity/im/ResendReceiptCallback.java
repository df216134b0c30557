/*
 * Receives the outcome of a delivery-status poll for a resent message and applies it. It reads the
 * message, its position and the chat activity through the ResendStanzaListener that created it,
 * and it holds the Timer that drives the poll. When the result is for this message, it clears the
 * sending flag and sets status "1" or "0". It then posts a handler message with what 4, or with
 * what 5 plus the position, and writes the message's full JSON to the chat table.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;

import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.messaging.MessageStatusTask;

import java.util.Timer;

class ResendReceiptCallback implements MessageStatusTask.OnFinishListener {
    final Timer timerReceipt;
    final ResendStanzaListener resendListener;

    ResendReceiptCallback(final ResendStanzaListener resendListener, final Timer timerReceipt) {
        this.resendListener = resendListener;
        this.timerReceipt = timerReceipt;
    }

    @Override
    public void onFinished(boolean isSendSucc, String messageId) {
        // The timer is cancelled before the id check, so a result for another message id still
        // ends this poll and returns without touching this message.
        timerReceipt.cancel();
        if (!messageId.equals(this.resendListener.myChatInfo.getMessageId())) {
            return;
        }
        this.resendListener.myChatInfo.setSendingMsg(false);
        if (isSendSucc) {
            this.resendListener.messageAdapter.chatActivity.setSendStatus("1", this.resendListener.myChatInfo);
            Message message = new Message();
            message.what = 4;
            message.obj = this.resendListener.myChatInfo;
            this.resendListener.messageAdapter.chatActivity.handler.sendMessage(message);
        } else {
            this.resendListener.messageAdapter.chatActivity.setSendStatus("0", this.resendListener.myChatInfo);
            Message message = new Message();
            message.what = 5;
            message.obj = this.resendListener.myChatInfo;
            Bundle bundle = new Bundle();
            bundle.putInt("position", this.resendListener.position);
            message.setData(bundle);
            this.resendListener.messageAdapter.chatActivity.handler.sendMessage(message);
        }
        // The database write runs on both outcomes, after the new status has been set.
        ChatDataManager.getInstance(this.resendListener.messageAdapter.chatActivity).updateChatRecord(
                ChatDataManager.getInstance(this.resendListener.messageAdapter.chatActivity).buildChatTableName(this.resendListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                        this.resendListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                MyIMManager.getInstance(this.resendListener.messageAdapter.chatActivity).toFullJson(this.resendListener.myChatInfo), this.resendListener.myChatInfo.getMessageId());
    }
}
