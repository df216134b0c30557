package com.elvitor.easylife.activity.transgather;

import android.content.DialogInterface;

/**
 * Only cancels the dialog. The activity it holds is not used on click.
 */
class CancelClickListener implements DialogInterface.OnClickListener {

    final CreateTransActivity activity;

    CancelClickListener(CreateTransActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        arg0.cancel();
    }
}
