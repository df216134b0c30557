/*
 * First step of account registration: collects a phone number, a login password typed on the
 * in-app SecureKeyboard, and an image captcha. The captcha is fetched on every resume and on
 * tapping rightIcon, and CaptchaCallback draws the static NetworkClient.lastBitmap, which
 * onDestroy recycles. The next button validates the fields locally, then verifyImageCode submits
 * the captcha through UnionLoginManager to CheckAccountCallback. That callback reads the returned
 * sucessList and either shows a dialog or calls sendCode. sendCode snapshots the fields and posts
 * them to the send-code URL, and RegisterCallback then opens UnionRegisterStepTwo with those
 * snapshots, so sendCode must run before it.
 */
package com.elvitor.easylife.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.NetworkClient;
import com.elvitor.easylife.util.PhoneUtil;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UnionRegisterStepOne extends BaseActivity {
    ImageView rightIcon;
    private EditText phoneInput;
    EditText pwdInput;
    ImageView imageCodeView;
    Button nextButton;
    private EditText imageCodeInput;
    /**
     * Set only by sendCode and read by RegisterCallback when it starts step two.
     */
    private String userName;
    String imageCode;
    /**
     * Taken from the "bind" extra; it selects which systemId in sucessList blocks registration.
     */
    String bindType;
    String loginPwd;
    ImageView showPwdView;
    TextView pwdTipView;
    private TextView hideKeyboardView;
    private LinearLayout tipLayout;
    private boolean pwdVisible = false;
    /**
     * A new SecureKeyboard is built on every focus gain and every touch of the password field.
     */
    SecureKeyboard keyboard;
    /**
     * Read from the intent and passed through unchanged to step two.
     */
    boolean isBinded = false;
    /**
     * Reset to true before each sucessList scan, and cleared when a blocking systemId is found.
     */
    boolean canSendCode = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unionregister_stepone);
        initViews();
        // The listeners built in initViews read context and activity only when they fire, so
        // assigning them after initViews still gives those listeners the values.
        context = this;
        activity = this;
        isBinded = getIntent().getBooleanExtra("isBinded", false);
        bindType = getIntent().getStringExtra("bind");
        // Null becomes "" so the equals checks in CheckAccountCallback cannot fail on null, and
        // the empty value takes the same path as "union".
        if (bindType == null) {
            bindType = "";
        }

    }

    private void initViews() {
        setTitleText("注册");
        showBackButton();
        imageCodeView = (ImageView) findViewById(R.id.imgcode);
        phoneInput = (EditText) findViewById(R.id.username);
        imageCodeInput = (EditText) findViewById(R.id.imagecode);
        nextButton = (Button) findViewById(R.id.btn_nextstep);
        rightIcon = (ImageView) findViewById(R.id.imgright);
        pwdInput =  (EditText) findViewById(R.id.loginpwd);
        pwdTipView = (TextView) findViewById(R.id.tv_pwd_tip);
        showPwdView = (ImageView) findViewById(R.id.show_password_imv);
        tipLayout = (LinearLayout) findViewById(R.id.showTv);
        hideKeyboardView = (TextView) findViewById(R.id.tv_keyboard_hide);
        showPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between visible-password and masked input, swapping the eye icon to
                // match.
                if(!pwdVisible) {
                    showPwdView.setBackgroundResource(R.drawable.icon_eye_selected);
                    pwdInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {
                    showPwdView.setBackgroundResource(R.drawable.icon_eye);
                    pwdInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Moves the cursor back to the end of the text after the input type change, then
                // flips the flag for the next tap.
                pwdInput.setSelection(pwdInput.getText().toString().length());
                pwdVisible = !pwdVisible;
            }
        });

        // The password field uses the app's own keyboard instead of the system one
        pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // The system keyboard is hidden so only the SecureKeyboard is on screen.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);
                    }
                    keyboard = new SecureKeyboard(activity, context, pwdInput);
                    pwdInput.setSelection(pwdInput.getText().toString().length());
                    // The input type is saved, set to TYPE_NULL while the custom keyboard is
                    // shown, then restored, so the masked or visible mode survives.
                    int inputback = pwdInput.getInputType();
                    pwdInput.setInputType(InputType.TYPE_NULL);
                    keyboard.show();
                    pwdInput.setInputType(inputback);
                    // Resets the password rule tip to gray, clearing the emphasis from a failed
                    // check.
                    pwdTipView.setTextColor(getResources().getColor(R.color.TextColorGray));
                } else {
                    // Losing focus hides the custom keyboard built when focus was gained.
                    keyboard.hide();
                }
            }
        });

        hideKeyboardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the tip layout only; the keyboard itself is not touched here.
                tipLayout.setVisibility(View.GONE);
            }
        });

        // Repeats the focus handler's keyboard setup for touches on an already focused field;
        // returning false lets the EditText still handle the touch itself.
        pwdInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);
                }
                keyboard = new SecureKeyboard(activity, context, pwdInput);
                pwdInput.setSelection(pwdInput.getText().toString().length());
                int inputback = pwdInput.getInputType();
                disableSoftInput(pwdInput);
                keyboard.show();
                pwdInput.setInputType(inputback);
                return false;
            }
        });


        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps are ignored, so one burst of taps asks for only one new
                // captcha.
                if (AppUtil.isFastClick()) {
                    return;
                }
              new UnionHttpConnection(UnionRegisterStepOne.this).execute(ServerUrls.getInstance().verificationImageCodeUrl(), "", new CaptchaCallback());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                // Checks run in order: mobile number format, then password rule (with a shake of
                // the tip), then a non-blank image code. Only when all three pass is the captcha
                // submitted with the loading dialog shown.
                if (!PhoneUtil.isMobileNumber(phoneInput.getText().toString())) {
                    Toast.makeText(UnionRegisterStepOne.this, "注册用户请使用手机号码！", Toast.LENGTH_SHORT).show();
                    phoneInput.requestFocus();
                } else
                    if(!StringUtils.isValidPassword(pwdInput.getText().toString())) {
                        showToastResource(R.string.pwd_rule);
                        Animation shakeAnimation = AnimationUtils.loadAnimation(UnionRegisterStepOne.this, R.anim.shake);
                        pwdTipView.startAnimation(shakeAnimation);
                        phoneInput.requestFocus();
                    }else{
                    if (imageCodeInput.getText().toString().trim().equals("")){
                        showToast("请输入图片验证码");

                    } else {
                        verifyImageCode(phoneInput.getText().toString(), imageCodeInput.getText().toString(),true);
                    }
                }
            }
        });
    }

    /**
     * The loading dialog is optional; exceptions thrown while submitting are only printed, and the
     * result arrives through CheckAccountCallback.
     */
    public void verifyImageCode(String username, String imageCode, boolean isShowLoading) {
        if (isShowLoading) {
            showLoadingDialog();
        }
        try {
            UnionLoginManager.getInstance(this).submitImageCode(username, imageCode, new CheckAccountCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three field values are stored in fields here because RegisterCallback needs them later
     * to fill the step-two intent.
     */
    private void sendCode() {
        userName = phoneInput.getText().toString();
        imageCode = imageCodeInput.getText().toString();
        loginPwd = pwdInput.getText().toString();

        if (userName.equals("")) {
            Toast.makeText(this, "手机号不能为空，请输入！", Toast.LENGTH_SHORT).show();
            phoneInput.requestFocus();
            return;
        }
        if (loginPwd.equals("")) {
            Toast.makeText(this, "登录密码不能为空，请输入！", Toast.LENGTH_SHORT).show();
            phoneInput.requestFocus();
            return;
        }

        // Parameters are sent as key#,#value pairs joined by #,#
        String s1 = imageCode + "#,#";
        String userName = this.userName;
        new UnionHttpConnection(this).execute(ServerUrls.getInstance().verificationSendCodeUrl(), "imageCode#,#" + s1 + "target#,#" + userName, new RegisterCallback());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first display after onCreate and on every return to this screen, so each visit
        // shows a fresh captcha.
        new UnionHttpConnection(this).execute(ServerUrls.getInstance().verificationImageCodeUrl(), "", new CaptchaCallback());
    }

    class CaptchaCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            // The image is drawn only when the result is exactly "ok"; any other result leaves the
            // old captcha in place.
            if ("ok".equals(result)) {
                imageCodeView.setBackgroundDrawable(new BitmapDrawable(NetworkClient.lastBitmap));
            }
        }
    }

    class RegisterCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            // The loading dialog is dismissed before the result is checked, so it closes for every
            // outcome.
            dismissLoadingDialog();
            // Only a body starting with "{" is parsed as JSON; anything else, including null,
            // shows a generic request-error toast.
            if (result != null && result.startsWith("{")) {
                JSONTokener jsonParser = new JSONTokener(result);
                try {
                    JSONObject jo = (JSONObject) jsonParser.nextValue();
                    // Success means the body has neither an "sso_error" nor an "exception" key;
                    // otherwise the server's "sso_message" is shown.
                    if (!jo.has("sso_error") && !jo.has("exception")) {
                        Intent tosteptwo = new Intent(UnionRegisterStepOne.this, UnionRegisterStepTwo.class);
                        // Passes on the values that sendCode stored: number, image code, password
                        // and the isBinded flag.
                        tosteptwo.putExtra("strUserName", userName);
                        tosteptwo.putExtra("imgstr", imageCode);
                        tosteptwo.putExtra("loginpwd", loginPwd);
                        tosteptwo.putExtra("isBinded", isBinded);
                        startActivity(tosteptwo);
                    } else {
                        showToast(jo.opt("sso_message").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Checks which systems the phone number is already registered in before sending the code
    class CheckAccountCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            if (result != null && result.startsWith("{")) {
                JSONTokener jsonParser = new JSONTokener(result);
                try {
                    JSONObject jo = (JSONObject) jsonParser.nextValue();
                    // optString gives "" when the key is missing, and an empty array prints as
                    // "[]". Both cases mean the number is registered nowhere, so the code is sent
                    // at once.
                    String re = jo.optString("sucessList").toString();
                    if (re.equals("[]") || re.equals("")) {
                        sendCode();
                    } else {
                        canSendCode = true;
                        // For bindType "union" or "", an "ecpay" entry blocks sending; for
                        // "elife", a "ysh" entry does. Any other bindType sends nothing. For
                        // example, [{"systemId":"ysh"}] with bindType "" has no "ecpay" entry, so
                        // sendCode runs.
                        if(bindType.equals("union") || bindType.equals("")){
                            JSONArray jsonArray = jo.getJSONArray("sucessList");
                            for(int i = 0; i < jsonArray.length(); i ++ ){
                                JSONObject item = jsonArray.getJSONObject(i);
                                String system = item.getString("systemId");
                                if(system.equals("ecpay")){
                                    dismissLoadingDialog();
                                    canSendCode = false;
                                    showSimpleDialog("", "该用户已注册过联行账户!", "确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    // Stops at the first matching entry, since one match is enough
                                    // to block.
                                    break;
                                }
                            }
                            if(canSendCode) {
                                sendCode();
                            }
                        } else if(bindType.equals("elife")){
                            JSONArray jsonArray = jo.getJSONArray("sucessList");
                            for(int i = 0; i < jsonArray.length(); i ++ ){
                                JSONObject item = jsonArray.getJSONObject(i);
                                String system = item.getString("systemId");
                                if(system.equals("ysh")){
                                    dismissLoadingDialog();
                                    canSendCode = false;
                                    showSimpleDialog("", "该用户已注册过易生活账户!", "确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    break;
                                }
                            }
                            if(canSendCode) {
                                sendCode();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A missing or non-JSON reply shows an error whose retry action resubmits the
                // current phone and image-code text.
                showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyImageCode(phoneInput.getText().toString(),
                                imageCodeInput.getText().toString(), true);
                    }
                });
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared captcha bitmap is recycled only when it exists and is not already recycled.
        Bitmap bitmap = NetworkClient.lastBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            NetworkClient.lastBitmap.recycle();
        }
    }
}
