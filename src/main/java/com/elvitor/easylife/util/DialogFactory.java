package com.elvitor.easylife.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 创建简单提示对话框
 */
public class DialogFactory {

    /**
     * Builds a prompt dialog with one "确定" button that dismisses it. The caller sets the title
     * and shows it.
     */
    public static Dialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The button only dismisses. No title or message is set here.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is created but not shown.
        return builder.create();
    }
}
