/*
 * Second half of the envelope flip: when the first rotation ends, the image switches to its
 * back-side drawable and turns from 90 to 180 degrees over 500 ms around the same pivot, keeping
 * its final state.
 */
package com.elvitor.easylife.activity.login;

import android.view.animation.Animation;

import com.elvitor.easylife.R;
import com.elvitor.easylife.util.Rotate3dAnimation;

class UnsealAnimationListener implements Animation.AnimationListener {

    final UnsealClickListener clickListener;

    final float centerX;

    final float centerY;

    UnsealAnimationListener(UnsealClickListener clickListener, float centerX, float centerY) {
        this.clickListener = clickListener;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The image is swapped at the moment the first rotation stops at 90 degrees.
        clickListener.imgUnseamRedenv.setBackgroundResource(R.drawable.bg_chat_unseam_redenv_back);

        Rotate3dAnimation rotationBack = new Rotate3dAnimation(90, 180, centerX, centerY, 0.0f, true);
        rotationBack.setDuration(500);
        rotationBack.setFillAfter(true);

        clickListener.imgUnseamRedenv.startAnimation(rotationBack);
    }
}
