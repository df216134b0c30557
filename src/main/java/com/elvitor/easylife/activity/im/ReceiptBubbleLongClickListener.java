/*
 * Long-press handler that UploadResultHandler attaches to a file message's bubble once the upload
 * result has been handled. It reaches the message, its position and the chat activity through the
 * chain handler → upload runnable → send listener, so it targets the same item whose upload
 * started that chain. Like the other bubble listeners, it stores the selection on the activity.
 * When the shared operation popup is not showing, it hides the copy and retransmit buttons and
 * borders, measures the popup and shows it centred above the pressed view.
 */
package com.elvitor.easylife.activity.im;

import android.view.Gravity;
import android.view.View;

class ReceiptBubbleLongClickListener implements View.OnLongClickListener {

    final UploadResultHandler resultHandler;

    ReceiptBubbleLongClickListener(final UploadResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public boolean onLongClick(View view) {
        this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.selectedChatInfo = this.resultHandler.uploadRunnable.sendListener.myChatInfo;
        this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.selectedPosition = this.resultHandler.uploadRunnable.sendListener.position;

        // 第一步，获取要显示PopupWindow的View的位置坐标
        if (!this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.operationPopup.isShowing()) {
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.copyButton.setVisibility(View.GONE);
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.retransmitButton.setVisibility(View.GONE);
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.border1View.setVisibility(View.GONE);
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.border2View.setVisibility(View.GONE);
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.operationView.measure(0, 0);
            int popupWidth = this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.operationView.getMeasuredWidth();//获取弹出窗体的宽度
            int popupHeight = this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.operationView.getMeasuredHeight();//获取弹出窗体的高度
            int[] location = new int[2];
            view.getLocationOnScreen(location); //获取在整个屏幕内的绝对坐标，注意这个值是要从源View算起的
            this.resultHandler.uploadRunnable.sendListener.messageAdapter.chatActivity.operationPopup.showAtLocation(view,
                    Gravity.NO_GRAVITY, (location[0] + view.getWidth() / 2) - popupWidth / 2, location[1] - popupHeight);
        }
        // Returning true consumes the long press, so no click is performed on the bubble when the
        // finger lifts.
        return true;
    }
}
