/*
 * Runs the last screen of a multi-step registration: the user sets and confirms a payment password
 * on a custom secure keyboard, and the details gathered by earlier steps are then posted as a
 * registration request. Every server reply comes back to ResponseCallback, whose numeric id picks
 * the switch branch that handles it. Several branches start the next request with a new id, so one
 * registration can run as a chain of logins. When the intent's "isBinded" extra is false, a
 * successful registration ends at a gesture-password prompt. Otherwise the chain ends with a login
 * that sets global AppConstant state, opens the screen named by AppConstant.sessionKey and
 * finishes all three registration steps.
 */
package com.elvitor.easylife.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.guesture.GestureEditActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The chain keeps its state in fields: userName and loginPwd come from the intent, binded picks
 * the success path, and token carries the value from one login step to the next. context and
 * activity are inherited fields, and onCreate sets them before any listener builds a
 * SecureKeyboard.
 */
public class UnionRegistStepThree extends BaseActivity {
    String userName, smsCode, loginPwd, payPwd;

    EditText payPwdEdit, surePayPwdEdit;
    TextView pwdTipText;
    ImageView showPwdImage, showAffirmImage;
    RelativeLayout finishLayout;
    Button finishButton;
    private boolean payPwdVisible = false;
    private boolean affirmPwdVisible = false;
    private SecureKeyboard secureKeyboard;

    private LinearLayout keyboardLayout;
    private TextView hideKeyboardText;
    boolean enabled = true;

    /**
     * Set once from the "isBinded" extra and never changed here. When false, a successful
     * registration only shows the gesture dialog. When true, it starts the login chain, and the
     * final step also sends a bind-success broadcast.
     */
    boolean binded = false;

    private SharedPreferences prefs;

    /**
     * Declared final and set from a literal, so it is a compile-time constant and can be used as a
     * case label in ResponseCallback's switch. It is the id given to the registration request
     * itself.
     */
    private final int successCode = 200;

