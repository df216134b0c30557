/*
 * Long-press handler for a chat item. It records the item's chat info and position as the
 * activity's selection, then opens the operation popup with the copy and retransmit buttons and
 * both borders hidden. The popup is placed centred above the pressed view.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

import com.elvitor.easylife.model.MyChatInfo;

class MessageLongClickListener implements View.OnLongClickListener {
    final com.elvitor.easylife.activity.im.MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;
    final int position;

    MessageLongClickListener(com.elvitor.easylife.activity.im.MessageAdapter messageAdapter, MyChatInfo myChatInfo, int position) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        messageAdapter.chatActivity.selectedChatInfo = myChatInfo;
        messageAdapter.chatActivity.selectedPosition = position;
        // An open popup stays where it is; only the selection is updated.
        if (!messageAdapter.chatActivity.operationPopup.isShowing()) {
            messageAdapter.chatActivity.copyButton.setVisibility(android.view.View.GONE);
            messageAdapter.chatActivity.retransmitButton.setVisibility(android.view.View.GONE);
            messageAdapter.chatActivity.border1View.setVisibility(android.view.View.GONE);
            messageAdapter.chatActivity.border2View.setVisibility(android.view.View.GONE);
            // measure(0, 0) uses UNSPECIFIED specs, giving the popup's natural size with the
            // hidden buttons excluded.
            messageAdapter.chatActivity.operationView.measure(0, 0);
            int popupWidth = messageAdapter.chatActivity.operationView.getMeasuredWidth();
            int popupHeight = messageAdapter.chatActivity.operationView.getMeasuredHeight();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            messageAdapter.chatActivity.operationPopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - popupWidth / 2,
                    location[1] - popupHeight);
        }
        // Returning true consumes the long press.
        return true;
    }
}
