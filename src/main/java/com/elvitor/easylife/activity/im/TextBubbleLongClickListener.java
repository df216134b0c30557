package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

import com.elvitor.easylife.model.MyChatInfo;

/**
 * Long-press handler for a text bubble; this version also hides copy and retransmit.
 */
class TextBubbleLongClickListener implements View.OnLongClickListener {

    final ChatActivity.MessageAdapter messageAdapter;
    final MyChatInfo myChatInfo;
    final int position;

    TextBubbleLongClickListener(final ChatActivity.MessageAdapter messageAdapter, final MyChatInfo myChatInfo, final int position) {
        this.messageAdapter = messageAdapter;
        this.myChatInfo = myChatInfo;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        // Sets the selection before the popup shows, and even when it is already open.
        this.messageAdapter.activity.selectedChatInfo = this.myChatInfo;
        this.messageAdapter.activity.selectedPosition = this.position;

        // 第一步，获取要显示PopupWindow的View的位置坐标
        if (!this.messageAdapter.activity.operationPopup.isShowing()) {
            this.messageAdapter.activity.copyButton.setVisibility(View.GONE);
            this.messageAdapter.activity.retransmitButton.setVisibility(View.GONE);
            this.messageAdapter.activity.border1View.setVisibility(View.GONE);
            this.messageAdapter.activity.border2View.setVisibility(View.GONE);
            // The measure call is needed before getMeasuredWidth and getMeasuredHeight return
            // usable sizes.
            this.messageAdapter.activity.operationView.measure(0, 0);
            int popupWidth = this.messageAdapter.activity.operationView.getMeasuredWidth();//获取弹出窗体的宽度
            int popupHeight = this.messageAdapter.activity.operationView.getMeasuredHeight();//获取弹出窗体的高度
            int[] location = new int[2];
            view.getLocationOnScreen(location); //获取在整个屏幕内的绝对坐标，注意这个值是要从源View算起的
            // Example: bubble at y=500, popup height 80, gives popup y = 420.
            this.messageAdapter.activity.operationPopup.showAtLocation(view,
                    Gravity.NO_GRAVITY, (location[0] + view.getWidth() / 2) - popupWidth / 2, location[1] - popupHeight);
        }
        // Consumes the long press so no click follows.
        return true;
    }
}
