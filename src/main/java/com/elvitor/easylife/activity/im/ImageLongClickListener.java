/*
 * Opens the chat activity's operation popup over a long-pressed image bubble, with copy,
 * retransmit and both border views hidden. The chat info and position come from the
 * ImageUploadStanzaListener reached through the upload callback. They are stored as the activity's
 * selection before the popup is measured and placed centred just above the pressed view.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

class ImageLongClickListener implements View.OnLongClickListener {
    final com.elvitor.easylife.activity.im.ImageUploadCallback imageUploadCallback;

    ImageLongClickListener(com.elvitor.easylife.activity.im.ImageUploadCallback imageUploadCallback) {
        this.imageUploadCallback = imageUploadCallback;
    }

    @Override
    public boolean onLongClick(View view) {
        imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.selectedChatInfo = imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.myChatInfo;
        imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.selectedPosition = imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.position;
        // An already open popup is left in place; only the selection changes.
        if (!imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.operationPopup.isShowing()) {
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.copyButton.setVisibility(android.view.View.GONE);
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.retransmitButton.setVisibility(android.view.View.GONE);
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.border1View.setVisibility(android.view.View.GONE);
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.border2View.setVisibility(android.view.View.GONE);
            // Measured after the hides so GONE views add no size; 0 is an UNSPECIFIED measure
            // spec, which gives the content's natural size.
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.operationView.measure(0, 0);
            int popupWidth = imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.operationView.getMeasuredWidth();
            int popupHeight = imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.operationView.getMeasuredHeight();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Example: view at x=100 and 200 wide, popup 120 wide, so x = 100 + 100 - 60 = 140;
            // with the view top at 500 and a popup 80 tall, y = 420.
            imageUploadCallback.imageUploadRunnable.imageUploadStanzaListener.messageAdapter.chatActivity.operationPopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - popupWidth / 2,
                    location[1] - popupHeight);
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
