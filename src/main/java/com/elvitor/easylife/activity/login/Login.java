/*
 * Runs the account login screen and then chains up to four network steps, each handled by a
 * callback that starts the next one. Step one sends the typed name and password with request id 2
 * and saves the SSO session id. Step two asks for user info and records the EasyLife login. Step
 * three asks for the SSO session and scans the accounts for an "ecpay" system. If one is found, an
 * ecpay SSO login (8) fetches a token, a public-key request (5) follows, and an RSA login (3)
 * checks the reply's signature before caching the login model. Every ending hides the loading
 * dialog and closes this screen, and opens the next page unless resetLogin is set.
 */
package com.elvitor.easylife.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 账户登陆页
 */
public class Login extends BaseActivity {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private ImageView showPasswordImage;
    private CheckBox rememberCheckBox;
    /**
     * Starts false, so the password begins masked; each accepted click on the eye icon flips it
     * after switching the input type.
     */
    private boolean passwordVisible = false;
    /**
     * Reassigned by several steps to either the "userinfo" or the "pkinfo" preference file, so it
     * holds whichever file was opened last and must be reopened before use.
     */
    SharedPreferences prefs;
    private Context context4;
    private Activity activity3;
    /**
     * Built anew each time the password field gains focus or is touched; it stays null until then,
     * which is why onKeyDown checks it for null.
     */
    private SecureKeyboard keyboardView;
    private LinearLayout tipLayout;
    private TextView hideKeyboardText;
    /**
     * Holds the SSO token from the ecpay login (request 8) until the public key arrives, so the
     * RSA login (request 3) can send it.
     */
    private String token = "";
    /**
     * When true, each ending of the login chain only finishes this screen instead of opening the
     * main or what's-new page.
     */
    private boolean resetLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // context4 and activity3 both point at this activity, so the anonymous listeners can hand
        // it to SecureKeyboard.
        context4 = this;
        activity3 = this;
        usernameEdit = (EditText) findViewById(R.id.login_user_edit);
        passwordEdit = (EditText) findViewById(R.id.login_passwd_edit);
        showPasswordImage = (ImageView) findViewById(R.id.show_password_imv);
        tipLayout = (LinearLayout) findViewById(R.id.showTv);
        hideKeyboardText = (TextView) findViewById(R.id.tv_keyboard_hide);
        setupViews();
        // Read after setupViews; the flag is only consulted in network callbacks, which run after
        // onCreate has returned.
        resetLogin = getIntent().getBooleanExtra("resetLogin", false);
    }

    private void setupViews() {
        // The last saved name is prefilled first; an "uname" intent extra then overrides it and
        // clears the password.
        prefs = getSharedPreferences("userinfo", 0);
        usernameEdit.setText(prefs.getString("name", ""));
        Intent intent = getIntent();
        if (intent != null) {
            String temp = intent.getStringExtra("uname");
            if (temp != null) {
                usernameEdit.setText(temp);
                passwordEdit.setText("");
            }
        }
        // Puts the caret after the prefilled name, for example at position 5 for a five-character
        // name.
        usernameEdit.setSelection(usernameEdit.getText().toString().length());
        // On focus the system keyboard is hidden and a secure keyboard is shown instead; on focus
        // loss it is hidden.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(
                                passwordEdit.getWindowToken(), 0);
                    }
                    keyboardView = new SecureKeyboard(activity3, context4,
                            passwordEdit);
                    passwordEdit.setSelection(passwordEdit.getText().toString()
                            .length());
                    // The input type is read before disableSoftInput and written back afterwards,
                    // so the masked or visible mode chosen with the eye icon survives that call.
                    int inputback = passwordEdit.getInputType();
                    disableSoftInput(passwordEdit);
                    keyboardView.show();
                    passwordEdit.setInputType(inputback);
                } else {
                    keyboardView.hide();
                }
            }
        });
        // Repeats the focus setup so that tapping a field that already has focus still brings up
        // the secure keyboard; returning false lets the EditText handle the touch as well.
        passwordEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                keyboardView = new SecureKeyboard(activity3, context4, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                int inputback = passwordEdit.getInputType();
                disableSoftInput(passwordEdit);
                keyboardView.show();
                passwordEdit.setInputType(inputback);
                return false;
            }
        });
        // AppUtil.isFastClick drops rapid repeat clicks, so one double tap does not flip the mode
        // twice.
        showPasswordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                if (!passwordVisible) {
                    showPasswordImage.setBackgroundResource(R.drawable.icon_eye_selected);
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    showPasswordImage.setBackgroundResource(R.drawable.icon_eye);
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // The caret is put back at the end after the input type changes.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                passwordVisible = !passwordVisible;
            }
        });
        hideKeyboardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clicking the login button checks that both fields are non-empty, resets the bind flags,
     * shows the loading dialog and starts the password login; if that call throws, only the dialog
     * is dismissed.
     */
    public void login_mainecpay(View view) {
        if (AppUtil.isFastClick()) {
            return;
        }
        if ("".equals(usernameEdit.getText().toString()) || "".equals(passwordEdit.getText().toString())) {
            showErrorDialog("账号或者密码不能为空，\n请输入后再登录！");
        } else if ("".equals(usernameEdit.getText().toString()) || "".equals(passwordEdit.getText().toString())) {
            return;
        } else {
            // Both bind flags are cleared before each attempt; later steps set them to true only
            // after the EasyLife login succeeds or an ecpay account is found.
            CacheManager.getInstance(Login.this).putObject("IS_BIND_EASYLIFE", false);
            CacheManager.getInstance(Login.this).putObject("IS_BIND_UNION", false);
            showLoadingDialogWithMessage("正在登录……");
            try {
                // The first two arguments are fixed as an empty string and "ysh"; the reply is
                // handled by LoginResultCallback with request id 2.
                UnionLoginManager.getInstance(Login.this).loginWithPassword(
                        "", "ysh",
                        usernameEdit.getText().toString(),
                        passwordEdit.getText().toString(),
                        new LoginResultCallback(2));
            } catch (Exception e) {
                dismissLoadingDialog();
                e.printStackTrace();
            }
        }
    }

    public void login_back(View view) {
        this.finish();
    }

    /**
     * Finishing after the switch keeps the back key from returning to this screen.
     */
    public void login_switch(View view) {
        Intent intent = new Intent();
        intent.setClass(Login.this, UnionLogin.class);
        startActivity(intent);
        Login.this.finish();
    }

    /**
     * Registration opens on top, and this screen stays in the back stack.
     */
    public void register(View view) {
        Intent intent = new Intent();
        intent.setClass(this, UnionRegisterStepOne.class);
        startActivity(intent);
    }

    /**
     * Handles the SSO session reply. A non-JSON reply ends the flow at once. A JSON reply with no
     * "sso_error" key is searched for an ecpay account. For example, accounts
     * [{systemId:"x"},{systemId:"ecpay"}] match at index 1, which sets IS_BIND_UNION and starts
     * the ecpay SSO login.
     */
    class UnionAccountsCallback implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String responseTxt) {
            if (responseTxt == null || !responseTxt.startsWith("{")) {
                if (!resetLogin) {
                    openNextPage();
                }
                dismissLoadingDialog();
                Login.this.finish();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(responseTxt);
                // 查询接口请求失败时，跳过绑定判断，直接进入下一页
                if (!jsonObject.has("sso_error")) {
                    // getJSONArray throws if "accounts" is missing; the catch then falls through
                    // to the no-binding ending below.
                    JSONArray jsonArray = jsonObject.getJSONArray("accounts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject accountJson = jsonArray.getJSONObject(i);
                        if ("ecpay".equals(accountJson.getString("systemId"))) {
                            CacheManager.getInstance(Login.this).putObject("IS_BIND_UNION", true);
                            UnionLoginManager.getInstance(Login.this).ssoLogin("ecpay", new LoginResultCallback(8));
                            // Returning here leaves the loading dialog up while the request 8 step
                            // runs.
                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 没有绑定联盟账号，直接进入下一页
            if (!resetLogin) {
                openNextPage();
            }
            dismissLoadingDialog();
            Login.this.finish();
        }
    }

    /**
     * One class serves four steps chosen by requestId: 2 is the password login, 8 the ecpay SSO
     * login, 5 the public-key fetch and 3 the RSA login. Replies that do not start with "{" skip
     * the switch and go to the error-dialog branches at the bottom.
     */
    class LoginResultCallback implements UnionHttpConnection.CallbackListener {

        private int requestId = -1;

        public LoginResultCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void callBack(String responseTxt) {
            if (responseTxt != null && responseTxt.startsWith("{")) {
                switch (requestId) {
                    case 2:
                        try {
                            JSONObject jsonObject1 = new JSONObject(responseTxt);
                            // Only the exact string "true" counts as failure; any other
                            // "sso_error" value goes down the success path.
                            if (jsonObject1.has("sso_error") && "true".equals(jsonObject1.getString("sso_error"))) {
                                // 登录失败
                                showErrorDialog(jsonObject1.getString("sso_message"));
                            } else {
                                // getString throws if "token" or "sessionId" is missing, which
                                // ends in the catch and the "data error" dialog.
                                String loginToken = jsonObject1.getString("token");
                                prefs = getSharedPreferences("pkinfo", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("ssosessionid",
                                        jsonObject1.getString("sessionId"));
                                editor.commit();
                                // The loading dialog stays open; EasylifeLoginCallback carries the
                                // flow on.
                                UnionLoginManager.getInstance(Login.this).requestUserInfo(loginToken, new EasylifeLoginCallback());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorDialog("登录失败，数据错误！");
                        }
                        break;
                    // A missing or empty publicKey skips the RSA step and ends the flow right
                    // away.
                    case 5:
                        try {
                            JSONObject json = new JSONObject(responseTxt);
                            if (!json.has("publicKey")
                                    || json.optString("publicKey").equals("")) {
                                dismissLoadingDialog();
                                if (!resetLogin) {
                                    openNextPage();
                                }
                                finish();
                                break;
                            }
                            // The key is saved to "pkinfo" so that request 3 can read it back to
                            // verify the signature.
                            String publickey = json.getString("publicKey");
                            prefs = getSharedPreferences("pkinfo", 0);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("publickey", publickey);
                            editor.commit();
                            // Sends the token saved by request 8 together with the new key.
                            UnionLoginManager.getInstance(Login.this).loginWithRsa(publickey, token,
                                    new LoginResultCallback(3));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached only when parsing threw. With resetLogin false, openNextPage
                        // both opens the page and finishes this screen.
                        dismissLoadingDialog();
                        if (!resetLogin) {
                            openNextPage();
                        } else {
                            finish();
                        }
                        break;
                    case 3:
                        if (responseTxt == null || !responseTxt.startsWith("{")) {
                            break;
                        }
                        // A reply starting with "{" is parsed by nextValue as a JSONObject, so the
                        // cast holds; malformed text throws a JSONException instead.
                        JSONTokener tokener = new JSONTokener(responseTxt);
                        try {
                            JSONObject jo = (JSONObject) tokener.nextValue();
                            prefs = getSharedPreferences("pkinfo", 0);
                            String publickey = prefs.getString("publickey", "");
                            // Verification uses the key stored by request 5 and the reply's "sign"
                            // field; optString yields an empty string when "sign" is absent.
                            if (!SignVerifier.verify(
                                    responseTxt, publickey, jo.optString("sign"))) {
                                dismissLoadingDialog();
                                showToastResource(R.string.check_sign_fail);
                                if (!resetLogin) {
                                    openNextPage();
                                }
                                finish();
                                break;
                            }
                            // An "error" key ends the flow without storing anything.
                            if (jo.has("error")) {
                                //登录失败
                                dismissLoadingDialog();
                                if (!resetLogin) {
                                    openNextPage();
                                }
                                finish();
                            } else {
                                // The parsed model is cached under PRE_LOGIN_MODEL_KEY and also
                                // copied into the static AppConstant fields that other screens
                                // read.
                                loginModel = ResponseParser.parseLogin(responseTxt);
                                CacheManager.getInstance(Login.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
                                AppConstant.userId = loginModel.accountId;
                                AppConstant.transferMin = loginModel.transferMin;
                                AppConstant.transferMax = loginModel.transferMax;
                                CacheManager.getInstance(Login.this).putObject("IS_UNION_LOGIN", true);
                                AppConstant.userId = loginModel.accountId;
                                AppConstant.userName = loginModel.accountName;
                                // A gesture-password record keyed by the typed name is created
                                // only if none exists, with gestures off and the avatar from the
                                // model; an existing record is left as it is.
                                GesPwdBean gespwdbean = GesPwdDao.getInstance().findByAccId(Login.this, usernameEdit.getText().toString());
                                if (gespwdbean == null) {
                                    gespwdbean = new GesPwdBean();
                                    gespwdbean.accId = usernameEdit.getText().toString();
                                    gespwdbean.isGes = false;
                                    gespwdbean.avator = loginModel.accHead;
                                    GesPwdDao.getInstance().saveOrUpdate(Login.this, gespwdbean);
                                }
                                // Records "union_elife" as the user mold, while a plain EasyLife
                                // login records "elife".
                                UnionLoginManager.getInstance(Login.this).saveUserMold(usernameEdit.getText().toString(), "union_elife");
                                dismissLoadingDialog();
                                if (!resetLogin) {
                                    openNextPage();
                                }
                                finish();
                            }
                            // Returning skips the cleanup below, which only the JSONException path
                            // reaches.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismissLoadingDialog();
                        if (!resetLogin) {
                            openNextPage();
                        }
                        finish();
                        break;
                    // A failed ecpay SSO login ends the flow; on success the token is kept and the
                    // public key is requested under id 5.
                    case 8:
                        try {
                            JSONObject jsonObject1 = new JSONObject(responseTxt);
                            if (jsonObject1.has("sso_error") && "true".equals(jsonObject1.getString("sso_error"))) {
                                // 登录失败，有可能联盟账号需要绑定
                                dismissLoadingDialog();
                                if (!resetLogin) {
                                    openNextPage();
                                }
                                finish();
                            } else {
                                token = jsonObject1.getString("token");
                                UnionLoginManager.getInstance(Login.this).requestPublicKey(new LoginResultCallback(5));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissLoadingDialog();
                            if (!resetLogin) {
                                openNextPage();
                            }
                            finish();
                        }
                        break;
                }

            } else if (responseTxt != null && "none".equals(responseTxt)) {
                // 登录失败！
                showErrorDialog("登录失败！");
            } else if (responseTxt != null && "timeout".equals(responseTxt)) {
                // 登录超时，请检查您的网络！
                showErrorDialog("登录超时，请检查您的网络！");
            } else {
                // Covers a null reply and any non-JSON text other than the literals "none" and
                // "timeout".
                showErrorDialog("登录失败！");
            }
        }
    }

    /**
     * A reply starting with "succ" counts as success. The name is saved and "elife" is recorded
     * only when both fields are non-empty. The flags and userId are then set, an empty LoginModel
     * is cached and the SSO session request passes control to UnionAccountsCallback.
     */
    class EasylifeLoginCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String responseTxt) {
            if (responseTxt != null && responseTxt.startsWith("succ")) {
                prefs = getSharedPreferences("userinfo", 0);
                SharedPreferences.Editor editor = prefs.edit();
                if (!"".equals(usernameEdit.getText().toString())
                        && !"".equals(passwordEdit.getText().toString())) {
                    editor.putString("name", usernameEdit.getText().toString());
                    editor.commit();
                    UnionLoginManager.getInstance(Login.this).saveUserMold(usernameEdit.getText().toString(), "elife");
                }
                // 记录easylife账户的字段为true
                CacheManager.getInstance(Login.this).putObject("IS_EASYLIFE_LOGIN", true);
                CacheManager.getInstance(Login.this).putObject("IS_BIND_EASYLIFE", true);
                // userId is set to the typed name here; request 3 may later replace it with the
                // account id from the parsed model.
                AppConstant.userId = usernameEdit.getText().toString();
                loginModel = new LoginModel();
                CacheManager.getInstance(Login.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
                try {
                    SsoSessionManager.getInstance(Login.this).requestSession(new UnionAccountsCallback());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (responseTxt != null && "none".equals(responseTxt)) {
                // 登录失败！
                showErrorDialog("登录失败！");
            } else if (responseTxt != null && "timeout".equals(responseTxt)) {
                // 登录超时，请检查您的网络！
                showErrorDialog("登录超时，请检查您的网络！");
            } else {
                // Covers a null reply and any text that is neither a "succ" prefix nor the literal
                // "none" or "timeout".
                showErrorDialog("登录失败！");
            }
        }
    }

    /**
     * Dismisses the loading dialog before showing the message, so the error is not left behind the
     * spinner; the single button only closes the dialog.
     */
    private void showErrorDialog(String msg) {
        dismissLoadingDialog();
        showSimpleDialog("", msg, "确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void openNextPage() {
        // "fristload" defaults to true, so the first run goes to Whatsnew and later runs go to
        // MainActivity; this method only reads the flag and never sets it.
        SharedPreferences pre = getSharedPreferences("checkFirstLog", MODE_PRIVATE);
        boolean frist = pre.getBoolean("fristload", true);
        Intent intent;
        if (!frist) {
            intent = new Intent(Login.this, MainActivity.class);
        } else {
            intent = new Intent(Login.this, Whatsnew.class);
        }
        startActivity(intent);
        // Finishing here removes the login screen from the back stack once the next page starts.
        finish();
    }

    /**
     * The back key first closes a visible secure keyboard and finishes the screen only when no
     * keyboard is showing; the method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardView != null && keyboardView.isShowing()) {
                keyboardView.hide();
            } else {
                finish();
            }
        }
        return false;
    }
}
