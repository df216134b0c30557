/*
 * A one-shot Smack listener that waits for the server's reply to a stanza sent before an image
 * upload. An error-free reply posts an ImageUploadRunnable to the activity handler to start the
 * upload. An error instead marks the message failed and tells the handler, including the list
 * position. The fields hold the state that ImageUploadRunnable, ImageUploadCallback and
 * ImageLongClickListener read through this object.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.model.MyIMManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

class ImageUploadStanzaListener implements StanzaListener {
    final com.elvitor.easylife.activity.im.MessageAdapter messageAdapter;
    final String filePath;
    final View loadingView;
    final MyChatInfo myChatInfo;
    final int position;
    final RelativeLayout bubbleLayout;

    ImageUploadStanzaListener(com.elvitor.easylife.activity.im.MessageAdapter messageAdapter, String filePath, View loadingView,
                              MyChatInfo myChatInfo, int position, RelativeLayout bubbleLayout) {
        this.messageAdapter = messageAdapter;
        this.filePath = filePath;
        this.loadingView = loadingView;
        this.myChatInfo = myChatInfo;
        this.position = position;
        this.bubbleLayout = bubbleLayout;
    }

    @Override
    public void processPacket(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
        // Removed before anything else, so no later packet reaches this listener.
        MyIMManager.getInstance(messageAdapter.chatActivity).getConnection().removeAsyncStanzaListener(this);
        if (stanza.getError() == null) {
            // The upload is posted rather than run here, so it starts on the handler's looper
            // thread instead of the connection's listener thread.
            messageAdapter.chatActivity.handler.post(new ImageUploadRunnable(this));
        } else {
            myChatInfo.setSendingFile(false);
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
