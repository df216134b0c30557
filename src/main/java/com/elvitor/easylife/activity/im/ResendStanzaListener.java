/*
 * Continues a resend once the server answers the stanza this listener waits for. It unregisters
 * itself, and on a reply with no error it sends the message's short JSON through the chat
 * activity. It then starts a Timer-driven MessageStatusTask whose result goes to
 * ResendReceiptCallback. If the send call returns false, or the reply carries an error, it fails
 * the message at once: it clears the sending flag, sets status "0", stores the full JSON in the
 * chat table and posts what 5 with the position to the activity handler.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;

import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.messaging.MessageStatusTask;

import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

class ResendStanzaListener implements StanzaListener {
    final MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;
    final int position;

    ResendStanzaListener(final MessageAdapter messageAdapter, final MyChatInfo myChatInfo, final int position) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
        // The listener is removed first, so a later stanza cannot start a second send for the same
        // message, whichever branch follows.
        MyIMManager.getInstance(this.messageAdapter.chatActivity).getConnection().removeAsyncStanzaListener(this);
        if (packet.getError() == null) {
            if (this.messageAdapter.chatActivity.sendChatMessage(MyIMManager.getInstance(this.messageAdapter.chatActivity).toShortJson(this.myChatInfo),
                    this.myChatInfo.getMessageId())) {
                // Each resend gets a fresh Timer. Its first check runs 5000 ms after scheduling
                // and repeats every 100 ms until ResendReceiptCallback cancels it on the first
                // result.
                Timer timerReceipt = new Timer();
                timerReceipt.schedule(new MessageStatusTask(this.messageAdapter.chatActivity,
                        ChatDataManager.getInstance(this.messageAdapter.chatActivity).buildChatTableName(this.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                this.messageAdapter.chatActivity.chatUserInfo.getUserId()), this.myChatInfo.getMessageId(),
                        new ResendReceiptCallback(this, timerReceipt)), 5000, 100);
            } else {
                // When the send returns false, no receipt poll is started and the message is
                // failed with the same steps as an error reply.
                this.myChatInfo.setSendingMsg(false);
                this.messageAdapter.chatActivity.setSendStatus("0", this.myChatInfo);
                ChatDataManager.getInstance(this.messageAdapter.chatActivity).updateChatRecord(
                        ChatDataManager.getInstance(this.messageAdapter.chatActivity).buildChatTableName(this.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                this.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                        MyIMManager.getInstance(this.messageAdapter.chatActivity).toFullJson(this.myChatInfo), this.myChatInfo.getMessageId());
                // The position captured at construction goes in the bundle under "position", and
                // the message object goes in obj.
                Message message = new Message();
                message.what = 5;
                message.obj = this.myChatInfo;
                Bundle bundle = new Bundle();
                bundle.putInt("position", this.position);
                message.setData(bundle);
                this.messageAdapter.chatActivity.handler.sendMessage(message);
            }
        } else {
            // An error reply fails the message and writes it to the chat table.
            this.myChatInfo.setSendingMsg(false);
            this.messageAdapter.chatActivity.setSendStatus("0", this.myChatInfo);
            ChatDataManager.getInstance(this.messageAdapter.chatActivity).updateChatRecord(
                    ChatDataManager.getInstance(this.messageAdapter.chatActivity).buildChatTableName(this.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                            this.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                    MyIMManager.getInstance(this.messageAdapter.chatActivity).toFullJson(this.myChatInfo), this.myChatInfo.getMessageId());
            Message message = new Message();
            message.what = 5;
            message.obj = this.myChatInfo;
            Bundle bundle = new Bundle();
            bundle.putInt("position", this.position);
            message.setData(bundle);
            this.messageAdapter.chatActivity.handler.sendMessage(message);
        }
    }
}
