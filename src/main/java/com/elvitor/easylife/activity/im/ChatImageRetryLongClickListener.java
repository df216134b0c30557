/*
 * Long-press handler attached after an image failed to load; it marks the pressed item as the
 * activity's selection and shows the shared operation popup centred above it, with the same layout
 * as for loaded images.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

/**
 * Handles long click retry listener for image chat item
 */
class ChatImageRetryLongClickListener implements View.OnLongClickListener {

    final ChatImageLoadCallback loadCallback;

    ChatImageRetryLongClickListener(ChatImageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public boolean onLongClick(View v) {
        // Show chat operation popup above the pressed item
        loadCallback.chatActivity.selectedChatInfo = loadCallback.myChatInfo;
        loadCallback.chatActivity.selectedPosition = loadCallback.position;
        // The selection is always updated; the popup is only shown if it is not already open, so
        // repeated presses do not reposition it.
        if (!loadCallback.chatActivity.operationPopup.isShowing()) {
            // Hiding copy, retransmit and both borders leaves only the remaining popup actions for
            // this item.
            loadCallback.chatActivity.copyButton.setVisibility(View.GONE);
            loadCallback.chatActivity.retransmitButton
                    .setVisibility(View.GONE);
            loadCallback.chatActivity.border1View.setVisibility(View.GONE);
            loadCallback.chatActivity.border2View.setVisibility(View.GONE);
            // Measuring with zero specs means unspecified, giving the content's natural size
            // needed for the position below.
            loadCallback.chatActivity.operationView.measure(0, 0);
            int popWidth = loadCallback.chatActivity.operationView
                    .getMeasuredWidth();
            int popHeight = loadCallback.chatActivity.operationView
                    .getMeasuredHeight();
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Horizontal position centres the popup over the view (left + width/2 - popWidth/2);
            // vertical position puts its bottom edge at the view's top.
            loadCallback.chatActivity.operationPopup.showAtLocation(v,
                    Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2
                            - popWidth / 2, location[1] - popHeight);
        }
        // True consumes the event so the retry click listener does not also fire.
        return true;
    }

}
