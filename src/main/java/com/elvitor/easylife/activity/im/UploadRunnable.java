/*
 * Starts the file upload when run. It uploads the value of the message body to the IM upload URL
 * through AsyncHttpRequest, and the UploadResultHandler built around this runnable later replaces
 * that body with the returned URL.
 */
package com.elvitor.easylife.activity.im;

import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;

class UploadRunnable implements Runnable {

    final SendStanzaListener sendListener;

    UploadRunnable(final SendStanzaListener listener) {
        sendListener = listener;
    }

    @Override
    public void run() {
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(sendListener.messageAdapter.chatActivity);
        asyncHttpRequest.upload(ServerUrls.getInstance().imUploadUrl(), sendListener.myChatInfo.getMessage(), new UploadResultHandler(this));
    }
}
