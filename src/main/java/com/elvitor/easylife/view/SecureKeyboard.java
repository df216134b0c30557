/*
 * Puts a digit keypad at the bottom of the activity's content view and edits an EditText through
 * its Editable instead of the system keyboard. The keypad is looked up by id and inflated, hidden,
 * only when absent, so several instances on one page share one view; each constructor sets itself
 * as the keys' click listener, replacing the earlier one. Keys insert over the selection, delete
 * backwards, or hide the keypad.
 */
package com.elvitor.easylife.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elvitor.easylife.R;

/**
 * 密码输入用的安全数字键盘，显示在页面底部，代替系统软键盘向EditText输入数字。
 * 同一页面的键盘视图只加载一次；每次新建SecureKeyboard都会把按键改为输入到新传入的EditText。
 */
public class SecureKeyboard implements View.OnClickListener {

    /**
     * Array position equals the digit a key types, which onClick relies on.
     */
    private static final int[] DIGIT_KEY_IDS = {
            R.id.key_secure_0, R.id.key_secure_1, R.id.key_secure_2, R.id.key_secure_3,
            R.id.key_secure_4, R.id.key_secure_5, R.id.key_secure_6, R.id.key_secure_7,
            R.id.key_secure_8, R.id.key_secure_9};

    private final EditText editText;
    private final View keyboardView;

    /**
     * The activity locates the content view; the context is used only to inflate the layout.
     */
    public SecureKeyboard(Activity activity, Context context, EditText editText) {
        this.editText = editText;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View view = content.findViewById(R.id.ll_secure_keyboard);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_secure_keyboard, content, false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            view.setVisibility(View.GONE);
            content.addView(view, params);
        }
        keyboardView = view;
        for (int id : DIGIT_KEY_IDS) {
            keyboardView.findViewById(id).setOnClickListener(this);
        }
        keyboardView.findViewById(R.id.key_secure_del).setOnClickListener(this);
        keyboardView.findViewById(R.id.key_secure_done).setOnClickListener(this);
    }

    public void show() {
        keyboardView.setVisibility(View.VISIBLE);
        // Raises the keypad above siblings added later to the same content view.
        keyboardView.bringToFront();
    }

    public void showKeyboard() {
        show();
    }

    public void hide() {
        keyboardView.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        hide();
    }

    public boolean isShowing() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.key_secure_done) {
            hide();
            return;
        }
        Editable editable = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // No cursor (a start of -1) is treated as a cursor at the end of the text.
        if (start < 0) {
            start = editable.length();
            end = start;
        }
        if (id == R.id.key_secure_del) {
            // A selection is deleted whole; otherwise the one character before the cursor goes,
            // and at position 0 nothing happens. Example: "123" with the cursor at 3 becomes "12".
            if (start != end) {
                editable.delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                editable.delete(start - 1, start);
            }
            return;
        }
        // Example: selecting 1 to 3 in "1234" and pressing 5 gives "154"; min and max also cover a
        // selection made backwards, where start exceeds end.
        for (int digit = 0; digit < DIGIT_KEY_IDS.length; digit++) {
            if (id == DIGIT_KEY_IDS[digit]) {
                // A maxLength filter on the field still applies to replace.
                editable.replace(Math.min(start, end), Math.max(start, end), String.valueOf(digit));
                return;
            }
        }
    }
}
