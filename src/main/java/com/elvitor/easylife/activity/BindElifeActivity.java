/*
 * Links an account by signing in with a username and password, then chains the server calls that
 * complete the link. A tap on the login button sends the credentials through SsoSessionManager
 * with a BindRequestListener tagged 101. A JSON reply holding "accounts" marks the binding in
 * CacheManager, saves the username and starts an SSO login tagged 7. That step's token feeds
 * UnionLoginManager.requestUserInfo with a TokenLoginCallback, which on "succ" records the login,
 * closes this screen and opens the activity named by AppConstant.sessionKey. Error replies are
 * reported through showMessage, which also clears the loading dialog, and the password field opens
 * a SecureKeyboard in place of the system keyboard.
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
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:绑定e生活账号的Activity
 */
public class BindElifeActivity extends BaseActivity {

    /**
     * Points at whichever preferences file was used last: initView may switch it from userinfo to
     * unionuserinfo, and the bind callback switches it back to userinfo before saving.
     */
    private SharedPreferences prefs;
    private EditText usernameEdit, passwordEdit;
    /**
     * Replaced with a new SecureKeyboard on each focus gain or touch of the password field; losing
     * focus hides the most recent instance.
     */
    private SecureKeyboard keyBoard;
    RelativeLayout loadingLayout2;
    RelativeLayout menuLayout,bindAccountLayout,loginLayout;

    TextView tipText;
    private LinearLayout tipLayout;

