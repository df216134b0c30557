/*
 * Binds an account through a four-step server chain that ends with a signed RSA login. The login
 * button sends the credentials through SsoSessionManager tagged 100, and an "accounts" reply marks
 * the binding, saves the username and starts an SSO login tagged 8. That step keeps its token in a
 * field and requests a public key tagged 5; the key is stored in pkinfo and passed with the token
 * to loginWithRsa tagged 3. The RSA reply's signature is checked against the stored key; a
 * verified reply without "error" fills CacheManager and AppConstant from a LoginModel, resets and
 * recreates the chat tables, broadcasts COM.PEONY.EASYLIFE.BINDSUC and opens the activity named by
 * AppConstant.sessionKey. Steps 5 and 3 read the token and key saved by the step before them, so
 * the order cannot change.
 */
package com.elvitor.easylife.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.login.UnionRegisterStepOne;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;
import com.elvitor.easylife.database.ChatDataManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description:绑定账号的Activity
 */
public class BindUnionActivity extends BaseActivity {

    /**
     * Reassigned to unionuserinfo, userinfo or pkinfo by whichever step last used it; each use
     * loads the file it needs first.
     */
    SharedPreferences prefs;
    private EditText usernameEdit, passwordEdit;
    private SecureKeyboard keyBoard;
    RelativeLayout loadingLayout3;
    RelativeLayout menuLayout,bindAccountLayout,loginLayout;

    TextView tipText;
    private LinearLayout tipLayout;

