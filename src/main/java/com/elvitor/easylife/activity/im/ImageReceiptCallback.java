/*
 * Handles the result of the receipt check scheduled after an uploaded image's chat message is
 * sent. It stops the timer that ran the check and ignores results for other message IDs. It then
 * clears the sending flag, sets the status, notifies the activity's handler and writes the updated
 * message back to the chat table. Success and failure differ only in the status value and the
 * handler message, and both end with the same record update.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.os.Message;

import com.elvitor.easylife.model.MyIMManager;

import java.util.Timer;

class ImageReceiptCallback implements com.elvitor.easylife.model.messaging.MessageStatusTask.OnFinishListener {
    final com.elvitor.easylife.activity.im.ImageUploadCallback imageUploadCallback;
    /**
     * The Timer that scheduled the MessageStatusTask; it is cancelled here once any result
     * arrives.
     */
    final Timer timerReceipt;

    ImageReceiptCallback(com.elvitor.easylife.activity.im.ImageUploadCallback imageUploadCallback, Timer timer) {
        this.imageUploadCallback = imageUploadCallback;
        timerReceipt = timer;
    }

    @Override
    public void onFinished(boolean sendSuccess, String messageId) {
        // Cancelling comes before the ID check, so even a result for another message stops the
        // timer and no further check runs for this one.
        timerReceipt.cancel();
        if (!messageId.equals(imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getMessageId())) {
            return;
        }
        // Cleared before either branch, so both outcomes take the message out of the sending-file
        // state.
        imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setSendingFile(false);
        if (sendSuccess) {
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.setSendStatus("1", imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo);

            // Handler code 4 carries only the chat info.
            Message msg = new Message();
            msg.what = 4;
            msg.obj = imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo;
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.handler.sendMessage(msg);
        } else {
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.setSendStatus("0",
                    imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo);

            // Code 5 also carries the list position, taken from the stanza listener, in a bundle
            // under the key "position".
            Message msg = new Message();
            msg.what = 5;
            msg.obj = imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo;
            Bundle bundle = new Bundle();
            bundle.putInt("position", imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.position);
            msg.setData(bundle);
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.handler.sendMessage(msg);
        }
        // Persists the full JSON of the chat info, which now holds the status just set. It goes
        // into the table named from the current chat's group flag and user ID, keyed by message
        // ID.
        com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).updateChatRecord(
                com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).buildChatTableName(
                        imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                        imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                MyIMManager.getInstance(imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).toFullJson(
                        imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo),
                imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getMessageId());

    }
}
