/*
 * Waits for the server's reply to a stanza sent ahead of a file message, then either starts the
 * file upload or fails the message. It holds the message, its position and its bubble layout for
 * the upload chain. UploadRunnable, UploadResultHandler and the receipt listener all read these
 * fields through it.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;
import android.widget.RelativeLayout;

import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

class SendStanzaListener implements StanzaListener {
    final MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;
    final int position;
    final RelativeLayout relativeChatRecord;

    SendStanzaListener(final MessageAdapter messageAdapter, final MyChatInfo myChatInfo, final int position,
                       final RelativeLayout relativeChatRecord) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
        this.position = position;
        this.relativeChatRecord = relativeChatRecord;
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
        // The listener is unregistered at once, so only the first stanza delivered to it is
        // handled.
        MyIMManager.getInstance(messageAdapter.chatActivity).getConnection().removeAsyncStanzaListener(this);
        if (packet.getError() == null) {
            // The upload is posted to the activity handler, so it begins on that handler's thread
            // rather than on the stanza listener's thread.
            this.messageAdapter.chatActivity.handler.post(new UploadRunnable(this));
        } else {
            this.myChatInfo.setSendingFile(false);
            this.messageAdapter.chatActivity.setSendStatus("0", this.myChatInfo);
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
