/*
 * Long-press handler that selects a chat item and opens the shared operation popup, centred above
 * the pressed view, with copy, retransmit and both borders hidden. It behaves the same as
 * MessageLongClickListener.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

import com.elvitor.easylife.model.MyChatInfo;

class TextMenuLongClickListener implements View.OnLongClickListener {
    final com.elvitor.easylife.activity.im.MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;
    final int position;

    TextMenuLongClickListener(com.elvitor.easylife.activity.im.MessageAdapter messageAdapter, MyChatInfo myChatInfo,
                              int position) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        messageAdapter.chatActivity.selectedChatInfo = myChatInfo;
        messageAdapter.chatActivity.selectedPosition = position;
        // When the popup is already showing, only the selection changes.
        if (!messageAdapter.chatActivity.operationPopup.isShowing()) {
            // Hidden explicitly because ShowMenuLongClickListener makes these views visible in the
            // same shared popup.
            messageAdapter.chatActivity.copyButton.setVisibility(View.GONE);
            messageAdapter.chatActivity.retransmitButton.setVisibility(View.GONE);
            messageAdapter.chatActivity.border1View.setVisibility(View.GONE);
            messageAdapter.chatActivity.border2View.setVisibility(View.GONE);
            messageAdapter.chatActivity.operationView.measure(0, 0);
            int popupWidth = messageAdapter.chatActivity.operationView.getMeasuredWidth();
            int popupHeight = messageAdapter.chatActivity.operationView.getMeasuredHeight();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // y is the view's top minus the popup height, so a top at 600 and a popup 90 tall give
            // 510, and the popup ends at the view's top edge.
            messageAdapter.chatActivity.operationPopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - popupWidth / 2,
                    location[1] - popupHeight);
        }
        // Returning true marks the long press as consumed.
        return true;
    }
}
