/*
 * Handles the HTTP response of a file upload started by UploadRunnable. If the response is a JSON
 * object with a non-empty uploadURLList, the message body is set from the first URL and the
 * message's short JSON is sent through the chat activity. A successful send sets status "2" and
 * starts a status poll answered by SendReceiptCallback. Every other outcome clears the
 * sending-file flag, swaps the progress bar for the fail icon and rebinds the item's click
 * handling. Those outcomes are a failed send, a missing or empty list, unparsable JSON, a null or
 * non-JSON response, and a connection or interrupt error.
 */
package com.elvitor.easylife.activity.im;

import android.view.View;

import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.messaging.MessageStatusTask;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.Timer;

import org.jivesoftware.smack.SmackException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UploadResultHandler implements AsyncHttpRequest.ResultCallback {

    final UploadRunnable uploadRunnable;

    UploadResultHandler(final UploadRunnable runnable) {
        uploadRunnable = runnable;
    }

    @Override
    public void callBack(String result) {
        // Only a response whose first character is '{' is parsed; null, empty or any other text
        // goes straight to the failure branch at the end.
        if (result != null && result.startsWith("{")) {
            try {
                JSONObject object = new JSONObject(result);
                // optJSONArray yields null when the key is missing or is not an array, so both
                // cases take the same failure path as an empty list.
                JSONArray array = object.optJSONArray("uploadURLList");
                if (array != null && array.length() > 0) {
                    // The first URL, minus its first 8 characters, becomes the message body before
                    // serialisation; for example, a 30-character entry leaves 22 characters.
                    uploadRunnable.sendListener.myChatInfo.setMessage(array.getString(0).substring(8));
                    // A false return is treated as a failed send, and thrown connection or
                    // interrupt errors land in the catch blocks below.
                    if (uploadRunnable.sendListener.messageAdapter.chatActivity.sendChatMessage(MyIMManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).
                            toShortJson(uploadRunnable.sendListener.myChatInfo), uploadRunnable.sendListener.myChatInfo.getMessageId())) {
                        // Status "2" is set right after a successful send call, before any receipt
                        // arrives; SendReceiptCallback may later replace it with "1" or "0".
                        uploadRunnable.sendListener.messageAdapter.chatActivity.setSendStatus("2", uploadRunnable.sendListener.myChatInfo);
                        // Each send gets its own timer, checking from 5 s on every 100 ms; the
                        // receipt callback cancels it once a result arrives.
                        Timer timerReceipt = new Timer();
                        timerReceipt.schedule(new MessageStatusTask(uploadRunnable.sendListener.messageAdapter.chatActivity,
                                ChatDataManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).buildChatTableName(uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                        uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.getUserId()), uploadRunnable.sendListener.myChatInfo.getMessageId(),
                                new SendReceiptCallback(this, timerReceipt)), 5000, 100);

                    } else {
                        // Unlike the empty-list and parse-error paths, a failed send also sets
                        // status "0" and rewrites the chat-table row.
                        uploadRunnable.sendListener.messageAdapter.chatActivity.setSendStatus("0", uploadRunnable.sendListener.myChatInfo);
                        uploadRunnable.sendListener.myChatInfo.setSendingFile(false);
                        // The progress bar and fail icon are views held by the message object
                        // itself and are changed here directly.
                        uploadRunnable.sendListener.myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                        uploadRunnable.sendListener.myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                        ChatDataManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).updateChatRecord(ChatDataManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).
                                buildChatTableName(uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                        uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                                MyIMManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).toFullJson(uploadRunnable.sendListener.myChatInfo),
                                uploadRunnable.sendListener.myChatInfo.getMessageId());
                        uploadRunnable.sendListener.messageAdapter.chatActivity.bindChatItemClick(uploadRunnable.sendListener.myChatInfo, uploadRunnable.sendListener.position);
                    }
                } else {
                    // With no usable URL list, the message is marked not sending and shows the
                    // fail icon, but its status and stored record are left unchanged.
                    uploadRunnable.sendListener.myChatInfo.setSendingFile(false);
                    uploadRunnable.sendListener.myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                    uploadRunnable.sendListener.myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                    uploadRunnable.sendListener.messageAdapter.chatActivity.bindChatItemClick(uploadRunnable.sendListener.myChatInfo, uploadRunnable.sendListener.position);
                }
            } catch (JSONException e) {
                // Unparsable JSON is handled like an empty list: the stack trace is printed and
                // nothing is stored.
                uploadRunnable.sendListener.myChatInfo.setSendingFile(false);
                uploadRunnable.sendListener.myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                uploadRunnable.sendListener.myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                uploadRunnable.sendListener.messageAdapter.chatActivity.bindChatItemClick(uploadRunnable.sendListener.myChatInfo, uploadRunnable.sendListener.position);
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                // A lost connection fails the message like a false send: status "0", the row
                // rewritten, then the same UI reset and click rebinding.
                uploadRunnable.sendListener.messageAdapter.chatActivity.setSendStatus("0", uploadRunnable.sendListener.myChatInfo);
                ChatDataManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).updateChatRecord(ChatDataManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity)
                        .buildChatTableName(uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                        MyIMManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).toFullJson(uploadRunnable.sendListener.myChatInfo), uploadRunnable.sendListener.myChatInfo.getMessageId());
                uploadRunnable.sendListener.myChatInfo.setSendingFile(false);
                uploadRunnable.sendListener.myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                uploadRunnable.sendListener.myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                uploadRunnable.sendListener.messageAdapter.chatActivity.bindChatItemClick(uploadRunnable.sendListener.myChatInfo, uploadRunnable.sendListener.position);
                e.printStackTrace();
            } catch (InterruptedException e) {
                // An interruption gets exactly the same handling as a lost connection.
                uploadRunnable.sendListener.messageAdapter.chatActivity.setSendStatus("0", uploadRunnable.sendListener.myChatInfo);
                ChatDataManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).updateChatRecord(ChatDataManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity)
                        .buildChatTableName(uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.isGroupChat(),
                                uploadRunnable.sendListener.messageAdapter.chatActivity.chatUserInfo.getUserId()),
                        MyIMManager.getInstance(uploadRunnable.sendListener.messageAdapter.chatActivity).toFullJson(uploadRunnable.sendListener.myChatInfo), uploadRunnable.sendListener.myChatInfo.getMessageId());
                uploadRunnable.sendListener.myChatInfo.setSendingFile(false);
                uploadRunnable.sendListener.myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
                uploadRunnable.sendListener.myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
                uploadRunnable.sendListener.messageAdapter.chatActivity.bindChatItemClick(uploadRunnable.sendListener.myChatInfo, uploadRunnable.sendListener.position);
                e.printStackTrace();
            }
        } else {
            // A null or non-JSON response gets the same UI reset as an empty list, with status and
            // record untouched.
            uploadRunnable.sendListener.myChatInfo.setSendingFile(false);
            uploadRunnable.sendListener.myChatInfo.getSendFailProgressbar().setVisibility(View.GONE);
            uploadRunnable.sendListener.myChatInfo.getSendFailImg().setVisibility(View.VISIBLE);
            uploadRunnable.sendListener.messageAdapter.chatActivity.bindChatItemClick(uploadRunnable.sendListener.myChatInfo, uploadRunnable.sendListener.position);
        }
        // This runs after every branch that completes, including the failures, so the bubble's
        // long press resolves to the item held by this handler's send listener.
        uploadRunnable.sendListener.relativeChatRecord.setOnLongClickListener(new ReceiptBubbleLongClickListener(this));
    }
}
