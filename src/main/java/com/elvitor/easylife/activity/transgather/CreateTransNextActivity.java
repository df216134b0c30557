/*
 * Collects a payment password for a deal whose account, amount, note and deal id arrive as Intent
 * extras, sends it to the transfer URL and reports the outcome. The password field uses an in-app
 * SecureKeyboard, created again on each touch or focus while the system soft keyboard is hidden.
 * On confirm, submitSure puts the password, deal id and a fixed version tag into JSON,
 * AES-encrypts it with a key from SecurityUtil.randomString(16), RSA-encrypts that key with the
 * stored public key, and posts both. PaymentResultCallback checks the response signature, then
 * shows a failure, certification or success dialog. The fromDealDetail extra decides which screens
 * in activityStack are finished when the flow ends.
 */
package com.elvitor.easylife.activity.transgather;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.DealDetailActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateTransNextActivity extends BaseActivity {

    EditText passwordInput; // 支付密码
    TextView sureButton; // 确定按钮
    TextView closeButton; // 取消按钮

    String payPassword; // 支付密码
    String account; // 收款方账号
    String amount; // 付款金额
    String instruction; // 付款说明
    String dealId; // 交易ID
    /**
     * Holds the fromDealDetail extra, or "" when it is absent. Only the value "1" selects the
     * deal-detail group of screens to finish; any other value selects the transfer group.
     */
    String dealDetailSource;

    /**
     * Read only in the success branch of PaymentResultCallback, where true replaces the 付款成功
     * message with 取消交易成功 and skips the broadcast.
     */
    boolean isCancelTransfer = false; // 是否取消转账

    /* 键盘控件 */
    private SecureKeyboard secureKeyboard;
    /**
     * Both this field and activity are set to this screen in onCreate. They are passed to
     * SecureKeyboard and used inside listeners, where the bare word this would mean the listener
     * object.
     */
    public Context context;
    public Activity activity;

    RelativeLayout rootLayout;

    private LinearLayout keyboardTipLayout;
    private TextView hideKeyboardTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_transfer_first);
        account = getIntent().getStringExtra("accountstr");
        dealDetailSource = getIntent().getStringExtra("fromDealDetail");
        if(dealDetailSource==null){
            dealDetailSource = "";
        }
        amount = getIntent().getStringExtra("amountstr");
        instruction = getIntent().getStringExtra("instructionstr");
        dealId = getIntent().getStringExtra("dealId");
        activity = this;
        context = this;
        initViews();
    }

    @Override
    protected void onPause() {
        // Zero for both resources turns off the transition animation when this screen is paused.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    public void initViews() {

        rootLayout = (RelativeLayout) findViewById(R.id.create_transfer_first);
        passwordInput = (EditText) findViewById(R.id.dealpwd);

        keyboardTipLayout = (LinearLayout) findViewById(R.id.showTv);
        hideKeyboardTip = (TextView) findViewById(R.id.tv_keyboard_hide);

        // On gaining focus, this hides the system keyboard and builds a new SecureKeyboard bound
        // to the field. It moves the cursor to the end and shows the keyboard. On losing focus, it
        // hides whichever SecureKeyboard instance was created last.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // 隐藏软键盘
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    }

                    secureKeyboard = new SecureKeyboard(activity, context, passwordInput);
                    passwordInput.setSelection(passwordInput.getText().toString().length());
                    // The input type is saved and set to TYPE_NULL only while showKeyboard runs,
                    // so the system keyboard is not raised. It is then restored, so the field
                    // keeps its original input behaviour.
                    int inputback = passwordInput.getInputType();
                    passwordInput.setInputType(InputType.TYPE_NULL);
                    secureKeyboard.showKeyboard();
                    passwordInput.setInputType(inputback);
                } else {
                    // This relies on secureKeyboard having been set by an earlier touch or focus
                    // event.
                    secureKeyboard.hideKeyboard();
                }
            }
        });

        // 自定义键盘
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // 隐藏软键盘
                if (imm != null) {
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                }
                secureKeyboard = new SecureKeyboard(activity, context, passwordInput);
                passwordInput.setSelection(passwordInput.getText().toString().length());
                int inputback = passwordInput.getInputType();
                disableSoftInput(passwordInput);
                secureKeyboard.showKeyboard();

                passwordInput.setInputType(inputback);

                // Returning false lets the EditText handle the touch as usual. When the touch
                // gives the field focus, the focus listener also runs and builds another keyboard.
                return false;
            }
        });

        sureButton = (TextView) findViewById(R.id.dealbtn);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when AppUtil.isFastClick() reports true, so a quick second tap
                // does not submit the payment again.
                if (AppUtil.isFastClick()) {
                    return;
                }
                // The keyboard is hidden before submitSure runs, so a keyboard reopened for an
                // empty password stays open. It is only hidden once a touch or focus on the
                // password field has created it.
                if (secureKeyboard != null) {
                    secureKeyboard.hideKeyboard();
                }
                submitSure(); // 点击确认按钮
            }
        });

        closeButton = (TextView) findViewById(R.id.closebtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                // Choosing 是 finishes the screens of this flow. Choosing 否 only closes the dialog.
                showConfirmDialog("", "是否放弃付款？", "是", "否",
                        new DialogInterface.OnClickListener() { // 确定按钮事件

                            public void onClick(DialogInterface dialog, int which) {
                                // For source "1", every DealDetailActivity, PaymentModeActivity
                                // and CreateTransNextActivity in activityStack is finished.
                                // Otherwise every TransferActivity, CreateTransActivity,
                                // PaymentModeActivity and CreateTransNextActivity is finished. The
                                // loop variable hides the activity field.
                                if("1".equals(dealDetailSource)){//来源是交易明细
                                    for (Activity activity:activityStack) {
                                        if(activity instanceof DealDetailActivity || activity instanceof PaymentModeActivity || activity instanceof CreateTransNextActivity){
                                            activity.finish();
                                        }
                                    }
                                }else{//来源是转账
                                    for (Activity activity:activityStack) {
                                        if(activity instanceof TransferActivity || activity instanceof CreateTransActivity || activity instanceof PaymentModeActivity||activity instanceof CreateTransNextActivity){
                                            activity.finish();
                                        }
                                    }
                                }
                                // Finishes this screen directly as well, so it closes whether or
                                // not it appears in activityStack.
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() { // 取消按钮事件

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
            }
        });

        hideKeyboardTip.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Once hidden, the tip stays gone for the life of this screen unless other code
                // shows it again.
                keyboardTipLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 提交确认支付
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    public void submitSure() {

        // The password is read from the field's text at the moment of submit, not kept up to date
        // as the user types.
        payPassword = passwordInput.getText().toString();

        // An empty password shows a toast and no request is sent. requestFocus gives focus back to
        // the field, and if focus actually moves, the focus listener reopens the secure keyboard.
        if (payPassword.equals("")) {
            Toast.makeText(this, "支付密码不能为空，请输入！", Toast.LENGTH_SHORT).show();
            passwordInput.requestFocus();
            return;
        }

        // The loading dialog stays up until PaymentResultCallback dismisses it.
        showLoadingDialog();

        StringBuilder requestData = new StringBuilder();

        JSONObject rsaData = new JSONObject();

        try {

            // The plain JSON holds three keys: accSeal (the password), dealId and version. It is
            // never sent in clear; only its AES ciphertext is.
            rsaData.put("accSeal", payPassword);
            rsaData.put("dealId", dealId);
            rsaData.put("version", "ecm670710");

            // Hybrid encryption: the JSON is encrypted with this key, and the key itself is
            // RSA-encrypted with UnionLoginManager's stored public key.
            String aesKey = SecurityUtil.randomString(16);

            String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aesKey);

            byte[] cipherBytes = AesUtil.encrypt(rsaData.toString(), aesKey);

            // Base64.DEFAULT adds a line break every 76 output characters and one at the end.
            // These breaks become part of the rsaData value in the request.
            String encryAesData = Base64.encodeToString(cipherBytes, Base64.DEFAULT);

            // The body alternates names and values, each followed by "#,#". For example, key K and
            // data D give "rsaKey#,#K#,#rsaData#,#D#,#".
            requestData.append("rsaKey#,#");
            requestData.append(encryAesKey).append("#,#");
            requestData.append("rsaData#,#");
            requestData.append(encryAesData).append("#,#");

        } catch (Exception e) {
            e.printStackTrace();
        }

        ServerUrls serverUrls = ServerUrls.getInstance();
        UnionHttpConnection httpConnection = new UnionHttpConnection(this);

        // The request runs through UnionHttpConnection, and its outcome reaches
        // PaymentResultCallback.callBack. submitSure returns without waiting for it.
        httpConnection.execute(serverUrls.ecmTransferUrl(), requestData.toString(), new PaymentResultCallback());

    }

    /**
     * 支付请求结果回调
     */
    class PaymentResultCallback implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String result) {

            dismissLoadingDialog();

            // A null result, or one that does not start with "{", is shown as 请求超时. Dismissing
            // that dialog finishes the flow's screens in activityStack.
            if (result == null || !result.startsWith("{")) {

                showSimpleDialog("付款失败", "请求超时", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        if("1".equals(dealDetailSource)){//来源是交易明细
                            for (Activity activity:activityStack) {
                                if(activity instanceof DealDetailActivity || activity instanceof PaymentModeActivity || activity instanceof CreateTransNextActivity){
                                    activity.finish();
                                }
                            }
                        }else{//来源是转账
                            for (Activity activity:activityStack) {
                                if(activity instanceof TransferActivity || activity instanceof CreateTransActivity || activity instanceof PaymentModeActivity||activity instanceof CreateTransNextActivity){
                                    activity.finish();
                                }
                            }
                        }
                    }
                });

                return;
            }

            try {
                JSONTokener jsonParser = new JSONTokener(result);
                // A reply that parses to something other than a JSON object fails this cast. The
                // ClassCastException is caught at the end and no dialog is shown.
                final org.json.JSONObject jo = (org.json.JSONObject) jsonParser.nextValue();

                // The signature key comes from the "publickey" entry in the "pkinfo" preferences.
                // This is a different store from the key used to encrypt the request.
                SharedPreferences sharedPreferences = getSharedPreferences("pkinfo", MODE_PRIVATE);
                String publickey = sharedPreferences.getString("publickey", "");

                // The sign field is checked against the whole raw result string. On failure, only
                // this screen is finished.
                if (!SignVerifier.verify(result, publickey, jo.optString("sign"))) {
                    showSimpleDialog("付款失败", getString(R.string.check_sign_fail) + "！", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            finish();
                        }
                    });
                    return;
                }

                // The presence of either an "error" or an "exception" key marks the reply as a
                // failure, whatever its other fields hold.
                if (jo.has("error") || jo.has("exception")) {

                    // Code "1000" offers to open CertificationActivity. This screen stays open in
                    // both choices, so the user can retry afterwards.
                    if (jo.optString("code").equals("1000")) {
                        showConfirmDialog(getResources().getString(R.string.dialog_title_prompt), getResources().getString(R.string.certification_msg), "确定", "取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(context, CertificationActivity.class));
                                        dialog.dismiss();
                                    }

                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                });

                    } else {
                        // getString throws JSONException when "message" is missing. That exception
                        // is caught below, so no failure dialog appears in that case.
                        showSimpleDialog("付款失败", jo.getString("message") + "！", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                finish();
                            }
                        });
                        dismissLoadingDialog();
                    }

                } else {

                    if (!isCancelTransfer) {
                        // A successful transfer shows 付款成功, and this branch is the only place the
                        // balance broadcast is sent.
                        showSimpleDialog("付款成功", "付款成功！", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                // This tells listeners for "com.elvitor.amount.change" that a
                                // balance may have changed. It is sent before the screens are
                                // closed.
                                Intent intentBroad = new Intent("com.elvitor.amount.change");
                                sendBroadcast(intentBroad);
                                // Uses the same source-based choice of screens to finish as the
                                // close dialog.
                                if("1".equals(dealDetailSource)){//来源是交易明细
                                    for (Activity activity:activityStack) {
                                        if(activity instanceof DealDetailActivity || activity instanceof PaymentModeActivity || activity instanceof CreateTransNextActivity){
                                            activity.finish();
                                        }
                                    }
                                }else{//来源是转账
                                    for (Activity activity:activityStack) {
                                        if(activity instanceof TransferActivity || activity instanceof CreateTransActivity || activity instanceof PaymentModeActivity||activity instanceof CreateTransNextActivity){
                                            activity.finish();
                                        }
                                    }
                                }
                                // Finishes this screen directly too, matching the close dialog.
                                finish();
                            }
                        });
                    } else {
                        // When isCancelTransfer is true, the success reply is shown as a cancelled
                        // deal. The flow's screens are finished but no broadcast is sent.
                        showSimpleDialog("付款成功", "取消交易成功！", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                if("1".equals(dealDetailSource)){//来源是交易明细
                                    for (Activity activity:activityStack) {
                                        if(activity instanceof DealDetailActivity || activity instanceof PaymentModeActivity || activity instanceof CreateTransNextActivity){
                                            activity.finish();
                                        }
                                    }
                                }else{//来源是转账
                                    for (Activity activity:activityStack) {
                                        if(activity instanceof TransferActivity || activity instanceof CreateTransActivity || activity instanceof PaymentModeActivity||activity instanceof CreateTransNextActivity){
                                            activity.finish();
                                        }
                                    }
                                }
                            }
                        });
                    }

                }

            } catch (JSONException e1) {
                // A parse or missing-field error is only printed. The loading dialog has already
                // been dismissed, and the user sees no message.
                e1.printStackTrace();

            } catch (Exception e) {
                // Any other failure, such as the cast above or an error inside SignVerifier, is
                // also only printed.
                e.printStackTrace();
            }
        }

    }

}
