/*
 * Lets the user draw a gesture twice and, when both drawings match, stores it in encrypted form
 * for an account and moves on. The lock view reports each finished drawing to onGestureInput,
 * which uses firstInput to tell the first drawing from the confirming one. The reset link clears
 * that state. The isChangeGesture flag picks the title, which account is used, whether a new
 * record is marked logged in, and where the screen goes after saving.
 */
package com.elvitor.easylife.activity.guesture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.crypto.GestureCipher;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.view.GestureEvents;
import com.elvitor.easylife.view.GestureLockView;
import com.elvitor.easylife.view.LockIndicator;

/**
 * 设置手势密码：绘制两次相同的图案后加密保存（GestureVerifyActivity 按同样的方式读取）。
 * isChangeGesture：“0”注册后设置（账号取 uname），“1001”修改，“1003”开启；后两者用当前登录账号。
 */
public class GestureEditActivity extends BaseActivity {

    // 手势最少连接的点数
    private static final int MIN_POINT_COUNT = 4;

    private LockIndicator lockIndicator;
    private TextView tipText;
    private TextView resetText;
    private GestureLockView gestureLockView;

    /**
     * Intent values read once in onCreate and used in saveGesture.
     */
    private String changeGestureFlag;
    private String userName;
    private boolean isBinded;
    // 第一次绘制的图案，为null时表示正在进行第一次绘制
    private String firstInput = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);

        // A missing flag is treated as "0", the after-registration case.
        changeGestureFlag = getIntent().getStringExtra("isChangeGesture");
        if (changeGestureFlag == null) {
            changeGestureFlag = "0";
        }
        userName = getIntent().getStringExtra("uname");
        isBinded = getIntent().getBooleanExtra("isBinded", false);

        // Only "1001" gets the change title; "0" and "1003" both show the set title.
        setTitleText("1001".equals(changeGestureFlag) ? "修改手势密码" : "设置手势密码");
        showBackButton();

        lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator_edit);
        tipText = (TextView) findViewById(R.id.tv_gesture_edit_tip);
        resetText = (TextView) findViewById(R.id.tv_gesture_edit_reset);
        FrameLayout gestureContainer = (FrameLayout) findViewById(R.id.fl_gesture_edit_container);

        // Only onInputChanged is acted on; the success and failure callbacks are left empty.
        gestureLockView = new GestureLockView(this, false, "", new GestureEvents.GestureCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onInputChanged(String inputCode) {
                onGestureInput(inputCode);
            }
        });
        gestureLockView.setParentView(gestureContainer);

        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新开始第一次绘制
                firstInput = null;
                lockIndicator.setPath("");
                tipText.setText("绘制解锁图案");
                resetText.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void onGestureInput(String inputCode) {
        // The input code's length is what is checked against MIN_POINT_COUNT; a too-short drawing
        // leaves firstInput unchanged, so the current step is repeated.
        if (inputCode.length() < MIN_POINT_COUNT) {
            showTipError("最少连接" + MIN_POINT_COUNT + "个点，请重新绘制");
            gestureLockView.setResetDelay(1000L);
            return;
        }
        // First valid drawing: it is kept and shown on the indicator, and the lock view is reset
        // at once for the confirming drawing.
        if (firstInput == null) {
            firstInput = inputCode;
            lockIndicator.setPath(inputCode);
            tipText.setText("再次绘制解锁图案");
            resetText.setVisibility(View.VISIBLE);
            gestureLockView.setResetDelay(0L);
        } else if (firstInput.equals(inputCode)) {
            gestureLockView.setResetDelay(0L);
            saveGesture(inputCode);
        } else {
            showTipError("与上一次绘制不一致，请重新绘制");
            gestureLockView.setResetDelay(1000L);
        }
    }

    /**
     * Shows the message and shakes the tip text using R.anim.shake.
     */
    private void showTipError(String message) {
        tipText.setText(message);
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        tipText.startAnimation(shakeAnimation);
    }

    private void saveGesture(String gesture) {
        // uname is used only for flag "0" and only when it was passed; every other case falls back
        // to the logged-in account.
        String accId = "0".equals(changeGestureFlag) && userName != null ? userName : loginModel.accountId;
        // An existing record is reused so its other fields stay as they were; only the gesture and
        // its on-flag are overwritten.
        GesPwdBean bean = GesPwdDao.getInstance().findByAccId(this, accId);
        if (bean == null) {
            bean = new GesPwdBean();
            bean.accId = accId;
            bean.avator = loginModel.accHead;
            // 注册后设置时还未登录
            bean.isLoging = !"0".equals(changeGestureFlag);
        }
        bean.gesPwd = GestureCipher.encrypt(gesture);
        bean.isGes = true;
        GesPwdDao.getInstance().saveOrUpdate(this, bean);

        // After registration the screen either just closes (isBinded) or goes back to UnionLogin
        // with the account name.
        if ("0".equals(changeGestureFlag)) {
            showToast("手势密码设置成功");
            if (isBinded) {
                finish();
            } else {
                // 注册完成，回到登录页并带上账号
                Intent intent = new Intent(this, UnionLogin.class);
                intent.putExtra("uname", userName);
                // CLEAR_TOP removes screens above an existing target in the back stack instead of
                // stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } else {
            showToast("1001".equals(changeGestureFlag) ? "手势密码修改成功" : "手势密码设置成功");
            // 回到手势密码管理页，重新读取开关状态
            Intent intent = new Intent(this, GesturePwdManageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