    /**
     * Written when a reply arrives under id 8 and read when the id 5 reply comes back, so those
     * two steps must run in that order. The id 7 branch uses its own local token instead.
     */
    private String token = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unregister_stepthree);
        // The user name and login password come from the previous step. The login password is
        // later compared against the pay password and sent in the registration body.
        userName = this.getIntent().getStringExtra("strUserName");
        smsCode = this.getIntent().getStringExtra("smgstr");
        loginPwd = this.getIntent().getStringExtra("loginpwd");

        binded = this.getIntent().getBooleanExtra("isBinded", false);

        context = this;
        activity = this;
        // Must run after setContentView, because every view lookup in initViews depends on the
        // inflated layout.
        initViews();
    }

    public void initViews() {
        // 初始化ActionBar
        showBackButton();
        setTitleText("设置手机支付密码");
        payPwdEdit = (EditText) findViewById(R.id.et_pay_pwd);// 与图片显示与隐藏有关
        surePayPwdEdit = (EditText) findViewById(R.id.et_sure_pay_pwd);
        pwdTipText = (TextView) findViewById(R.id.tv_pwd_tip);
        showPwdImage = (ImageView) findViewById(R.id.show_password_imv);
        showAffirmImage = (ImageView) findViewById(R.id.show_affirm_imv);
        keyboardLayout = (LinearLayout) findViewById(R.id.showTv);
        hideKeyboardText = (TextView) findViewById(R.id.tv_keyboard_hide);

        // Both password fields start masked. The eye toggles further down switch between this type
        // and the visible-password variation.
        payPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // When the field gains focus, the system soft input is hidden and a new SecureKeyboard is
        // bound to this field. A fresh instance is created each time the field gains focus. Losing
        // focus hides whichever keyboard instance the field holds at that moment.
        payPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(
                                payPwdEdit.getWindowToken(), 0);
                    }
                    secureKeyboard = new SecureKeyboard(activity, context,
                            payPwdEdit);
                    // Moves the cursor to the end of the text, so characters typed on the secure
                    // keyboard are appended.
                    payPwdEdit.setSelection(payPwdEdit.getText().toString()
                            .length());
                    // The input type is saved before disableSoftInput and put back after the
                    // keyboard is shown. This keeps the field's masked or visible password setting
                    // whatever disableSoftInput changes.
                    int inputback = payPwdEdit.getInputType();
                    disableSoftInput(payPwdEdit);
                    secureKeyboard.showKeyboard();
                    payPwdEdit.setInputType(inputback);

                    // Resets the rule hint to gray. A failed submit draws attention to this hint
                    // with the shake animation.
                    pwdTipText
                            .setTextColor(getResources().getColor(
                                    R.color.TextColorGray));

                } else {
                    secureKeyboard.hideKeyboard();
                }

            }
        });

        // Touch does the same setup as gaining focus, so a field that already has focus still gets
        // the secure keyboard when tapped again.
        payPwdEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(payPwdEdit.getWindowToken(), 0);
                }
                secureKeyboard = new SecureKeyboard(activity, context,
                        payPwdEdit);
                payPwdEdit.setSelection(payPwdEdit.getText().toString()
                        .length());

                int inputback = payPwdEdit.getInputType();
                disableSoftInput(payPwdEdit);
                secureKeyboard.showKeyboard();
                payPwdEdit.setInputType(inputback);

                // Returning false lets the EditText handle the touch as usual, so it still takes
                // focus and places the cursor.
                return false;
            }
        });

        hideKeyboardText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides only the keyboard container layout. The SecureKeyboard instance and the
                // field's focus stay as they are.
                keyboardLayout.setVisibility(View.GONE);

            }
        });

        surePayPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Works like the pay-password focus handler, but binds the secure keyboard to the
        // confirmation field.
        surePayPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(
                                surePayPwdEdit.getWindowToken(), 0);
                    }
                    secureKeyboard = new SecureKeyboard(activity, context,
                            surePayPwdEdit);
                    surePayPwdEdit.setSelection(surePayPwdEdit.getText()
                            .toString().length());
                    int inputback = surePayPwdEdit.getInputType();
                    disableSoftInput(surePayPwdEdit);
                    secureKeyboard.showKeyboard();
                    surePayPwdEdit.setInputType(inputback);

                    pwdTipText
                            .setTextColor(getResources().getColor(
                                    R.color.TextColorGray));

                } else {
                    secureKeyboard.hideKeyboard();
                }

            }
        });

        // Same touch handling as the first field, applied to the confirmation field.
        surePayPwdEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(surePayPwdEdit.getWindowToken(),
                            0);
                }
                secureKeyboard = new SecureKeyboard(activity, context,
                        surePayPwdEdit);
                surePayPwdEdit.setSelection(surePayPwdEdit.getText().toString()
                        .length());

                int inputback = surePayPwdEdit.getInputType();
                disableSoftInput(surePayPwdEdit);
                secureKeyboard.showKeyboard();
                surePayPwdEdit.setInputType(inputback);

                return false;
            }
        });

        surePayPwdEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            // Runs after each edit of the confirmation field and copies the first field's current
            // text into payPwd. Submission reads the EditTexts directly, not this field.
            public void afterTextChanged(Editable s) {
                payPwd = payPwdEdit.getText().toString();
            }
        });

        // affirmPwdVisible holds the state before the click. If it was true, the field goes back
        // to masked input and the plain eye icon; otherwise it shows the text and the selected
        // icon. The flag is flipped last.
        showAffirmImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (affirmPwdVisible) {
                    showAffirmImage
                            .setBackgroundResource(R.drawable.icon_eye);
                    surePayPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);

                } else {
                    showAffirmImage
                            .setBackgroundResource(R.drawable.icon_eye_selected);
                    surePayPwdEdit
                            .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                surePayPwdEdit.setSelection(surePayPwdEdit.getText().toString()
                        .length());
                affirmPwdVisible = !affirmPwdVisible;
            }
        });

        // Same toggle as the confirmation field, driven by payPwdVisible for the first field.
        showPwdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payPwdVisible) {
                    showPwdImage
                            .setBackgroundResource(R.drawable.icon_eye);
                    payPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);

                } else {
                    showPwdImage
                            .setBackgroundResource(R.drawable.icon_eye_selected);
                    payPwdEdit
                            .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }
                payPwdEdit.setSelection(payPwdEdit.getText().toString()
                        .length());
                payPwdVisible = !payPwdVisible;
            }
        });

        finishLayout = (RelativeLayout) findViewById(R.id.rl_finish);
        finishButton = (Button) findViewById(R.id.btn_finish);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A second tap that AppUtil.isFastClick() reports as too quick is ignored, which
                // keeps one tap from sending duplicate registrations.
                if (AppUtil.isFastClick()) {
                    return;
                }

                // Checks run in a fixed order and stop at the first failure. Both fields must pass
                // StringUtils.isValidPassword. Then each trimmed field must be non-empty, and the
                // two trimmed values must match. Finally the pay password must differ from
                // loginPwd. For example, if both fields pass the rule and match but equal the
                // login password, a toast appears and nothing is sent.
                try {
                    if (!StringUtils.isValidPassword(payPwdEdit.getText()
                            .toString())
                            || !StringUtils.isValidPassword(surePayPwdEdit
                            .getText().toString())) {
                        // A rule failure shows the rule toast, shakes the hint text and moves
                        // focus to the first field.
                        showToastResource(R.string.pwd_rule);
                        Animation shake = AnimationUtils.loadAnimation(
                                UnionRegistStepThree.this, R.anim.shake);
                        pwdTipText.startAnimation(shake);
                        payPwdEdit.requestFocus();
                    } else if (payPwdEdit.getText().toString().trim()
                            .equals("")) {
                        Toast.makeText(UnionRegistStepThree.this, "支付密码不能为空，请输入！",
                                Toast.LENGTH_SHORT).show();
                        payPwdEdit.requestFocus();
                    } else if (surePayPwdEdit.getText().toString().trim()
                            .equals("")) {
                        Toast.makeText(UnionRegistStepThree.this, "支付确认密码不能为空，请输入！",
                                Toast.LENGTH_SHORT).show();

                        surePayPwdEdit.requestFocus();
                    } else if (!payPwdEdit.getText().toString().trim()
                            .equals(surePayPwdEdit.getText().toString().trim())) {
                        // Only trimmed values are compared here, but submitRegistration sends the
                        // untrimmed text of the first field as the seal.
                        showToastResource(R.string.pay_pwd_nosame);
                    } else if (loginPwd.trim().equals(
                            payPwdEdit.getText().toString().trim())) {
                        showToast("“登录密码”与“支付密码”不可相同！");
                    } else {
                        // submitRegistration is declared to throw, so the catch below logs any
                        // JSON or connection error. No dialog is shown in that case.
                        submitRegistration();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    // 关闭加载框并弹出错误提示
    private void showErrorDialog(String strError) {
        // The loading dialog is dismissed before the message appears, so the two dialogs are never
        // shown together. The single button only cancels the dialog and leaves the user on this
        // screen.
        dismissLoadingDialog();
        showSimpleDialog("提示", strError, "确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }

        });
    }

    // 使用Token登录的回调
    class LoginCallback implements AsyncHttpRequest.ResultCallback {
        /**
         * Receives the reply to requestUserInfo, which the id 7 branch starts. A reply starting
         * with "succ" counts as success. "none" and any other value, including null, show the
         * register-succeeded-login-failed message. "timeout" shows a network message instead.
         */
        @Override
        public void callBack(String result) {

            if (result != null && result.startsWith("succ")) {

                // The name is stored only when neither userName nor loginPwd equals the empty
                // string.
                prefs = getSharedPreferences("userinfo", 0);
                SharedPreferences.Editor editor = prefs.edit();

                // 存储用户名
                if (!"".equals(userName) && !"".equals(loginPwd)) {
                    editor.putString("name", userName);
                    editor.commit();
                }

                // 登录成功设置状态为登录

                CacheManager.getInstance(UnionRegistStepThree.this).putObject("IS_EASYLIFE_LOGIN", true);
                AppConstant.userName = userName;

                try {

                    // The next screen is found by reflection from AppConstant.sessionKey. If the
                    // class is not found, the error is logged and the code below still runs.
                    Intent intent = new Intent(UnionRegistStepThree.this,
                            Class.forName(AppConstant.ACTIVITY_PACKAGE + "."
                                                  + AppConstant.sessionKey));
                    startActivity(intent);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // The session key is cleared after use, so a later login does not jump to the same
                // screen again.
                AppConstant.sessionKey = "";

                // Finishes every step-one, step-two and step-three activity held in the inherited
                // activityStack, this one included, so Back cannot return to the registration
                // flow.
                for (int i = 0; i < activityStack.size(); i++) {
                    if (activityStack.get(i) instanceof UnionRegisterStepOne
                            || activityStack.get(i) instanceof UnionRegisterStepTwo
                            || activityStack.get(i) instanceof UnionRegistStepThree) {
                        activityStack.get(i).finish();
                    }
                }

            } else if (result != null && "none".equals(result)) {

                showErrorDialog("注册成功，登录失败！");

            } else if (result != null && "timeout".equals(result)) {

                showErrorDialog("注册超时，请检查您的网络！");

            } else {

                showErrorDialog("注册成功，登录失败！！");

            }

            // The loading dialog is dismissed on every path. On the error paths, showErrorDialog
            // has already done this.
            dismissLoadingDialog();

        }
    }

    /**
     * One callback class serves every request in the chain, and the id passed to the constructor
     * decides how each reply is read. The chain follows one of two paths. The first is 200, then
     * 100, 8, 5 and 3. The second is 200, then 101, 7 and LoginCallback.
     */
    class ResponseCallback implements UnionHttpConnection.CallbackListener {
        private int callbackId = -1;

        public ResponseCallback(int callbackid) {
            this.callbackId = callbackid;
        }

        @Override
        public void callBack(String result) {
            // A null reply, or one that does not start with "{", is treated as a transport error
            // before any id is checked. No branch below then needs to handle non-JSON text.
            if (result == null || !result.startsWith("{")) {
                showToast("请求出错");
                dismissLoadingDialog();
                return;
            }
            switch (callbackId) {
                case successCode:

                    try {
                        JSONObject json = new JSONObject(result);
                        // Because && binds tighter than ||, either sso_error equal to "true" or
                        // any "exception" key enters the error path. If sso_message is then
                        // missing, getString throws. The catch below handles that and shows the
                        // register-succeeded-bind-failed dialog.
                        if (json.has("sso_error")
                                && "true".equals(json.getString("sso_error"))
                                || json.has("exception")) {

                            // The message is the top-level sso_message plus a comma, followed by
                            // the sso_message of the first failureList entry whose systemId is
                            // "ecpay". For example, a top message "A" with a matching entry "B"
                            // gives "A,B". With no matching entry the result is "A,", and the
                            // comma is removed to give "A".
                            StringBuilder errormessage = new StringBuilder();
                            errormessage.append(json.getString("sso_message")
                                                        + ",");

                            boolean has = false;

                            if (json.has("failureList")
                                    && json.optJSONArray("failureList").length() > 0) {
                                JSONArray jsonarray = json
                                        .getJSONArray("failureList");

                                for (int i = 0; i < jsonarray.length(); i++) {

                                    JSONObject jsonfailed = jsonarray
                                            .getJSONObject(i);

                                    if (jsonfailed.getString("systemId").equals(
                                            "ecpay")) {
                                        errormessage.append(jsonfailed
                                                                    .getString("sso_message"));
                                        has = true;
                                        break;
                                    }
                                }
                            }

                            String message = errormessage.toString();
                            if (!has && message.trim().endsWith(",")) {
                                message = message.substring(0,
                                                            message.length() - 1);
                            }

                            showErrorDialog(message);

                            dismissLoadingDialog();
                            return;

                        } else if (json.has("sucessList")) {

                            // Registration succeeded. An unbound user only gets the gesture
                            // prompt. A bound user starts a login under an id that matches the
                            // cached login flag.
                            if (!binded) {

                                showGestureDialog();
                                return;

                            } else {

                                try {
                                    // A missing cache entry counts as false. Any stored entry is
                                    // cast to Boolean.
                                    boolean isElife = CacheManager.getInstance(UnionRegistStepThree.this).getObject(
                                            "IS_EASYLIFE_LOGIN") == null ? false
                                            : (Boolean) CacheManager.getInstance(UnionRegistStepThree.this).getObject(
                                            "IS_EASYLIFE_LOGIN");

                                    boolean isUnion = CacheManager.getInstance(UnionRegistStepThree.this).getObject(
                                            "IS_UNION_LOGIN") == null ? false
                                            : (Boolean) CacheManager.getInstance(UnionRegistStepThree.this).getObject(
                                            "IS_UNION_LOGIN");

                                    // IS_UNION_LOGIN is checked first, so when both flags are true
                                    // only the id 101 path runs. When neither is set, no request
                                    // is sent and the method returns.
                                    if (isUnion) {

                                        SsoSessionManager
                                                .getInstance(UnionRegistStepThree.this).login(
                                                userName, loginPwd, "ysh",
                                                new ResponseCallback(101));

                                    } else if (isElife) {

                                        SsoSessionManager
                                                .getInstance(UnionRegistStepThree.this).login(
                                                userName, loginPwd, "ecpay",
                                                new ResponseCallback(100));

                                    }
                                    return;

                                } catch (Exception e) {
                                    showErrorDialog("注册成功，绑定失败！");
                                    e.printStackTrace();
                                    return;
                                }

                            }

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                    showErrorDialog("注册成功，绑定失败！");

                    // Reached when the JSON cannot be parsed or neither an error nor "sucessList"
                    // is present. The bind-failed dialog above has already dismissed the loading
                    // dialog.
                    break;

                // Reads the token from an ssoLogin reply and stores it in the field, because the
                // id 5 step needs it after fetching a public key.
                case 8:
                    try {

                        JSONObject json = new JSONObject(result);
                        if (json.has("sso_error")
                                && "true".equals(json.getString("sso_error"))) {
                            showErrorDialog(json.getString("sso_message"));
                            return;
                        }

                        token = json.getString("token");
                        UnionLoginManager.getInstance(
                                UnionRegistStepThree.this).requestPublicKey(
                                new ResponseCallback(5));
                        return;

                    } catch (Exception e) {

                        e.printStackTrace();
                        showErrorDialog("数据解析失败！");

                    }

                    break;

                // A non-empty publicKey is saved to the "pkinfo" preferences before loginWithRsa
                // is called. The id 3 branch later reads that saved key back to check the reply's
                // signature. The errorMsg and generic network-error paths end the chain.
                case 5:
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("publicKey")
                                && !json.optString("publicKey").equals("")) {
                            String publicKey = json.getString("publicKey");
                            prefs = getSharedPreferences("pkinfo", 0);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("publickey", publicKey);
                            edit.commit();

                            UnionLoginManager.getInstance(
                                    UnionRegistStepThree.this).loginWithRsa(publicKey, token,
                                                                                       new ResponseCallback(3));
                            return;

                        } else if (json.has("errorMsg")) {
                            showErrorDialog(json
                                                    .getString("errorMsg"));
                        } else {
                            showErrorDialog(getResources().getString(
                                    R.string.network_error));
                        }
                        dismissLoadingDialog();
                        return;

                    } catch (JSONException e) {

                        e.printStackTrace();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    showErrorDialog("注册成功，登录失败！");

                    break;

                // Runs after the login started with id 100. If the reply has "accounts", it
                // records IS_BIND_UNION, saves the user name and continues with ssoLogin under id
                // 8. Any other reply without an sso error falls through to the bind-failed dialog.
                case 100:

                    try {

                        JSONObject json = new JSONObject(result);
                        if (json.has("sso_error")
                                && "true".equals(json.getString("sso_error"))) {
                            showErrorDialog(json.getString("sso_message"));
                            return;

                        } else if (json.has("accounts")) {

                            CacheManager.getInstance(UnionRegistStepThree.this).putObject("IS_BIND_UNION", true);

                            prefs = getSharedPreferences("userinfo", 0);
                            SharedPreferences.Editor editor = prefs.edit();

                            // 存储用户名
                            if (!"".equals(userName) && !"".equals(loginPwd)) {
                                editor.putString("name", userName);
                                editor.commit();
                            }

                            UnionLoginManager.getInstance(
                                    UnionRegistStepThree.this).ssoLogin("ecpay",
                                                                               new ResponseCallback(
                                                                                       8));

                            return;

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    showErrorDialog("注册成功，绑定失败！");

                    break;

                // This branch mirrors id 100 on the other path. It records IS_BIND_EASYLIFE and
                // continues with ssoLogin under id 7.
                case 101:

                    try {

                        JSONObject json = new JSONObject(result);
                        if (json.has("sso_error")
                                && "true".equals(json.getString("sso_error"))) {
                            showErrorDialog(json.getString("sso_message"));
                            return;

                        } else if (json.has("accounts")) {

                            CacheManager.getInstance(UnionRegistStepThree.this).putObject("IS_BIND_EASYLIFE", true);

                            prefs = getSharedPreferences("userinfo", 0);
                            SharedPreferences.Editor editor = prefs.edit();

                            // 存储用户名
                            if (!"".equals(userName) && !"".equals(loginPwd)) {
                                editor.putString("name", userName);
                                editor.commit();
                            }

                            UnionLoginManager.getInstance(
                                    UnionRegistStepThree.this).ssoLogin("ysh",
                                                                               new ResponseCallback(
                                                                                       7));

                            return;
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    showErrorDialog("注册成功，绑定失败！");

                    break;

                // This token lives only in this branch and is passed straight to requestUserInfo.
                // LoginCallback then finishes the work instead of this switch.
                case 7:

                    try {

                        JSONObject json = new JSONObject(result);
                        if (json.has("sso_error")
                                && "true".equals(json.getString("sso_error"))) {

                            showErrorDialog(json.getString("sso_message"));
                            return;

                        }

                        String token = json.getString("token");

                        UnionLoginManager.getInstance(
                                UnionRegistStepThree.this).requestUserInfo(token,
                                                                                   new LoginCallback());
                        return;

                    } catch (Exception e) {

                        e.printStackTrace();

                        showErrorDialog("数据解析失败！");

                    }

                    break;

                // Final step of the RSA path. The raw reply is checked against its "sign" value
                // using the public key saved in the id 5 step. Any error, whether a failed check,
                // an "error" key or a JSON parse failure, shows a dialog and stops before any
                // login state is set.
                case 3:
                    if (result != null && result.startsWith("{")) {
                        JSONTokener jsonParser = new JSONTokener(result);
                        JSONObject jo;
                        try {
                            jo = (JSONObject) jsonParser.nextValue();

                            prefs = getSharedPreferences("pkinfo", 0);
                            String publickey = prefs.getString("publickey", "");
                            boolean check = SignVerifier.verify(result,
                                                                               publickey, jo.optString("sign"));
                            if (!check) {
                                showErrorDialog(getString(R.string.check_sign_fail));
                                return;
                            }

                            if (jo.has("error")) {
                                showErrorDialog(jo.optString("message"));
                                return;
                            }

                            LoginModel loginmodel = ResponseParser
                                    .parseLogin(result);

                            prefs = getSharedPreferences("unionuserinfo", 0);
                            SharedPreferences.Editor editor = prefs.edit();

                            // 存储用户名
                            if (!"".equals(userName) && !"".equals(loginPwd)) {
                                editor.putString("name", userName);
                                editor.commit();
                            }

                            // The parsed model is cached and copied into the AppConstant globals.
                            CacheManager.getInstance(UnionRegistStepThree.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY,loginmodel);

                            // These AppConstant statics are shared process-wide, so other screens
                            // can read the account id and transfer limits without parsing the
                            // model again.
                            AppConstant.userId = loginmodel.accountId;
                            AppConstant.transferMin = loginmodel.transferMin;
                            AppConstant.transferMax = loginmodel.transferMax;

                            // Sets the flag that the id 200 branch tests first on a later
                            // registration.
                            CacheManager.getInstance(UnionRegistStepThree.this).putObject("IS_UNION_LOGIN", true);

                            AppConstant.userName = loginmodel.accountId;

                            AppConstant.userName = loginmodel.accountName;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorDialog("注册成功，登录失败！");
                            return;
                        }

                        try {
                            // 登录成功设置状态为登录,绑定成功也需要反馈
                            if (binded) {

                                Intent intentBro = new Intent(
                                        "COM.PEONY.EASYLIFE.BINDSUC");
                                sendBroadcast(intentBro);

                                ChatDataManager.getInstance(UnionRegistStepThree.this).resetInstance();

                            }

                            // The destination is built by reflection from
                            // AppConstant.ACTIVITY_PACKAGE and targetActivity. An unknown name is
                            // only logged, and the screens below are finished anyway.
                            Intent intent = new Intent(UnionRegistStepThree.this,
                                    Class.forName(AppConstant.ACTIVITY_PACKAGE + "."
                                                          + AppConstant.sessionKey));
                            startActivity(intent);

                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        // The session key is cleared and the registration screens are finished, as
                        // in LoginCallback. This also runs when the class lookup fails.
                        AppConstant.sessionKey = "";

                        for (int i = 0; i < activityStack.size(); i++) {
                            if (activityStack.get(i) instanceof UnionRegisterStepOne
                                    || activityStack.get(i) instanceof UnionRegisterStepTwo
                                    || activityStack.get(i) instanceof UnionRegistStepThree) {
                                activityStack.get(i).finish();
                            }
                        }

                    }

                    dismissLoadingDialog();
                    break;
                default:
                    break;
            }

            // Every branch that reaches this line without returning has its loading dialog
            // dismissed here.
            dismissLoadingDialog();

        }

    }

    /**
     * 提交注册信息
     *
     * @throws Exception
     */
    private void submitRegistration() throws Exception {

        // The body combines the intent's account id, login password and verifyCode with the
        // pay-password field's raw text as "seal". It also sets fixed autoLogin, availableTime and
        // client_type values. The reply is handled by the successCode (200) branch of
        // ResponseCallback.
        showLoadingDialog();

        JSONObject json = new JSONObject();
        json.put("accountId", userName);
        json.put("password", loginPwd);
        json.put("seal", payPwdEdit.getText().toString());
        json.put("autoLogin", "1");
        json.put("availableTime", "-18000");
        json.put("client_type", "mobile");
        json.put("verifyCode", this.getIntent().getStringExtra("verifyCode"));
        String data = json.toString();
        ServerUrls.getInstance()
                .ssoRegisterUrl();
        // The JSON travels as one string parameter with a "data#,#" prefix, and is posted to the
        // register URL taken from ServerUrls.
        new UnionHttpConnection(UnionRegistStepThree.this)
                .execute(ServerUrls.getInstance().ssoRegisterUrl(), "data#,#" + data,
                         new ResponseCallback(successCode));

    }

    // 注册成功，询问是否设置手势密码
    private void showGestureDialog() {
        // Shown only after a successful unbound registration. Either choice leaves this activity
        // on the stack. Choosing to set a gesture opens GestureEditActivity with the user name,
        // bind flag and source screen. Skipping returns to UnionLogin with CLEAR_TOP, which
        // removes the activities above it.
        showConfirmDialog("提示", "注册成功，是否现在设置手势密码？", "去设置", "先跳过",
                          new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog,
                                                  int which) {

                                  Intent togest = new Intent(
                                          UnionRegistStepThree.this,
                                          GestureEditActivity.class);


                                  togest.putExtra("uname", userName);
                                  togest.putExtra("isBinded", binded);
                                  togest.putExtra("isChangeGesture", "0");
                                  togest.putExtra("intentFrom",
                                                  "UnionRegistStepThree");
                                  startActivity(togest);

                              }
                          }, new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog,
                                                  int which) {

                                  Intent tomain = new Intent(
                                          UnionRegistStepThree.this,
                                          UnionLogin.class);

                                  tomain.putExtra("uname", userName);

                                  tomain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                  startActivity(tomain);

                              }

                          });

        // The user id is set as soon as the dialog is shown, before either button is pressed.
        AppConstant.userId = userName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