    private TextView keyboardHideText;
    /**
     * Empty until the reply with id 8 stores the SSO token; the public-key step passes it to
     * loginWithRsa, so it must be set before that step runs.
     */
    private String token = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bindunion);
        usernameEdit = (EditText) findViewById(R.id.login_user_edit);
        passwordEdit = (EditText) findViewById(R.id.login_passwd_edit);
        tipText = (TextView) findViewById(R.id.login_tiptv);
        tipLayout = (LinearLayout) findViewById(R.id.showTv);
        keyboardHideText = (TextView) findViewById(R.id.tv_keyboard_hide);

        // 隐藏系统自带软件盘，显示自定软键盘
        initView();
    }

    @Override
    protected void onPause() {
        this.overridePendingTransition(0, 0);
        super.onPause();
    }

    private void initView() {
        // Checks unionuserinfo first and falls back to userinfo, the reverse of the order in
        // BindElifeActivity.
        prefs = getSharedPreferences("unionuserinfo", 0);
        if (!"".equals(prefs.getString("name", ""))) {
            usernameEdit.setText(prefs.getString("name",""));
            passwordEdit.setText("");
        }else{
            prefs = getSharedPreferences("userinfo", 0);
            usernameEdit.setText(prefs.getString("name", ""));
            passwordEdit.setText("");
        }
        loadingLayout3 = (RelativeLayout) findViewById(R.id.loadinglayout);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        bindAccountLayout = (RelativeLayout) findViewById(R.id.bindaccount_layout);
        loginLayout = (RelativeLayout) findViewById(R.id.loginlayout);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                    }
                    keyBoard = new SecureKeyboard(activity, context, passwordEdit);
                    passwordEdit.setSelection(passwordEdit.getText().toString().length());
                    int inputback = passwordEdit.getInputType();
                    // The system keyboard is kept away by a zero input type while the
                    // SecureKeyboard opens, and the saved type is restored right after.
                    passwordEdit.setInputType(0);
                    keyBoard.showKeyboard();
                    passwordEdit.setInputType(inputback);
                } else {
                    keyBoard.hideKeyboard();
                }
            }
        });
        // Touching a field that already has focus fires no focus change, so the keyboard steps are
        // repeated here.
        passwordEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                keyBoard = new SecureKeyboard(activity, context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                int inputback = passwordEdit.getInputType();
                disableSoftInput(passwordEdit);
                keyBoard.showKeyboard();
                passwordEdit.setInputType(inputback);
                // Not consuming the event lets the EditText keep its own touch handling.
                return false;
            }
        });
        keyboardHideText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipLayout.setVisibility(View.GONE);
            }
        });
        // A "uname" extra overrides the saved name because it is applied last; a "tip" extra
        // replaces the hint text.
        Intent startIntent = this.getIntent();
        if(startIntent != null){
            String temp = startIntent.getStringExtra("uname");
            if(temp != null){
                usernameEdit.setText(temp);
                passwordEdit.setText("");
            }
            String tip = startIntent.getStringExtra("tip");
            if(tip != null){
                tipText.setText(tip);
            }
        }
    }

    // 登录
    public void login_mainecpay(View v) {
        // A tap is dropped when AppUtil.isFastClick() reports true, so a quick repeat does not
        // send a second login.
        if(AppUtil.isFastClick()){
            return;
        }
        if ("".equals(usernameEdit.getText().toString()) || "".equals(passwordEdit.getText().toString())) {
            showMessage("账号或者密码不能为空，\n请输入后再登录！");
        } else {
            if (!"".equals(usernameEdit.getText().toString()) && !"".equals(passwordEdit.getText().toString())) {
                try {
                    // The reply goes to UnionBindRequestListener with id 100; the loading dialog
                    // appears only after the request call returns without throwing.
                    SsoSessionManager.getInstance(this).login(usernameEdit.getText().toString(), passwordEdit.getText().toString(), "ecpay",
                            new UnionBindRequestListener(100));
                    showLoadingDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 返回
    public void login_back(View v) {
        finish();
    }

    //------【绑定相关】------
    //点击绑定
    public void bind(View v){
        // Hides the menu and reveals the bind and login panels, resetting the hint text.
        menuLayout.setVisibility(View.INVISIBLE);
        bindAccountLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.VISIBLE);
        tipText.setText("请输入用户名和密码");
    }

    //切换到登录页
    public void login_switch(View v){
        Intent intent = new Intent();
        intent.setClass(this, UnionLogin.class);
        startActivity(intent);
        finish();
    }

    //跳转注册
    public void autoRegister(View v){
        Intent intent = new Intent();
        intent.setClass(this, UnionRegisterStepOne.class);
        intent.putExtra("isBinded",true);
        // Hands off to registration with isBinded=true and bind="union", then finishes this
        // screen.
        intent.putExtra("bind","union");
        startActivity(intent);
        finish();
    }

    //绑定请求回调
    class  UnionBindRequestListener implements UnionHttpConnection.CallbackListener {

        /**
         * Selects the branch for each reply: 100 is the password login, 8 the SSO token, 5 the
         * public key and 3 the RSA login; each branch creates the listener for the next id.
         */
        private int callbackId = -1;

        public UnionBindRequestListener(int callbackid) {
            this.callbackId = callbackid;
        }

        @Override
        public void callBack(String result) {
            // JSON is parsed only when the reply starts with "{"; "none", "timeout", null and any
            // other text go to the failure messages at the end.
            if (result != null && result.startsWith("{")) {
                switch (callbackId) {
                    case 100: {
                        try {
                            JSONObject accountsResponse = new JSONObject(result);
                            // An sso_error equal to the string "true" takes precedence, shows
                            // sso_message and ends the chain.
                            if(accountsResponse.has("sso_error") && "true".equals(accountsResponse.getString("sso_error"))){
                                showMessage(accountsResponse.getString("sso_message"));
                                return;
                            } else {
                                if (accountsResponse.has("accounts")) {
                                    // 保存绑定状态
                                    CacheManager.getInstance(BindUnionActivity.this).putObject("IS_BIND_UNION", true);
                                    //保存账号
                                    prefs = getSharedPreferences("unionuserinfo", 0);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // The name goes into unionuserinfo only while both fields are
                                    // still non-empty; the SSO login starts either way.
                                    if (!"".equals(usernameEdit.getText().toString()) && !"".equals(passwordEdit.getText().toString())) {
                                        editor.putString("name", usernameEdit.getText().toString());
                                        editor.commit();
                                    }
                                    //登录
                                    UnionLoginManager.getInstance(BindUnionActivity.this).ssoLogin("ecpay", new UnionBindRequestListener(8));
                                    // Returning skips the failure message after the catch blocks;
                                    // the token reply arrives in a listener with id 8.
                                    return;
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached when the reply has no true sso_error and no accounts field, or
                        // when parsing throws.
                        showMessage("绑定失败！");
                        break;
                    }
                    case 3:{//RSA登录结果
                        // JSONTokener.nextValue returns the top-level value, which is cast to
                        // JSONObject; the "{" check above makes an object the expected case.
                        JSONTokener tokener = new JSONTokener(result);
                        try {
                            JSONObject response = (JSONObject) tokener.nextValue();
                            prefs = getSharedPreferences("pkinfo", 0);
                            // The key was saved to pkinfo by the id 5 branch just before this
                            // login started; with nothing saved the default is an empty string.
                            String publickey = prefs.getString("publickey", "");
                            // The reply's "sign" field is checked against the full raw reply text
                            // with that key; a failed check shows check_sign_fail and ends the
                            // flow without saving anything.
                            if(SignVerifier.verify(result,publickey,response.optString("sign"))){
                                // An "error" key in a verified reply means the login failed even
                                // though the signature matched.
                                if(!response.has("error")){
                                    //登录成功，保存登录信息
                                    LoginModel loginModel = ResponseParser.parseLogin(result);
                                    // The model is cached under PRE_LOGIN_MODEL_KEY and its fields
                                    // copied into AppConstant statics: accountId into both cardNo
                                    // and userId, transferMin into userPhone, transferMax into
                                    // userAvatar and accountName into userToken.
                                    CacheManager.getInstance(BindUnionActivity.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
                                    AppConstant.cardNo = loginModel.accountId;
                                    AppConstant.userPhone = loginModel.transferMin;
                                    AppConstant.userAvatar = loginModel.transferMax;
                                    CacheManager.getInstance(BindUnionActivity.this).putObject("IS_UNION_LOGIN", true);
                                    AppConstant.userId = loginModel.accountId;
                                    AppConstant.userToken = loginModel.accountName;
                                    // resetInstance runs after the AppConstant user fields are set
                                    // and before the three table-creation calls.
                                    ChatDataManager.getInstance(BindUnionActivity.this).resetInstance();
                                    // 建表
                                    ChatDataManager.getInstance(BindUnionActivity.this).createUserChatTable();
                                    ChatDataManager.getInstance(BindUnionActivity.this).createJoinGroupTable();
                                    ChatDataManager.getInstance(BindUnionActivity.this).createUserInfoTable();
                                    // Announces the completed bind to any receiver registered for
                                    // this action.
                                    Intent intentBroad = new Intent("COM.PEONY.EASYLIFE.BINDSUC");
                                    sendBroadcast(intentBroad);
                                    finish();
                                    //界面跳转
                                    Intent intent = new Intent();
                                    try {
                                        // The class name is ACTIVITY_PACKAGE, a dot and
                                        // sessionKey; a missing class is only logged and leaves
                                        // sessionKey unchanged, since it is cleared only after
                                        // startActivity.
                                        intent.setClass(BindUnionActivity.this, Class.forName(AppConstant.ACTIVITY_PACKAGE + "." + AppConstant.sessionKey));
                                        startActivity(intent);
                                        AppConstant.sessionKey = "";
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // This success path does not go through showMessage, so the
                                    // loading dialog is dismissed directly.
                                    dismissLoadingDialog();
                                    return;
                                }else{
                                    //登录失败
                                    showMessage(response.opt("message").toString());
                                }
                            }else{
                                showMessage(getString(R.string.check_sign_fail));
                                return;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        showMessage("绑定成功");
                        break;
                    }
                    case 5:{//获取公钥
                        try{
                            JSONObject keyResponse = new JSONObject(result);
                            // A reply counts as carrying a key only when publicKey is present and
                            // not an empty string; otherwise errorMsg is shown if present, or else
                            // the network_error text.
                            if(keyResponse.has("publicKey")&&!keyResponse.optString("publicKey").equals("")){
                                String publicKey = keyResponse.getString("publicKey");
                                prefs = getSharedPreferences("pkinfo", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Saved for the id 3 branch, which reads it back to verify the
                                // login signature.
                                editor.putString("publickey", publicKey);
                                editor.commit();
                                // Sends the token kept from the id 8 step together with the new
                                // key.
                                UnionLoginManager.getInstance(BindUnionActivity.this).loginWithRsa(publicKey, token, new UnionBindRequestListener(3));
                                return;
                            }else{
                                if(keyResponse.has("errorMsg")){
                                    showMessage(keyResponse.getString("errorMsg"));
                                }else{
                                    showMessage(getResources().getString(R.string.network_error));
                                }
                                return;
                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        showMessage("绑定成功");
                        break;
                    }
                    case 8:{//Token登录，获取Token后请求公钥
                        try {
                            JSONObject tokenResponse = new JSONObject(result);
                            if(tokenResponse.has("sso_error") && "true".equals(tokenResponse.getString("sso_error"))){
                                showMessage(tokenResponse.getString("sso_message"));
                                return;
                            } else {
                                // Kept in the field because the public-key request does not carry
                                // it, and the id 5 branch needs it afterwards for loginWithRsa.
                                token = tokenResponse.getString("token");
                                UnionLoginManager.getInstance(BindUnionActivity.this).requestPublicKey(new UnionBindRequestListener(5));
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showMessage("绑定成功");
                        break;
                    }
                    default:
                        break;
                }
            }else if(result != null&&"none".equals(result)){
                showMessage("操作失败！");
            }else if(result != null&&"timeout".equals(result)){
                showMessage("操作失败，网络超时！");
            }else{
                showMessage("操作失败！");
            }
        }
    }
    //---【提示消息】---
    private void showMessage(String msg) {
        // Every prompt first clears the loading dialog, so error paths that end here also end the
        // busy state.
        dismissLoadingDialog();
        showSimpleDialog("提示", msg, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }
}
