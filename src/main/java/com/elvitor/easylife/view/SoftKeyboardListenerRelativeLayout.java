/*
 * Watches the window's visible area to tell when the soft keyboard opens or closes, and reports
 * this to an attached ChatEditView. A global layout listener takes the first visible bottom as the
 * full screen height and treats any later shortfall as the keyboard height, acting only when that
 * height changes. The keyboard height is saved through MyIMManager. onMeasure pins the layout to
 * its first measured height, so it does not shrink along with the visible area.
 */
package com.elvitor.easylife.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.elvitor.easylife.model.MyIMManager;

/**
 * Description: 相对布局，监听软键盘的弹出与关闭
 */

public class SoftKeyboardListenerRelativeLayout extends RelativeLayout {

    /**
     * Stays -1 until the first layout pass, which only records a baseline, so no event fires at
     * start.
     */
    private int previousKeyboardHeight = -1;
    private int keyboardHeight = -1;
    private View chatView;
    private Context context;
    /**
     * Bottom of the visible frame at the first layout pass, assumed to be with the keyboard
     * closed; 0 means not yet captured.
     */
    private int screenHeight = 0;
    private boolean keyboardShowing = false;
    /**
     * Last known keyboard height, loaded from MyIMManager at init and written back only when it
     * changes.
     */
    private int savedSoftHeight = 0;
    /**
     * First height seen in onSizeChanged; once non-zero it replaces every later measured height.
     */
    private int layoutHeight = 0;

    public SoftKeyboardListenerRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public SoftKeyboardListenerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoftKeyboardListenerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoftKeyboardListenerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The context must be an Activity, because the listener casts it to reach the
                // window.
                Rect r = new Rect();
                /**
                 * 获取窗口可见区域
                 */
                ((Activity) SoftKeyboardListenerRelativeLayout.this.context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // 进行一次纠正
                if (screenHeight == 0) {
                    screenHeight = r.bottom;
                }

                // screenHeight-r.bottom很有可能就是键盘的高度
                keyboardHeight = screenHeight - r.bottom;
                // Example: a first bottom of 1920 and then 1100 with the keyboard open gives 820
                // and onKeyboardShown(820); back at 1920 it gives 0 and onKeyboardHidden.
                if (previousKeyboardHeight != -1) {
                    // Events fire only on a change, so repeated layouts at the same height do
                    // nothing.
                    if (previousKeyboardHeight != keyboardHeight) {
                        if (keyboardHeight > 0) {
                            // 键盘显示
                            keyboardShowing = true;
                            onKeyboardShown(keyboardHeight);
                        } else {
                            // 键盘消失
                            keyboardShowing = false;
                            onKeyboardHidden();
                        }
                    }
                }
                previousKeyboardHeight = keyboardHeight;
            }
        });
        savedSoftHeight = MyIMManager.getInstance(this.context).getSoftKeyboardHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first size is kept, and if h is 0 the next size change tries again.
        if (layoutHeight == 0) {
            layoutHeight = h;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutHeight != 0) {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            // Keeps the parent's mode but replaces the size, so the layout stays at its first
            // height while the keyboard covers part of the window.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(layoutHeight, measureMode);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean isKeyboardShowing() {
        return keyboardShowing;
    }

    public void setChatView(View chatView) {
        this.chatView = chatView;
    }

    private void onKeyboardShown(int softHeigh) {
        if (savedSoftHeight != softHeigh) {
            savedSoftHeight = softHeigh;
            MyIMManager.getInstance(context).setSoftKeyboardHeight(savedSoftHeight);
        }
        // Only a ChatEditView reacts, and any other chat view is ignored.
        if (chatView != null && chatView instanceof ChatEditView)
            ((ChatEditView) chatView).setBelowChildVisibility(true);
    }

    private void onKeyboardHidden() {
        // Acts only when the ChatEditView's edit type is 1, hiding its input and the child below
        // it.
        if (chatView != null && chatView instanceof ChatEditView && ((ChatEditView) chatView).getEditType() == 1) {
            ((ChatEditView) chatView).hideChatInput();
            ((ChatEditView) chatView).setBelowChildVisibility(false);
        }
    }

}
