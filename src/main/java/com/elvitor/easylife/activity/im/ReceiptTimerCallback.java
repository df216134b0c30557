/*
 * Receives the receipt-check result for a message sent through SendResultListener. It cancels the
 * repeating timer, ignores other message IDs and clears the sending flag. It then sets status "1"
 * or "0" and sends handler code 4, or code 5 with the position bundled. In both cases it stores
 * the updated full JSON record.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;

import com.elvitor.easylife.model.MyIMManager;

import java.util.Timer;

class ReceiptTimerCallback implements com.elvitor.easylife.model.messaging.MessageStatusTask.OnFinishListener {
    final com.elvitor.easylife.activity.im.SendResultListener sendResultListener;
    /**
     * The repeating Timer from SendResultListener; it keeps running the task every 100 ms until it
     * is cancelled here.
     */
    final Timer timerReceipt;

    ReceiptTimerCallback(com.elvitor.easylife.activity.im.SendResultListener sendResultListener, Timer timer) {
        this.sendResultListener = sendResultListener;
        timerReceipt = timer;
    }

    @Override
    public void onFinished(boolean sendSuccess, String messageId) {
        // Cancelled before the ID check, so the first result for any ID ends the polling.
        timerReceipt.cancel();
        if (!messageId.equals(sendResultListener.myChatInfo.getMessageId())) {
            return;
        }
        // This path clears the sending-message flag, whereas ImageReceiptCallback clears the
        // sending-file flag.
        sendResultListener.myChatInfo.setSendingMsg(false);
        if (sendSuccess) {
            sendResultListener.messageAdapter.chatActivity.setSendStatus("1", sendResultListener.myChatInfo);

            Message msg = new Message();
            msg.what = 4;
            msg.obj = sendResultListener.myChatInfo;
            sendResultListener.messageAdapter.chatActivity.handler.sendMessage(msg);
        } else {
            sendResultListener.messageAdapter.chatActivity.setSendStatus("0", sendResultListener.myChatInfo);

            Message msg = new Message();
            msg.what = 5;
            msg.obj = sendResultListener.myChatInfo;
            Bundle bundle = new Bundle();
            bundle.putInt("position", sendResultListener.position);
            msg.setData(bundle);
            sendResultListener.messageAdapter.chatActivity.handler.sendMessage(msg);
        }
        // Written after the handler message, with the status just set, into the current chat's
        // table keyed by message ID.
        com.elvitor.easylife.database.ChatDataManager.getInstance(sendResultListener.messageAdapter.chatActivity).updateChatRecord(
                com.elvitor.easylife.database.ChatDataManager.getInstance(sendResultListener.messageAdapter.chatActivity).buildChatTableName(
                        sendResultListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(), sendResultListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                MyIMManager.getInstance(sendResultListener.messageAdapter.chatActivity).toFullJson(sendResultListener.myChatInfo),
                sendResultListener.myChatInfo.getMessageId());
    }
}
