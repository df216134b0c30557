/*
 * Long-press handler for a message bubble. It makes the pressed message and its position the chat
 * activity's current selection. Unless the shared operation popup is already showing, it then
 * opens that popup above the bubble with copy, retransmit and both borders hidden.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

import com.elvitor.easylife.model.MyChatInfo;

class MessageBubbleLongClickListener implements View.OnLongClickListener {
    final MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;
    final int position;

    MessageBubbleLongClickListener(final MessageAdapter messageAdapter,
                                          final MyChatInfo myChatInfo, final int position) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        // The selection is written even when the popup is already open, so it can point at a
        // different item than the one the popup was opened for.
        this.messageAdapter.chatActivity.selectedChatInfo = this.myChatInfo;
        this.messageAdapter.chatActivity.selectedPosition = this.position;

        // 第一步，获取要显示PopupWindow的View的位置坐标
        if (!this.messageAdapter.chatActivity.operationPopup.isShowing()) {
            this.messageAdapter.chatActivity.copyButton.setVisibility(View.GONE);
            this.messageAdapter.chatActivity.retransmitButton.setVisibility(View.GONE);
            this.messageAdapter.chatActivity.border1View.setVisibility(View.GONE);
            this.messageAdapter.chatActivity.border2View.setVisibility(View.GONE);
            // The popup is measured after the buttons are hidden and with unspecified specs, so
            // the width and height used for placement are those of the reduced popup, even before
            // it has been laid out.
            this.messageAdapter.chatActivity.operationView.measure(0, 0);
            int popupWidth = this.messageAdapter.chatActivity.operationView.getMeasuredWidth();//获取弹出窗体的宽度
            int popupHeight = this.messageAdapter.chatActivity.operationView.getMeasuredHeight();//获取弹出窗体的高度
            int[] location = new int[2];
            view.getLocationOnScreen(location); //获取在整个屏幕内的绝对坐标，注意这个值是要从源View算起的
            this.messageAdapter.chatActivity.operationPopup.showAtLocation(view,
                    Gravity.NO_GRAVITY, (location[0] + view.getWidth() / 2) - popupWidth / 2, location[1] - popupHeight);
        }
        return true;
    }
}