    private TextView keyboardHideText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bindelife);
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
        // Passing 0, 0 removes the transition animation when this screen leaves the foreground.
        this.overridePendingTransition(0, 0);
        super.onPause();
    }

    /**
     * Prefills the username, wires the custom keyboard to the password field and applies intent
     * extras; it reads the views, so onCreate must look them up before calling it.
     */
    private void initView() {
        prefs = getSharedPreferences("userinfo", 0);
        // Prefers the name saved in userinfo; only when that is empty does it fall back to
        // unionuserinfo, which leaves prefs pointing at the latter.
        if (!"".equals(prefs.getString("name", ""))) {
            usernameEdit.setText(prefs.getString("name",""));
            // The password is never restored from preferences, only cleared.
            passwordEdit.setText("");
        }else{
            prefs = getSharedPreferences("unionuserinfo", 0);
            usernameEdit.setText(prefs.getString("name", ""));
            passwordEdit.setText("");
        }
        loadingLayout2 = (RelativeLayout) findViewById(R.id.loadinglayout);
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
                    // Input type 0 is set while the custom keyboard opens so the system keyboard
                    // stays down, then the saved type is put back so the field keeps its original
                    // input behaviour.
                    passwordEdit.setInputType(0);
                    keyBoard.showKeyboard();
                    passwordEdit.setInputType(inputback);
                } else {
                    keyBoard.hideKeyboard();
                }
            }
        });
        // Repeats the focus steps on every touch, since touching a field that already has focus
        // fires no focus change.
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
                // Returning false leaves the event unconsumed, so the EditText still handles the
                // touch itself, such as taking focus or moving the cursor.
                return false;
            }
        });
        keyboardHideText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipLayout.setVisibility(View.GONE);
            }
        });
        // Extras are applied after the saved name, so a "uname" extra overrides it and a "tip"
        // extra replaces the hint text.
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
        // When AppUtil.isFastClick() reports true the tap is dropped, so a quick repeat does not
        // send a second login.
        if(AppUtil.isFastClick()){
            return;
        }
        // Both fields must be non-empty; an empty value in either stops here before any request is
        // sent.
        if ("".equals(usernameEdit.getText().toString()) || "".equals(passwordEdit.getText().toString())) {
            showMessage("请输入用户名，密码！");
        } else {
            if (!"".equals(usernameEdit.getText().toString()) && !"".equals(passwordEdit.getText().toString())) {

                try {
                    // The reply arrives in BindRequestListener with id 101; the loading dialog is
                    // shown only if the request call returns without throwing, and showMessage
                    // dismisses it on the error paths.
                    SsoSessionManager.getInstance(this).login(usernameEdit.getText().toString(), passwordEdit.getText().toString(), "ysh",
                            new BindRequestListener(101));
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
    //点击“绑定e生活”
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
        // Replaces this screen with UnionLogin; the finish() call keeps Back from returning here.
        intent.setClass(this, UnionLogin.class);
        startActivity(intent);
        finish();
    }

    //跳转注册
    public void autoRegister(View v){
        Intent intent = new Intent();
        intent.setClass(this, UnionRegisterStepOne.class);
        // Hands off to registration with isBinded=true and bind="elife", then finishes this
        // screen.
        intent.putExtra("isBinded",true);
        intent.putExtra("bind","elife");
        startActivity(intent);
        finish();
    }

    /**
     * Last step of the bind chain, receiving the result of requestUserInfo; only the exact string
     * "succ" counts as success.
     */
    class TokenLoginCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            if (result != null&&"succ".equals(result)) {
                // The logged-in flag is cached before this screen finishes and the next one opens.
                CacheManager.getInstance(BindElifeActivity.this).putObject("IS_EASYLIFE_LOGIN", true);
                finish();
                //界面跳转
                Intent intent = new Intent();
                try {
                    // The target class name is built at run time, so with a sessionKey of "Foo" it
                    // loads ACTIVITY_PACKAGE + ".Foo"; an empty key yields a name ending in "."
                    // and a ClassNotFoundException. A missing class is only logged, no screen
                    // opens, and sessionKey keeps its value because it is cleared only after
                    // startActivity.
                    intent.setClass(BindElifeActivity.this, Class.forName(AppConstant.ACTIVITY_PACKAGE + "." + AppConstant.sessionKey));
                    startActivity(intent);
                    AppConstant.sessionKey = "";
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                dismissLoadingDialog();
            }else if(result != null&&"none".equals(result)){
                showMessage("绑定成功");
            }else if(result != null&&"timeout".equals(result)){
                showMessage("绑定成功");
            }else{
                showMessage("绑定成功");
            }
        }
    }

    //绑定请求回调
    class  BindRequestListener implements UnionHttpConnection.CallbackListener {

        /**
         * Picks the branch in callBack: 101 handles the password login reply and 7 handles the SSO
         * token reply.
         */
        private int callbackId = -1;

        public BindRequestListener(int callbackid) {
            this.callbackId = callbackid;
        }

        @Override
        public void callBack(String result) {
            // Only replies starting with "{" are parsed as JSON; the plain strings "none" and
            // "timeout" and any other value, null included, go to the failure messages below.
            if (result != null && result.startsWith("{")) {
                switch (callbackId) {
                    case 101: {
                        try {
                            JSONObject accountsResponse = new JSONObject(result);
                            // An sso_error equal to the string "true" takes precedence over every
                            // other field; its sso_message is shown and the chain stops.
                            if(accountsResponse.has("sso_error") && "true".equals(accountsResponse.getString("sso_error"))){
                                showMessage(accountsResponse.getString("sso_message"));
                                return;
                            } else if (accountsResponse.has("accounts")) {
                                // 保存绑定状态
                                CacheManager.getInstance(BindElifeActivity.this).putObject("IS_BIND_EASYLIFE", true);
                                //保存账号
                                prefs = getSharedPreferences("userinfo", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                // The username is saved only while both fields are still
                                // non-empty; otherwise the commit is skipped but the SSO login
                                // still goes ahead.
                                if (!"".equals(usernameEdit.getText().toString()) && !"".equals(passwordEdit.getText().toString())) {
                                    editor.putString("name", usernameEdit.getText().toString());
                                    editor.commit();
                                }
                                //登录
                                UnionLoginManager.getInstance(BindElifeActivity.this).ssoLogin("ysh", new BindRequestListener(7));
                                // Returning here skips the failure message at the end of this
                                // case; the next reply arrives in a new listener with id 7.
                                return;
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached when the reply has neither a true sso_error nor an accounts
                        // field, or when parsing throws.
                        showMessage("绑定失败！");
                        break;
                    }
                    case 7:{//Token登录
                        try {
                            JSONObject tokenResponse = new JSONObject(result);
                            // The token reply gets the same sso_error check as the login reply
                            // before its token is read.
                            if(tokenResponse.has("sso_error") && "true".equals(tokenResponse.getString("sso_error"))){
                                showMessage(tokenResponse.getString("sso_message"));
                                return;
                            }else {
                                // A reply without a "token" field makes getString throw, so user
                                // info is never requested and the catch below runs.
                                String token = tokenResponse.getString("token");
                                // User info is requested with the new token; its result goes to
                                // TokenLoginCallback.
                                UnionLoginManager.getInstance(BindElifeActivity.this).requestUserInfo(token, new TokenLoginCallback());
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
                // A "timeout" result gets a timeout-specific message, while "none" and every other
                // non-JSON value share the generic failure text.
                showMessage("操作失败，网络超时！");
            }else{
                showMessage("操作失败！");
            }
        }
    }

    //---【提示消息】---
    private void showMessage(String msg) {
        // The loading dialog is dismissed before the prompt opens, so each result reported through
        // here also ends the busy state.
        dismissLoadingDialog();
        showSimpleDialog("提示", msg, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }
}
