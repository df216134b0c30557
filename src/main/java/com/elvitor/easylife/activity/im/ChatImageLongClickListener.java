/*
 * Long-press handler for an image message that loaded: it records the pressed item as the
 * activity's selection and shows the activity's shared operation popup centred above the pressed
 * view.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

/**
 * Handles long click listener for image chat item
 */
class ChatImageLongClickListener implements View.OnLongClickListener {

    final ChatImageLoadCallback loadCallback;

    ChatImageLongClickListener(ChatImageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public boolean onLongClick(View v) {
        // Show chat operation popup above the pressed item
        loadCallback.chatActivity.selectedChatInfo = loadCallback.myChatInfo;
        loadCallback.chatActivity.selectedPosition = loadCallback.position;
        // The selection above is updated on every long press, but the popup is only positioned and
        // shown when it is not already visible.
        if (!loadCallback.chatActivity.operationPopup.isShowing()) {
            // Copy and retransmit are hidden together with their border views, so the popup offers
            // neither action for image items.
            loadCallback.chatActivity.copyButton.setVisibility(View.GONE);
            loadCallback.chatActivity.retransmitButton
                    .setVisibility(View.GONE);
            loadCallback.chatActivity.border1View.setVisibility(View.GONE);
            loadCallback.chatActivity.border2View.setVisibility(View.GONE);
            // measure(0, 0) passes unspecified specs, so the popup content reports its natural
            // size; the width and height are needed before it is laid out on screen.
            loadCallback.chatActivity.operationView.measure(0, 0);
            int popWidth = loadCallback.chatActivity.operationView
                    .getMeasuredWidth();
            int popHeight = loadCallback.chatActivity.operationView
                    .getMeasuredHeight();
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Example: view at x=100 with width 200 and popup width 80 gives x = 100 + 100 - 40 =
            // 160; y is the view's top minus the popup height, so the popup sits just above the
            // item.
            loadCallback.chatActivity.operationPopup.showAtLocation(v,
                    Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2
                            - popWidth / 2, location[1] - popHeight);
        }
        // Returning true consumes the press so no click is delivered afterwards.
        return true;
    }

}
