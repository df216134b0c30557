/*
 * A dialog with a hidden title bar, a content frame and up to three buttons. Callers either set
 * custom content with setContentLayout or set text with setMessage and setSecondMessage, which
 * inflate a default layout into the frame when its text views are missing. Listeners and button
 * labels are only stored and get applied when show() runs, so they must be set before showing.
 * show() picks the visible buttons from the non-null listeners and routes clicks through onClick.
 * Window errors while showing are handled by dismissing.
 */
package com.elvitor.easylife.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;

public class CommonDialog extends Dialog implements View.OnClickListener {
    private static final int DEFAULT_LAYOUT = R.layout.common_default_dialog_layout;
    /**
     * Non-zero after setContentLayout, which makes show() skip all button setup.
     */
    private int contentResId;
    /**
     * Zero keeps the layout's size; it is read only by setMessage and setSecondMessage, so it must
     * be set before them.
     */
    private float textSize = 0;
    /**
     * The last text passed to setMessage or setSecondMessage; show() configures buttons only when
     * this is non-empty.
     */
    private CharSequence message;
    private FrameLayout contentLayout;
    private RelativeLayout titleLayout;
    private DialogInterface.OnClickListener neutralListener,

    negativeListener, positiveListener;

    private String positiveText, negativeText, neutralText;
    private TextView titleText;

