/*
 * Checks a drawn gesture against the one stored for an account, then acts on the "isChangeGesture"
 * code it was started with. onCreate loads the GesPwdBean, by the "username" extra or the login
 * account id, decrypts its gesture with GestureCipher and hands it to a GestureLockView, which
 * calls back onSuccess or onFailure. A success resets the retry counter and, depending on the
 * code, opens the edit screen, disables the gesture and returns to settings, or opens
 * MainActivity. Running out of tries clears the session and cached binding flags, rewrites the
 * record and sends the user to UnionLogin, and the forgot-gesture button offers the same exit. The
 * retry counter lives in the "pkinfo" preferences under "gestureMount", so it carries over between
 * launches of this screen.
 */
package com.elvitor.easylife.activity.guesture;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.myaccount.MainSettingActivity;
import com.elvitor.easylife.activity.voice.VerifyVoiceActivity;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.crypto.GestureCipher;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.view.GestureEvents;
import com.elvitor.easylife.view.GestureLockView;

/**
 * Unlock screen to verify gesture code. This activity will be used as the login
 * guide and lock screen
 */
public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys read by readIntentParams.
     */
    public static final String PHONE_NUMBER_KEY = "PARAM_PHONE_NUMBER";
    public static final String INTENT_CODE_KEY = "PARAM_INTENT_CODE";

    private RelativeLayout topLayout;
    private TextView titleText;
    private TextView cancelText;
    private ImageView userLogo;
    private TextView phoneNumberText;
    private TextView tipText;
    private FrameLayout gestureContainer;
    private GestureLockView gestureLockView;
    private Button forgetGestureButton;
    private Button otherAccountButton;
    private Button voiceVerifyButton;

    private String phoneNumber;
    /**
     * Falls back to 0 when the caller passes no INTENT_CODE_KEY extra.
     */
    private int intentCode;
    ImageView avatarView;
    private String extraText;
    private String extraValue;
    private String userName;
    LinearLayout forgetGestureLayout;
    LinearLayout gestureTipLayout;
    String gesturePassword;
    GesPwdBean gesPwdBean;
    private SharedPreferences sharedPreferences;
    private boolean isAccountChanged;
    private boolean isLoggedOut;
    private long lastClickTime = 0;
    String changeGestureFlag = "0"; // 0:默认验证 “1001”:修改手势密码 “1002”关闭手势密码
    /**
     * When "sceenon", a correct gesture only finishes this screen, and Back goes to the home
     * screen instead of closing it.
     */
    String sourceFlag = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        // Null when the caller sends no code. It is set to "0" before initViews runs, because
        // initViews and onSuccess call equals on it.
        changeGestureFlag = getIntent().getStringExtra("isChangeGesture");
        userName = getIntent().getStringExtra("username");
        // A non-empty username always selects that account. An empty one is used only when nobody
        // is logged in. Otherwise the logged-in account id is used: for example, username "" with
        // loginModel set looks up loginModel.accountId.
        if (userName != null && (!userName.equals("") || loginModel == null)) {
            gesPwdBean = GesPwdDao.getInstance().findByAccId(this, userName);
        } else {
            gesPwdBean = GesPwdDao.getInstance().findByAccId(this, loginModel.accountId);
        }
        gesturePassword = gesPwdBean.gesPwd;
        // The decrypted gesture goes only to the lock view. gesPwdBean.gesPwd keeps the stored
        // form, which the updateGesPwd calls below pass back unchanged.
        gesturePassword = GestureCipher.decrypt(gesturePassword);
        if (changeGestureFlag == null) {
            changeGestureFlag = "0";
        }
        readIntentParams();
        initViews();
        bindClickListeners();
        // Defaulted to "" because onSuccess and onKeyDown call equals on it.
        sourceFlag = getIntent().getStringExtra("flag");
        if (sourceFlag == null) {
            sourceFlag = "";
        }
        // The hint appears only for the "modification" state, which the manage screen sends on
        // every route into this screen.
        if (getIntent().hasExtra("state") && getIntent().getStringExtra("state").equals("modification")) {
            ((TextView) findViewById(R.id.tv_hint)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On devices with a navigation bar, the tip layout's top padding is replaced with a
        // dedicated dimension and the other sides are kept.
        if (SignVerifier.hasNavigationBar(this)) {
            //has bar
            gestureTipLayout.setPadding(gestureTipLayout.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.gesture_has_navigation_padding_top), gestureTipLayout.getPaddingRight(), gestureTipLayout.getPaddingBottom());
        }
    }

    private void readIntentParams() {
        final Intent intent = getIntent();
        phoneNumber = intent.getStringExtra(PHONE_NUMBER_KEY);
        intentCode = intent.getIntExtra(INTENT_CODE_KEY, 0);
    }

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        titleText = (TextView) findViewById(R.id.text_title);
        cancelText = (TextView) findViewById(R.id.text_cancel);
        userLogo = (ImageView) findViewById(R.id.user_logo);
        phoneNumberText = (TextView) findViewById(R.id.text_phone_number);
        avatarView = (ImageView) findViewById(R.id.iv_myavator);
        gestureTipLayout = (LinearLayout) findViewById(R.id.gesture_tip_layout);
        AvatarLoader.display(this, bitmapUtils, avatarView, gesPwdBean.avator);
        tipText = (TextView) findViewById(R.id.text_tip);
        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        forgetGestureButton = (Button) findViewById(R.id.text_forget_gesture);
        otherAccountButton = (Button) findViewById(R.id.text_other_account);
        voiceVerifyButton = (Button) findViewById(R.id.btn_gesture_voice_verify);
        forgetGestureLayout = (LinearLayout) findViewById(R.id.forget_gesture_ll);
        // When the gesture is being changed from settings, the forgot-gesture route is hidden.
        if (changeGestureFlag.equals("1001")) {
            forgetGestureLayout.setVisibility(View.GONE);
        } else {
            forgetGestureLayout.setVisibility(View.VISIBLE);
        }
        // A stored "name" of "0", the default, means nothing is shown. An address containing "@"
        // is shown as is. A phone number keeps its first three and characters 8 to 11, for example
        // "13812345678" becomes "138****5678".
        SharedPreferences preferences = getSharedPreferences("unionuserinfo", 0);
        String phone = preferences.getString("name", "0");
        if (!phone.equals("0")) {
            if (phone.contains("@"))
                phoneNumberText.setText(phone);
            else
                phoneNumberText.setText(phone.substring(0, 3) + "****" + phone.substring(7, 11));
        }

        // Initialize the view with different status
        gestureLockView = new GestureLockView(this, true, gesturePassword, new GestureEvents.GestureCallback() {

            @Override
            public void onSuccess() {
                // 这个方法是验证手势密码成功以后回调的函数
                SharedPreferences mountShare = getSharedPreferences("pkinfo", 0);
                SharedPreferences.Editor amountEditor = mountShare.edit();
                // A correct gesture restores the full allowance of 5 tries.
                amountEditor.putInt("gestureMount", 5);
                amountEditor.commit();
                // Success resets the pattern with no delay, while onFailure sets a 1300 ms delay.
                gestureLockView.setResetDelay(0L);
                if (sourceFlag.equals("sceenon")) {
                    finish();
                } else {
                    //修改手势密码
                    if (changeGestureFlag.equals("1001")) {
                        Intent changeGestrue = new Intent(GestureVerifyActivity.this, GestureEditActivity.class);
                        changeGestrue.putExtra("isChangeGesture", "1001");
                        startActivity(changeGestrue);
                        //关闭手势密码
                    } else if (changeGestureFlag.equals("1002")) {
                        // The record is rewritten with the same stored gesture and flags false,
                        // true, then settings is brought back.
                        GesPwdDao.getInstance().updateGesPwd(GestureVerifyActivity.this, gesPwdBean.accId, gesPwdBean.gesPwd, false, true);
                        Intent intent;
                        intent = new Intent(GestureVerifyActivity.this, MainSettingActivity.class);
                        // If MainSettingActivity is already in the task, CLEAR_TOP removes the
                        // screens above it, including this one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        //验证手势密码
                    } else {
                        Intent intent = new Intent(GestureVerifyActivity.this, MainActivity.class);
                        intent.putExtra("isGestureLogin", true);
                        startActivity(intent);
                        // Plain verification ends by opening MainActivity marked as a gesture
                        // login and removing this lock screen.
                        finish();
                    }
                }
            }

            @Override
            public void onFailure() {
                // 这个方法是验证手势密码错误以后回调的函数
                Boolean isBound = false;
                SharedPreferences mountShare = getSharedPreferences("pkinfo", 0);
                // The counter starts at 5 when unset. Example: a stored 5 becomes 4, is saved, and
                // the tip says 4 tries remain. A stored 1 becomes 0, 5 is saved so the next round
                // starts full, and the branch below ends the session.
                int amountTimes = mountShare.getInt("gestureMount", 5);
                amountTimes = amountTimes - 1;
                SharedPreferences.Editor amountEditor = mountShare.edit();
                if (amountTimes <= 0) {
                    amountEditor.putInt("gestureMount", 5);
                } else {
                    amountEditor.putInt("gestureMount", amountTimes);
                }
                amountEditor.commit();
                gestureLockView.setResetDelay(1300L);
                // The test uses the decremented local value, not the 5 just written back.
                if (amountTimes == 0) {
                    SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharepreferences.edit();
                    // Ending the session empties the session id and resets the cached binding
                    // flags and count before the record is rewritten with flags false, false.
                    editor.putString("ssosessionid", "");
                    editor.commit();
                    CacheManager.getInstance(GestureVerifyActivity.this).putObject("IS_BIND_EASYLIFE", isBound);
                    CacheManager.getInstance(GestureVerifyActivity.this).putObject("IS_BIND_UNION", isBound);
                    CacheManager.getInstance(GestureVerifyActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
                    GesPwdDao.getInstance().updateGesPwd(GestureVerifyActivity.this, gesPwdBean.accId, gesPwdBean.gesPwd, false, false);
                    showToast("\u5bf9\u4e0d\u8d77\uff0c\u8bf7\u60a8\u91cd\u65b0\u767b\u5f55");
                    Intent changeWarrantLogin = new Intent(GestureVerifyActivity.this, UnionLogin.class);
                    changeWarrantLogin.putExtra("gesturePwd", "1004");
                    // NEW_TASK together with CLEAR_TASK leaves UnionLogin as the only screen in
                    // the task, so Back cannot return to this lock.
                    changeWarrantLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(changeWarrantLogin);
                    finish();
                } else {
                    tipText.setVisibility(View.VISIBLE);
                    // The message embeds the remaining count, rendered in white through
                    // Html.fromHtml.
                    tipText.setText(Html.fromHtml("<font color='#FFFFFF'>\u5bc6\u7801\u9519\u8bef\uff0c\u8fd8\u53ef\u4ee5\u8f93\u5165" + amountTimes + "\u6b21</font>"));
                    //加载动画
                    Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
                    tipText.startAnimation(shakeAnimation);
                }

            }

            @Override
            public void onInputChanged(String inputCode) {
                //这个回调负责监听手势输入，每次变化调用一次

            }
        });
        gestureLockView.setParentView(gestureContainer);
    }

    private void bindClickListeners() {
        cancelText.setOnClickListener(this);
        forgetGestureButton.setOnClickListener(this);
        otherAccountButton.setOnClickListener(this);
        voiceVerifyButton.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When opened with "sceenon", Back sends the user to the launcher and leaves this lock
            // screen in place underneath.
            if (sourceFlag.equals("sceenon")) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);//跳转到手机桌面
                return false;
            }
            if (changeGestureFlag.equals("0")) {
                finish();
            } else {
                finish();
            }
        }
        // Returning false reports every key as unhandled, including Back after the screen has
        // finished.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_cancel:
                finish();
                break;
            case R.id.text_forget_gesture:
                showConfirmDialog("\u63d0\u793a", "\u5fd8\u8bb0\u624b\u52bf\u5bc6\u7801\u9700\u8981\u91cd\u65b0\u767b\u5f55\uff0c\n\u767b\u5f55\u6210\u529f\u540e\u53ef\u4ee5\u91cd\u8bbe\u624b\u52bf\u5bc6\u7801", "\u786e\u5b9a", "\u53d6\u6d88", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming runs the same teardown as running out of tries: the session
                        // id is cleared, the cached flags are reset, the record is rewritten with
                        // false, false, and UnionLogin is opened as a fresh task.
                        Boolean isBound = false;
                        SharedPreferences sharepreferences = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharepreferences.edit();
                        editor.putString("ssosessionid", "");
                        editor.commit();
                        CacheManager.getInstance(GestureVerifyActivity.this).putObject("IS_BIND_EASYLIFE", isBound);
                        CacheManager.getInstance(GestureVerifyActivity.this).putObject("IS_BIND_UNION", isBound);
                        CacheManager.getInstance(GestureVerifyActivity.this).putObject("RED_ENVELOPE_COUNT", 0);
                        Intent forgetGestureIntent = new Intent(GestureVerifyActivity.this, UnionLogin.class);
                        GesPwdDao.getInstance().updateGesPwd(GestureVerifyActivity.this, gesPwdBean.accId, gesPwdBean.gesPwd, false, false);
                        forgetGestureIntent.putExtra("gesturePwd", "1004");
                        forgetGestureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(forgetGestureIntent);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
            case R.id.btn_gesture_voice_verify:
                // the lock at the app's start opens the app on a pass; a lock on return goes back to the screen under it
                VerifyVoiceActivity.startWithTag(this, "voicestart".equals(getIntent().getStringExtra("voicetag")) ? "loginvoice" : "checkvoice");
                break;
            case R.id.text_other_account:
                Intent changeLoginPwdActivityIntent = new Intent(this, UnionLogin.class);
                changeLoginPwdActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                changeLoginPwdActivityIntent.putExtra("password", "password");
                // Unlike the forgot and out-of-tries routes, switching accounts rewrites the
                // record with flags true, false before opening UnionLogin in a fresh task.
                GesPwdDao.getInstance().updateGesPwd(GestureVerifyActivity.this, gesPwdBean.accId, gesPwdBean.gesPwd, true, false);
                startActivity(changeLoginPwdActivityIntent);
                finish();
                break;
            default:
                break;
        }
    }
}
