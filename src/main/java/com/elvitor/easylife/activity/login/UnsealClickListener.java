/*
 * Handles a tap on the envelope's open image. It starts the envelope request with the stored
 * password, then plays the 0 to 90 degree half of the flip, whose end listener plays the rest. If
 * starting the request throws, a retry toast is shown and no animation runs. The server reply
 * reaches the activity through UnsealCallback.
 */
package com.elvitor.easylife.activity.login;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.util.Rotate3dAnimation;

class UnsealClickListener implements View.OnClickListener {

    final BaseActivity baseActivity;

    final String redenvPassword;

    final Dialog redenvDialog;

    final ImageView imgUnseamRedenv;

    UnsealClickListener(BaseActivity baseActivity, String redenvPassword, Dialog redenvDialog, ImageView imgUnseamRedenv) {
        this.baseActivity = baseActivity;
        this.redenvPassword = redenvPassword;
        this.redenvDialog = redenvDialog;
        this.imgUnseamRedenv = imgUnseamRedenv;
    }

    @Override
    public void onClick(View v) {
        try {
            RedEnvelopeManager.getInstance(baseActivity).getReveiveCommandRedenv(redenvPassword, new UnsealCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
            baseActivity.showToastResource(R.string.please_retry);
            return;
        }

        //抽红包动画
        float centerX = imgUnseamRedenv.getPivotX();
        float centerY = imgUnseamRedenv.getPivotY();

        // Same 500 ms duration and pivot as the second half, so the whole flip takes 1000 ms;
        // fill-after keeps the image at 90 degrees until the next half starts.
        final Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setAnimationListener(new UnsealAnimationListener(this, centerX, centerY));

        imgUnseamRedenv.startAnimation(rotation);
    }
}
