/*
 * Shows the privacy layout as a dialog and exposes its disagree and agree buttons so the caller
 * can attach click handling.
 */
package com.elvitor.easylife.util;

import android.support.annotation.NonNull;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import com.elvitor.easylife.R;

public class PrivacyDialog extends Dialog {

    private Button disagreeButton;
    private Button agreeButton;

    public PrivacyDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pricacy_dialog);
        disagreeButton = (Button)findViewById(R.id.button_disagree);
        agreeButton = (Button)findViewById(R.id.button_agree);

    }

    /**
     * Both getters return null until onCreate has run. Dialog runs onCreate on the first show() or
     * create(), so fetch the buttons after one of those.
     */
    public Button getDisagreeButton() {
        return disagreeButton;
    }

    public Button getAgreeButton() {
        return agreeButton;
    }
}
