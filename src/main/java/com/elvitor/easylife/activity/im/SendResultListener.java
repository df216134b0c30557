/*
 * Reacts to the server's reply using the adapter's chat activity for sending, status changes and
 * handler messages. An error-free reply with an accepted send starts a Timer that runs a
 * MessageStatusTask every 100 ms, and ReceiptTimerCallback stops it on the first result. A refused
 * send or an error reply marks the message failed and posts handler code 5 with the list position.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;

import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;

import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

/**
 * One-shot stanza listener for a text or red-envelope message; on a clean reply it sends the chat message and
 * starts polling for a receipt.
 */
class SendResultListener implements StanzaListener {
    final com.elvitor.easylife.activity.im.MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;
    final int position;

    SendResultListener(com.elvitor.easylife.activity.im.MessageAdapter messageAdapter, MyChatInfo myChatInfo, int position) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public void processPacket(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
        // Removed first, so later packets no longer reach this listener.
        MyIMManager.getInstance(messageAdapter.chatActivity).getConnection().removeAsyncStanzaListener(this);
        if (stanza.getError() == null) {
            if (messageAdapter.chatActivity.sendChatMessage(MyIMManager.getInstance(messageAdapter.chatActivity).toShortJson(myChatInfo), myChatInfo.getMessageId())) {
                Timer timerReceipt = new Timer();
                // The first run comes after 100 ms and then every 100 ms, unlike the image path's
                // single run at 5000 ms. The polling repeats until ReceiptTimerCallback cancels
                // it, and no intermediate status is set before it starts.
                timerReceipt.schedule(new com.elvitor.easylife.model.messaging.MessageStatusTask(messageAdapter.chatActivity, com.elvitor.easylife.database.ChatDataManager.getInstance(messageAdapter.chatActivity).buildChatTableName(
                        messageAdapter.chatActivity.chatUserInfo.isGroupChat(), messageAdapter.chatActivity.chatUserInfo.getUserId()), myChatInfo.getMessageId(), new ReceiptTimerCallback(this, timerReceipt)), 100, 100);
            } else {
                // A refused send stores status "0" and persists the record before notifying the
                // handler.
                myChatInfo.setSendingMsg(false);
                messageAdapter.chatActivity.setSendStatus("0", myChatInfo);
                com.elvitor.easylife.database.ChatDataManager.getInstance(messageAdapter.chatActivity).updateChatRecord(
                        com.elvitor.easylife.database.ChatDataManager.getInstance(messageAdapter.chatActivity).buildChatTableName(
                                messageAdapter.chatActivity.chatUserInfo.isGroupChat(), messageAdapter.chatActivity.chatUserInfo.getUserId()),
                        MyIMManager.getInstance(messageAdapter.chatActivity).toFullJson(myChatInfo), myChatInfo.getMessageId());

                Message msg = new Message();
                msg.what = 5;
                msg.obj = myChatInfo;
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                msg.setData(bundle);
                messageAdapter.chatActivity.handler.sendMessage(msg);
            }
        } else {
            // An error reply sets status "0" and notifies the handler but leaves the stored record
            // unchanged.
            myChatInfo.setSendingMsg(false);
            messageAdapter.chatActivity.setSendStatus("0", myChatInfo);

            Message msg = new Message();
            msg.what = 5;
            msg.obj = myChatInfo;
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            msg.setData(bundle);
            messageAdapter.chatActivity.handler.sendMessage(msg);
        }
    }
}
