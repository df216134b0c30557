/*
 * Shows the switch that turns the account's gesture lock on or off, and the entry for changing
 * that gesture. Both are driven by the stored GesPwdBean, which GesPwdDao looks up by account id.
 * onCreate reads the record, draws the switch from its isGes flag, and wires listeners that open
 * GestureVerifyActivity or GestureEditActivity with an "isChangeGesture" code. This screen never
 * writes the record itself. onRestart reloads the record when the user comes back and resets the
 * switch to match it, and syncingToggle keeps that reset from re-running the listener.
 */
package com.elvitor.easylife.activity.guesture;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.util.GesPwdDao;

public class GesturePwdManageActivity extends BaseActivity {

    @ViewInject(R.id.tb_switch_gesture_pwd)
    ToggleButton toggleGesture;
    @ViewInject(R.id.change_gesture_pwd_ll)
    RelativeLayout changeGestureLayout;
    String gestureLabel;
    /**
     * Stored gesture record of the logged-in account. It stays null when loginModel is null or no
     * record exists, and both listeners treat null as "not set".
     */
    GesPwdBean gesPwdBean;
    private Boolean gestureEnabled = false;
    /**
     * True only while onRestart pushes the stored state into the switch, so the change listener
     * returns early instead of starting another screen.
     */
    private boolean syncingToggle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_pwd_manage);
        ViewUtils.inject(this);
        setTitleText("\u624b\u52bf\u5bc6\u7801\u7ba1\u7406");
        showBackButton();
        /***** 判断是否设置过手势密码 *****/
        if (loginModel != null) {
            // When loginModel is null this lookup is skipped, the bean stays null, and the switch
            // is drawn off.
            gesPwdBean = GesPwdDao.getInstance().findByAccId(this, loginModel.accountId);
        }
        /**** 更改当前开启或者关闭手势密码图标 *****/
        if (gesPwdBean != null) {
            // The background drawable is swapped by hand next to the checked state, so every place
            // that changes one also changes the other.
            if (gesPwdBean.isGes) {
                toggleGesture.setChecked(true);
                toggleGesture.setBackgroundResource(R.drawable.voice_switch_on);
            } else {
                toggleGesture.setChecked(false);
                toggleGesture.setBackgroundResource(R.drawable.voice_switch_off);
            }
        } else {
            toggleGesture.setChecked(false);
            toggleGesture.setBackgroundResource(R.drawable.voice_switch_off);
        }
        //判断手势密码是否开启
        toggleGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (syncingToggle) {
                    return;
                }
                // Turning on with a record that is already enabled goes through verification with
                // code "1002", the same route as turning off. With no record, or a disabled one,
                // the edit screen opens with code "1003" to set a new gesture.
                if (isChecked) {
                    toggleGesture.setBackgroundResource(R.drawable.voice_switch_on);
                    if (gesPwdBean != null && gesPwdBean.isGes) {
                        toggleGesture.setBackgroundResource(R.drawable.voice_switch_off);
                        Intent verifyGestrue = new Intent(GesturePwdManageActivity.this, GestureVerifyActivity.class);
                        verifyGestrue.putExtra("state", "modification");
                        verifyGestrue.putExtra("isChangeGesture", "1002");
                        startActivity(verifyGestrue);
                    } else {
                        Intent setGestrue = new Intent(GesturePwdManageActivity.this, GestureEditActivity.class);
                        setGestrue.putExtra("isChangeGesture", "1003");
                        startActivity(setGestrue);
                    }
                } else {
                    // Turning off always requires the current gesture first. The verify screen
                    // rewrites the record for code "1002" after a correct gesture.
                    toggleGesture.setBackgroundResource(R.drawable.voice_switch_off);
                    Intent verifyGestrue = new Intent(GesturePwdManageActivity.this, GestureVerifyActivity.class);
                    verifyGestrue.putExtra("state", "modification");
                    verifyGestrue.putExtra("isChangeGesture", "1002");
                    startActivity(verifyGestrue);
                }
            }
        });
        //更改手势密码
        changeGestureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing record and a disabled one get the same notice, so changing the gesture
                // is offered only while it is enabled.
                if (gesPwdBean == null) {
                    showSimpleDialog("\u63d0\u793a", "\u60a8\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u8fc7\u624b\u52bf\u5bc6\u7801", "\u786e\u5b9a", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                } else if (!gesPwdBean.isGes) {
                    showSimpleDialog("\u63d0\u793a", "\u60a8\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u8fc7\u624b\u52bf\u5bc6\u7801", "\u786e\u5b9a", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                } else {
                    Intent verifyGestrue = new Intent(GesturePwdManageActivity.this, GestureVerifyActivity.class);
                    verifyGestrue.putExtra("state", "modification");
                    // Code "1001" makes the verify screen open the edit screen after a correct
                    // gesture, instead of disabling or logging in.
                    verifyGestrue.putExtra("isChangeGesture", "1001");
                    startActivity(verifyGestrue);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        /*****设置手势密码开关*****/
        if (loginModel != null) {
            // If loginModel is null, the bean loaded earlier is kept.
            gesPwdBean = GesPwdDao.getInstance().findByAccId(this, loginModel.accountId);
        }
        // The switch is set from the stored flag, not from what the user tapped. If the user taps
        // on or off and then leaves the verify or edit screen without finishing, the switch snaps
        // back to the saved state here.
        gestureEnabled = gesPwdBean != null && gesPwdBean.isGes;
        syncingToggle = true;
        toggleGesture.setChecked(gestureEnabled);
        syncingToggle = false;
        if (gestureEnabled) {
            toggleGesture.setBackgroundResource(R.drawable.voice_switch_on);
        } else {
            toggleGesture.setBackgroundResource(R.drawable.voice_switch_off);
        }
    }
}
