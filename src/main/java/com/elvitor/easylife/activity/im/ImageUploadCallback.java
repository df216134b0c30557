/*
 * Handles the HTTP response of an image upload and then sends the chat message that refers to the
 * uploaded file. A JSON object reply with a non-empty "uploadURLList" array yields a server path.
 * The local file is copied into the image cache under a key derived from that path, the path
 * becomes the message text, and the message's short JSON goes out through the chat activity. An
 * accepted send schedules a one-shot MessageStatusTask with ImageReceiptCallback, and every other
 * outcome switches the bubble to its failure look and rebinds its click handler. Whenever callBack
 * returns normally, the bubble ends with an ImageLongClickListener.
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.util.AppUtil;

import java.io.File;
import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImageUploadCallback implements com.elvitor.easylife.util.AsyncHttpRequest.ResultCallback {
    /**
     * Link back to the ImageUploadStanzaListener that holds the file path, views, chat info and
     * position; ImageLongClickListener and ImageReceiptCallback reach that state through this
     * field.
     */
    final com.elvitor.easylife.activity.im.ImageUploadRunnable imageUploadRunnable;

    ImageUploadCallback(com.elvitor.easylife.activity.im.ImageUploadRunnable imageUploadRunnable) {
        this.imageUploadRunnable = imageUploadRunnable;
    }

    @Override
    public void callBack(String result) {
        // Hidden first, before the result is examined, so the loading view disappears on success
        // and failure alike.
        imageUploadRunnable.imageUploadStanzaListener.loadingView.setVisibility(android.view.View.GONE);
        // Only a non-null reply starting with "{" is parsed. A null or empty reply, or any other
        // text, goes to the final else branch, which shows the failure UI but neither sets a send
        // status nor updates the stored record.
        if (result != null && result.startsWith("{")) {
            try {
                JSONObject data = new JSONObject(result);
                // optJSONArray gives null when the key is missing or is not an array; that case,
                // like an empty array, leads to the failure UI.
                JSONArray urlArray = data.optJSONArray("uploadURLList");
                if (urlArray != null && urlArray.length() > 0) {
                    // Only the first URL is used, with its first eight characters dropped. A URL
                    // shorter than eight characters makes substring throw
                    // StringIndexOutOfBoundsException, which none of the catch blocks below
                    // handle.
                    String serverImgUrl = urlArray.getString(0).substring(8);
                    // The cache key is "JID_" plus the text after the last '-'. With no '-',
                    // lastIndexOf returns -1, so the +1 gives 0 and the whole path is used; for
                    // "img/ab-42.png" the key is "JID_42.png".
                    if (!com.elvitor.easylife.model.ImageCache.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).exists("JID_" + serverImgUrl.substring(serverImgUrl.lastIndexOf("-") + 1))) {
                        File cacheFile = com.elvitor.easylife.model.ImageCache.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).getFile("JID_" + serverImgUrl.substring(serverImgUrl.lastIndexOf("-") + 1));
                        // The local original is copied only when the key is absent, so an existing
                        // cache entry is never overwritten.
                        AppUtil.copyFile(new File(imageUploadRunnable.imageUploadStanzaListener.filePath), cacheFile);
                    }
                    // The message text is set to the same trimmed server path before toShortJson
                    // serializes the chat info on the next line.
                    imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setMessage(urlArray.getString(0).substring(8));
                    // The boolean from sendChatMessage decides between starting the receipt check
                    // and the refused-send path.
                    if (imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.sendChatMessage(MyIMManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).toShortJson(imageUploadRunnable.imageUploadStanzaListener.myChatInfo), imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getMessageId())) {
                        // Status "2" is set after the hand-off and before any receipt result;
                        // ImageReceiptCallback later replaces it with "1" or "0".
                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.setSendStatus("2", imageUploadRunnable.imageUploadStanzaListener.myChatInfo);

                        // A fresh Timer is made per message and handed to ImageReceiptCallback,
                        // which cancels it when a result arrives.
                        Timer timerReceipt = new Timer();
                        // No period is given, so the task runs once, 5000 ms after scheduling,
                        // checking this message ID in the current chat's table.
                        timerReceipt.schedule(new com.elvitor.easylife.model.messaging.MessageStatusTask(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity, com.elvitor.easylife.database.ChatDataManager.
                                getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity)
                                .buildChatTableName(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.getUserId()), imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getMessageId(), new ImageReceiptCallback(this, timerReceipt)),
                                5000);
                    } else {
                        // Unlike the JSON-error and non-JSON failure paths, a refused send also
                        // stores status "0" and persists the record before the bubble is rebound.
                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.setSendStatus("0", imageUploadRunnable.imageUploadStanzaListener.myChatInfo);

                        imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setSendingFile(false);
                        imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailProgressbar().setVisibility(android.view.View.GONE);
                        imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailImg().setVisibility(android.view.View.VISIBLE);

                        com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity)
                                .updateChatRecord(com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).buildChatTableName(
                                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                                        MyIMManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).toFullJson(imageUploadRunnable.imageUploadStanzaListener.myChatInfo),
                                        imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getMessageId());

                        // bindChatItemClick comes last on every failure path, after the chat
                        // info's flag and views have been updated.
                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.bindChatItemClick(imageUploadRunnable.imageUploadStanzaListener.myChatInfo,
                                imageUploadRunnable.imageUploadStanzaListener.position);
                    }
                } else {
                    // Missing or empty URL list: only the in-memory flag and the bubble's views
                    // change. No status is set and nothing is written to the database.
                    imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setSendingFile(false);
                    imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailProgressbar().setVisibility(android.view.View.GONE);
                    imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailImg().setVisibility(android.view.View.VISIBLE);
                    imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.bindChatItemClick(imageUploadRunnable.imageUploadStanzaListener.myChatInfo,
                            imageUploadRunnable.imageUploadStanzaListener.position);
                }
            } catch (JSONException e) {
                // Malformed JSON is handled like a missing URL list, with the stack trace printed.
                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setSendingFile(false);
                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailProgressbar().setVisibility(android.view.View.GONE);
                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailImg().setVisibility(android.view.View.VISIBLE);
                imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.bindChatItemClick(imageUploadRunnable.imageUploadStanzaListener.myChatInfo,
                        imageUploadRunnable.imageUploadStanzaListener.position);
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                // Reached when a call in the try block throws NotConnectedException. Like a
                // refused send, status "0" is stored and the record persisted before the failure
                // UI is shown.
                imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.setSendStatus("0", imageUploadRunnable.imageUploadStanzaListener.myChatInfo);
                com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).updateChatRecord(
                        com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).
                                buildChatTableName(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                        MyIMManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).toFullJson(imageUploadRunnable.imageUploadStanzaListener.myChatInfo),
                        imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getMessageId());

                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setSendingFile(false);
                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailProgressbar().setVisibility(android.view.View.GONE);
                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailImg().setVisibility(android.view.View.VISIBLE);
                imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.bindChatItemClick(imageUploadRunnable.imageUploadStanzaListener.myChatInfo,
                        imageUploadRunnable.imageUploadStanzaListener.position);
                e.printStackTrace();
            } catch (InterruptedException e) {
                // An interruption is handled exactly like NotConnectedException.
                imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.setSendStatus("0", imageUploadRunnable.imageUploadStanzaListener.myChatInfo);
                com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).updateChatRecord(
                        com.elvitor.easylife.database.ChatDataManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).
                                buildChatTableName(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                        imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                        MyIMManager.getInstance(imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity).toFullJson(imageUploadRunnable.imageUploadStanzaListener.myChatInfo),
                        imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getMessageId());

                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setSendingFile(false);
                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailProgressbar().setVisibility(android.view.View.GONE);
                imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailImg().setVisibility(android.view.View.VISIBLE);
                imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.bindChatItemClick(imageUploadRunnable.imageUploadStanzaListener.myChatInfo,
                        imageUploadRunnable.imageUploadStanzaListener.position);
                e.printStackTrace();
            }
        } else {
            // Null or non-JSON reply: failure UI only.
            imageUploadRunnable.imageUploadStanzaListener.myChatInfo.setSendingFile(false);
            imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailProgressbar().setVisibility(android.view.View.GONE);
            imageUploadRunnable.imageUploadStanzaListener.myChatInfo.getSendFailImg().setVisibility(android.view.View.VISIBLE);
            imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.bindChatItemClick(imageUploadRunnable.imageUploadStanzaListener.myChatInfo,
                    imageUploadRunnable.imageUploadStanzaListener.position);
        }
        // Runs after every branch above, so the image bubble gets its long-press menu whether or
        // not the upload and send succeeded; the new listener replaces any earlier one on the
        // bubble.
        imageUploadRunnable.imageUploadStanzaListener.bubbleLayout.setOnLongClickListener(new com.elvitor.easylife.activity.im.ImageLongClickListener(this));
    }
}
