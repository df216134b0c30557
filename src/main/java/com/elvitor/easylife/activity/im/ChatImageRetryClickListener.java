/*
 * Tapping an image message whose load failed requests its display again by passing the load
 * callback's views, message and position back to the activity's displayChatImage.
 */
package com.elvitor.easylife.activity.im;

import android.view.View;

/**
 * Handles image chat retry click
 */
class ChatImageRetryClickListener implements View.OnClickListener {

    final ChatImageLoadCallback loadCallback;

    ChatImageRetryClickListener(ChatImageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        loadCallback.chatActivity.displayChatImage(loadCallback.imgChatImage,
                loadCallback.imgChatCover, loadCallback.relativeChatImage,
                loadCallback.myChatInfo, loadCallback.position);
    }

}
