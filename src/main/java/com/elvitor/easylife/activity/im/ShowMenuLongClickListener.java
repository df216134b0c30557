/*
 * Long-press handler for a text bubble. It stores the bubble's current text as the activity's
 * copied text and selects the item. It then opens the operation popup with the copy and retransmit
 * buttons and both borders visible, centred just above the pressed view.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elvitor.easylife.model.MyChatInfo;

class ShowMenuLongClickListener implements View.OnLongClickListener {
    final com.elvitor.easylife.activity.im.MessageAdapter messageAdapter;
    final TextView chatTextView;
    final MyChatInfo myChatInfo;
    final int position;

    ShowMenuLongClickListener(com.elvitor.easylife.activity.im.MessageAdapter messageAdapter, TextView chatTextView, MyChatInfo myChatInfo,
                              int position) {
        this.messageAdapter = messageAdapter;
        this.chatTextView = chatTextView;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        // Captured on every long press, even when the popup is already open, so copiedText holds
        // the text of the last pressed bubble at the moment of the press.
        messageAdapter.chatActivity.copiedText = chatTextView.getText().toString();
        messageAdapter.chatActivity.selectedChatInfo = myChatInfo;
        messageAdapter.chatActivity.selectedPosition = position;
        if (!messageAdapter.chatActivity.operationPopup.isShowing()) {
            // Set to VISIBLE explicitly because the other long-press listeners share this popup
            // and leave these views GONE.
            messageAdapter.chatActivity.copyButton.setVisibility(View.VISIBLE);
            messageAdapter.chatActivity.retransmitButton.setVisibility(View.VISIBLE);
            messageAdapter.chatActivity.border1View.setVisibility(View.VISIBLE);
            messageAdapter.chatActivity.border2View.setVisibility(View.VISIBLE);
            messageAdapter.chatActivity.operationView.measure(0, 0);
            int popupWidth = messageAdapter.chatActivity.operationView.getMeasuredWidth();
            int popupHeight = messageAdapter.chatActivity.operationView.getMeasuredHeight();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Example: a view at x=40 and 300 wide with a 200-wide popup gives x = 40 + 150 - 100
            // = 90.
            messageAdapter.chatActivity.operationPopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - popupWidth / 2,
                    location[1] - popupHeight);
        }
        return true;
    }
}