    /**
     * Loads the dialog shell before initViews, which needs its title and content views; the other
     * two constructors reach the same two steps.
     */
    public CommonDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog);
        initViews();

    }

    public CommonDialog(Context context) {
        this(context, R.style.YaoDianDialog);
    }

    /**
     * Uses the platform's default dialog theme rather than the one the one-argument constructor
     * passes.
     */
    public CommonDialog(Context context, boolean cancelable,
                        OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setContentView(R.layout.dialog);
        initViews();
    }

    private void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.dialog_title_layout);
        titleText = (TextView) findViewById(R.id.dialog_title_txt);
        contentLayout = (FrameLayout) findViewById(R.id
                .dialog_content);
        hideTitleLayout();
    }

    public void setTextSize3(float textSize) {
        this.textSize = textSize;
    }

    /**
     * Only changes the text; the title layout hidden at construction stays GONE, since nothing in
     * this class makes it visible.
     */
    public void setTitle(CharSequence sequence) {
        titleText.setText(sequence);
    }

    public void hideTitleLayout() {
        titleLayout.setVisibility(View.GONE);
    }

    /**
     * show() attaches this listener only to buttons whose listener was non-null at that moment, so
     * each case finds its listener set unless it was cleared later. The neutral case passes
     * R.id.btn_cancel as its which value, the same value as the negative case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                positiveListener.onClick(this, R.id.btn_ok);
                break;
            case R.id.btn_cancel:
                negativeListener.onClick(this, R.id.btn_cancel);
                break;
            case R.id.btn_prepare:
                neutralListener.onClick(this, R.id.btn_cancel);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces whatever the frame held, including a default message layout; storing the id makes
     * show() skip button setup.
     */
    public void setContentLayout(int contentResId) {
        this.contentResId = contentResId;
        View layout = getLayoutInflater().inflate(contentResId, null);
        contentLayout.removeAllViews();
        contentLayout.addView(layout);
    }

    public void show() {
        // Custom-content path: the buttons keep their state from the layout and the dialog is
        // shown directly.
        if (contentResId != 0) {
            try {
                super.show();
            } catch (WindowManager.BadTokenException e) {
                dismiss();
            } catch (IllegalStateException e) {
                dismiss();
            }
            return;
        }
        // Without a message nothing is configured, and the buttons keep their state from the
        // layout.
        if (message == null || "".equals(message)) {

        } else {
            // 确定，取消
            LinearLayout ok_cancel_layout = (LinearLayout) findViewById(R.id
                    .ok_cancel_layout);
            // 确定
            Button positiveBtn = (Button) findViewById(R.id.btn_ok);
            // 取消
            Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
            // 准备页
            Button prepareBtn = (Button) findViewById(R.id.btn_prepare);
            // With neither a positive nor a negative listener, the paired row is hidden and the
            // single neutral button shows only if a neutral listener exists. If only
            // setNeutralListener was called, one button appears, labelled with neutralText or the
            // layout's own text.
            if (positiveListener == null && negativeListener == null) {
                ok_cancel_layout.setVisibility(View.GONE);
                prepareBtn.setVisibility(View.VISIBLE);
                if (neutralListener == null) {
                    prepareBtn.setVisibility(View.GONE);
                } else {
                    if (neutralText != null && !neutralText.equals("")) {
                        prepareBtn.setText(neutralText);
                    }
                    prepareBtn.setOnClickListener(this);
                }
            } else {
                // Otherwise the paired row shows and the neutral button hides; each of the two
                // buttons appears only with its listener, and custom labels apply only when they
                // were set.
                ok_cancel_layout.setVisibility(View.VISIBLE);
                prepareBtn.setVisibility(View.GONE);
                if (positiveListener == null) {
                    positiveBtn.setVisibility(View.GONE);
                } else {
                    positiveBtn.setOnClickListener(this);
                    if (positiveText != null && !positiveText.equals("")) {
                        positiveBtn.setText(positiveText);
                    }
                    positiveBtn.setVisibility(View.VISIBLE);
                }
                if (negativeListener == null) {
                    cancelBtn.setVisibility(View.GONE);
                    // When the cancel button is hidden, the positive button gets a different
                    // background drawable.
                    positiveBtn.setBackgroundResource(R.drawable
                            .buttonclick_blue);
                } else {
                    if (negativeText != null && !negativeText.equals("")) {
                        cancelBtn.setText(negativeText);
                    }
                    cancelBtn.setOnClickListener(this);
                    cancelBtn.setVisibility(View.VISIBLE);
                }
            }
        }
        // BadTokenException, such as when the owning window is gone, and IllegalStateException are
        // caught, and the dialog is dismissed instead of crashing.
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            dismiss();
        } catch (IllegalStateException e) {
            dismiss();
        }
    }

    /**
     * 找不到消息控件时先载入默认布局
     */
    public TextView setMessage(CharSequence showMsg) {

        // Null or empty text is ignored and returns null, leaving the previous message in place.
        if (showMsg == null || "".equals(showMsg))
            return null;
        this.message = showMsg;
        TextView msg = (TextView) findViewById(R.id.default_dialog_content_txt);
        // The message view is reused if the current content has one; otherwise the default layout
        // replaces the frame's content, discarding any custom layout.
        if (null != msg) {
            if (textSize != 0) {
                msg.setTextSize(textSize);
            }
            msg.setText(showMsg);

            // Spanning the whole text with NoUnderlineSpan draws it in black without underline;
            // this applies only when the TextView holds Spannable text.
            NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
            CharSequence text = msg.getText();
            if (text instanceof Spannable) {
                Spannable s = (Spannable) msg.getText();
                s.setSpan(mNoUnderlineSpan, 0, s.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            View layout = getLayoutInflater().inflate(DEFAULT_LAYOUT, null);
            contentLayout.removeAllViews();
            contentLayout.addView(layout);
            msg = (TextView) findViewById(R.id.default_dialog_content_txt);
            if (textSize != 0) {
                msg.setTextSize(textSize);
            }
            msg.setText(showMsg);

            NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
            CharSequence text = msg.getText();
            if (text instanceof Spannable) {
                Spannable s = (Spannable) msg.getText();
                s.setSpan(mNoUnderlineSpan, 0, s.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return msg;
    }


    /**
     * Fills the second message view, makes it visible and shrinks the first view to 15 sp if it
     * exists. It also overwrites message, so getMessage afterwards returns this text.
     */
    public TextView setSecondMessage(CharSequence showMsg) {

        if (showMsg == null || "".equals(showMsg))
            return null;
        this.message = showMsg;
        TextView msg = (TextView) findViewById(R.id.default_dialog_content_txt2);
        TextView mst = (TextView) findViewById(R.id.default_dialog_content_txt);
        if (null != mst) {
            mst.setTextSize(15.0f);
        }
        if (null != msg) {
            msg.setVisibility(View.VISIBLE);
            if (textSize != 0) {
                msg.setTextSize(textSize);
            }
            msg.setText(showMsg);

            NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
            CharSequence text = msg.getText();
            if (text instanceof Spannable) {
                Spannable s = (Spannable) msg.getText();
                s.setSpan(mNoUnderlineSpan, 0, s.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            // Fallback: inflating the default layout replaces the frame, so the first message view
            // is a new one from the layout, and text set on it earlier is lost.
            View layout = getLayoutInflater().inflate(DEFAULT_LAYOUT, null);
            contentLayout.removeAllViews();
            contentLayout.addView(layout);
            msg = (TextView) findViewById(R.id.default_dialog_content_txt2);
            msg.setVisibility(View.VISIBLE);
            if (textSize != 0) {
                msg.setTextSize(textSize);
            }
            msg.setText(showMsg);

            NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
            CharSequence text = msg.getText();
            if (text instanceof Spannable) {
                Spannable s = (Spannable) msg.getText();
                s.setSpan(mNoUnderlineSpan, 0, s.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return msg;
    }

    /**
     * Extends UnderlineSpan only to act as a character style; updateDrawState overrides both the
     * color and the underline.
     */
    class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.BLACK);
            ds.setUnderlineText(false);
        }
    }

    public void setNegativeListener(
            DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    public void setPositiveListener(
            DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener listener) {
        this.neutralListener = listener;
    }

    /**
     * Null or empty labels are ignored, keeping the previous label or the layout's own text.
     */
    public void setPositiveText(String txt) {
        if (txt == null || "".equals(txt))
            return;
        this.positiveText = txt;
    }

    public void setNegativeText(String txt) {
        if (txt == null || "".equals(txt))
            return;
        this.negativeText = txt;
    }

    public void setNeutralText(String txt) {
        if (txt == null || "".equals(txt))
            return;
        this.neutralText = txt;
    }


    public TextView getMessageView() {
        return (TextView) (findViewById(R.id.default_dialog_content_txt));
    }

    public ViewGroup getContentLayout() {
        return contentLayout;
    }

    /**
     * Requires a successful setMessage or setSecondMessage first, since message starts as null.
     */
    public String getMessage() {
        return message.toString();
    }

}
