/*
 * Applies the delivery-status result for a file message that was sent after its upload.
 * UploadResultHandler creates it with the Timer it must stop, and it reaches the message, position
 * and chat activity through handler → upload runnable → send listener. When the result is for that
 * message, it clears the sending-file flag. It then sets status "1" and posts a what-4 message, or
 * sets status "0" and posts a what-5 message carrying the position. Finally it stores the full
 * JSON in the chat table.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;

import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.messaging.MessageStatusTask;

import java.util.Timer;

class SendReceiptCallback implements MessageStatusTask.OnFinishListener {
    final Timer timerReceipt;
    final UploadResultHandler resultHandler;

    SendReceiptCallback(final UploadResultHandler resultHandler, final Timer timerReceipt) {
        this.resultHandler = resultHandler;
        this.timerReceipt = timerReceipt;
    }

    @Override
    public void onFinished(boolean isSendSucc, String messageId) {
        // The timer is cancelled ahead of the id check, so a result for any other id also stops
        // the polling and returns without updating this message.
        timerReceipt.cancel();
        if (!messageId.equals(this.resultHandler.uploadRunnable.sendListener.myChatInfo.getMessageId())) {
            return;
        }
        // The flag is cleared before either branch, so the message no longer counts as sending
        // whatever the outcome.
        this.resultHandler.uploadRunnable.sendListener.myChatInfo.setSendingFile(false);
        if (isSendSucc) {
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.setSendStatus("1", this.resultHandler.uploadRunnable.sendListener.myChatInfo);
            Message message = new Message();
            message.what = 4;
            message.obj = this.resultHandler.uploadRunnable.sendListener.myChatInfo;
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.handler.sendMessage(message);

        } else {
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.setSendStatus("0", this.resultHandler.uploadRunnable.sendListener.myChatInfo);
            Message message = new Message();
            message.what = 5;
            message.obj = this.resultHandler.uploadRunnable.sendListener.myChatInfo;
            Bundle bundle = new Bundle();
            bundle.putInt("position", this.resultHandler.uploadRunnable.sendListener.position);
            message.setData(bundle);
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.handler.sendMessage(message);

        }
        // The chat-table row is rewritten on both paths, only after the status change.
        ChatDataManager.getInstance(this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity).updateChatRecord(ChatDataManager.getInstance(this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity).buildChatTableName(this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(), this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.getUserId()), MyIMManager.getInstance(this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity).toFullJson(this.resultHandler.uploadRunnable.sendListener.myChatInfo), this.resultHandler.uploadRunnable.sendListener.myChatInfo.getMessageId());
    }
}
