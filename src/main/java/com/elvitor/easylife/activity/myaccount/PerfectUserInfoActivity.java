/*
 * Runs a three-page flow in one ViewFlipper that verifies the user's phone, confirms an SMS code
 * and registers a financial account, then starts a payment for the product passed in the intent.
 * Page one sends the phone number and image captcha, page two submits the SMS code, and page three
 * submits name, ID card and phone. Each server call is tagged with a call id, and
 * ResponseCallback.callBack switches on that id to verify the response signature and decide
 * whether to advance a page, show an error or finish. The three encrypted calls go through an
 * annotated wrapper that builds a JoinPoint and passes a closure to
 * UnionPublicKeyAspect.checkPublicKey rather than calling its static *Body method directly. Page
 * changes happen only in the callbacks, never in the click handler, so a page advances only after
 * the server accepts the step.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.Product;
import com.elvitor.easylife.model.ProductManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.NetworkClient;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 完善账户信息
 *
 */
public class PerfectUserInfoActivity extends BaseActivity {

    /**
     * Holds the three pages in flow order, so showNext moves one step forward and showPrevious one
     * step back.
     */
    private ViewFlipper viewFlipper; // 滚动视图
    private View firstPage; // 第一页

    private View secondPage; // 第二页
    private View thirdPage; // 第三页

    /**
     * Read again by showPhoneHint and, as a fallback, by fillAccountInfo.
     */
    private EditText bindPhoneEdit; // 手机号
    private EditText imageCodeEdit; // 验证码
    private ImageView captchaImage; // 图片验证码
    private ImageView refreshImageButton; // 重载图片验证码点击按钮
    private Button sendSmsButton; // 发送短信验证码按钮
    private EditText smsCodeEdit; // 短信验证码
    private TextView phoneHintText; // 短信验证码提示

    private EditText userNameEdit;// 姓名
    private EditText phoneNumEdit;// 手机号
    private EditText idCardEdit;// 身份证号

    // 不同接口调用对应的Id
    private final int captchaCallId = 0;
    /**
     * These ids and captchaCallId tag each ResponseCallback so callBack knows which request
     * answered. They are final fields with constant initializers, which makes them compile-time
     * constants and lets them serve as switch case labels.
     */
    private final int sendSmsCallId = 1;
    private final int requestSmsCallId = 2;
    private final int validateCodeCallId = 3;
    private final int registerCallId = 4;

    /**
     * Used only after a successful registration, as the arguments to startPayment; getStringExtra
     * returns null when the extra is absent, which replaces the empty default.
     */
    private Product product;
    private String buyMoneys = "";

    /**
     * 发送短信验证码
     */
    private static JoinPoint.StaticPart sendSmsCodeJoinPoint;

    /**
     * 提交手机短信验证码
     */
    private static JoinPoint.StaticPart validateCodeJoinPoint;
    /**
     * 注册MMoney账户
     */
    private static JoinPoint.StaticPart registerMMoneyJoinPoint;

    // 初始化 AspectJ 连接点
    static {
        // Runs once at class load, so the three descriptors exist before any wrapper method calls
        // Factory.makeJP with them.
        initJoinPoints();
    }

    // 初始化连接点
    private static void initJoinPoints() {
        // The factory builds one static descriptor per wrapped method, recording its name,
        // declaring class, parameter types and names, and return type; each wrapper combines its
        // descriptor with the current instance and arguments per call.
        Factory factory = new Factory(
                "PerfectUserInfoActivity.java", PerfectUserInfoActivity.class);

        // 发送短信验证码
        sendSmsCodeJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "sendSmsCode",
                        "com.elvitor.easylife.activity.myaccount.PerfectUserInfoActivity", "", "",
                        "", "void"), 193);
        // 提交手机短信验证码
        validateCodeJoinPoint = factory
                .makeSJP("method-execution", factory.makeMethodSig("2", "validateCode",
                        "com.elvitor.easylife.activity.myaccount.PerfectUserInfoActivity", "java.lang.String",
                        "smsCode","", "void"), 227);

        // 注册MMoney账户
        registerMMoneyJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "registerMMoney",
                        "com.elvitor.easylife.activity.myaccount.PerfectUserInfoActivity", "", "", "",
                        "void"), 254);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews, because initViews looks up ViewFlipper01
        // inside it.
        setContentView(R.layout.common_flow);
        initViews();
    }

    public void initViews() {
        setTitle(com.elvitor.easylife.R.string.activity_mmoney_register_title);
        viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

        product = (Product) getIntent().getSerializableExtra("product");

        // The pages are inflated without a parent and then added to the flipper, so child order 0,
        // 1, 2 is the order of the flow.
        firstPage = getLayoutInflater().inflate(R.layout.activity_perfectuserinfo_one, null);
        secondPage = getLayoutInflater().inflate(R.layout.activity_perfectuserinfo_two, null);
        thirdPage = getLayoutInflater().inflate(R.layout.activity_mmoneyregister, null);

        viewFlipper.addView(firstPage);
        viewFlipper.addView(secondPage);
        viewFlipper.addView(thirdPage);

        product = (Product) getIntent().getSerializableExtra("product");
        buyMoneys = getIntent().getStringExtra("buyMoneys");

        // 第一页
        phoneHintText = (TextView) findViewById(R.id.tv_phonenumber);
        // These first-page views are looked up through the activity, which finds them only because
        // the pages were already added to the flipper inside the content view.
        bindPhoneEdit = (EditText) findViewById(R.id.edit_bind_phone);
        imageCodeEdit = (EditText) findViewById(R.id.edit_imagecode);
        captchaImage = (ImageView) findViewById(R.id.imgcode);
        refreshImageButton = (ImageView) findViewById(R.id.imgright);

        // Reloads the image captcha on demand; isFastClick drops rapid repeat taps.
        refreshImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                loadCaptcha();
            }
        });
        // 第二页
        sendSmsButton = (Button) secondPage.findViewById(R.id.sendsmg_btn);
        smsCodeEdit = (EditText) secondPage.findViewById(R.id.smgcode_edit);

        // Asks the server to resend the SMS code; the reply is handled in the requestSmsCallId
        // branch of ResponseCallback.
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestSmsCode();
            }
        });
        // 第三页
        userNameEdit = (EditText) thirdPage.findViewById(R.id.edit_user_name);
        phoneNumEdit = (EditText) thirdPage.findViewById(R.id.edit_phone_num);
        idCardEdit = (EditText) thirdPage.findViewById(R.id.edit_user_identification_card);

        // Same paging rule as onKeyDown: page three goes back to two, page two goes back to one,
        // and page one closes the activity.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                View temp = viewFlipper.getCurrentView();
                if (temp == thirdPage) {
                    viewFlipper.showPrevious();
                } else if (temp == secondPage) {
                    viewFlipper.showPrevious();
                } else
                    PerfectUserInfoActivity.this.finish();
            }
        });

        // Loads the first captcha so page one shows an image as soon as it opens.
        loadCaptcha();
    }

    /**
     * Dispatches on the clicked view's id after the fast-click guard, and checks each field's text
     * after trimming. Each branch only starts a request; the page change waits for the matching
     * callback.
     */
    public void onClick(View v) {

        if (AppUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            // 第一页,请求发送智能短信
            case R.id.btn_to_two:
                // Whitespace-only input such as "   " trims to "" and counts as empty, so it shows
                // the toast instead of sending.
                if (bindPhoneEdit.getText().toString().trim().equals("") ||
                        imageCodeEdit.getText().toString().trim().equals("")) {
                    showToast("手机号和验证码不能为空！");
                } else {
                    sendSmsCode();
                }
                break;
            // 第二页验证
            case R.id.btn_to_three:
                if (smsCodeEdit.getText().toString().trim().equals("")) {
                    showToast("验证码不能为空！");
                } else {
                    validateCode(smsCodeEdit.getText().toString().trim());
                }
                break;
            // 提交注册MMoney账户
            case R.id.btn_perfect_info:
                if (userNameEdit.getText().toString().trim().equals("") ||
                        idCardEdit.getText().toString().trim().equals("") ||
                        phoneNumEdit.getText().toString().trim().equals("")) {
                    showToast("所有信息不可为空！");
                } else {
                    registerMMoney();
                }
                break;
        }
    }

    /**
     * 加载验证码页面
     */
    private void loadCaptcha() {
        // The request has an empty body, and the callback receives only a status string, not the
        // image.
        UnionHttpConnection mConnection = new UnionHttpConnection(this);
        mConnection.execute(ServerUrls.getInstance()
                .ecmSecurityImageCodeUrl(), "", new ResponseCallback(captchaCallId));
    }

    /**
     * Handles the reply to one request; callId is fixed when the callback is created and selects
     * the branch in callBack. Every branch except the captcha one first dismisses the loading
     * dialog.
     */
    private class ResponseCallback implements UnionHttpConnection.CallbackListener {

        // 调用处标志
        private int callId = -1;

        /**
         * 构造方法
         *
         * @param callId 调用处标志
         */
        public ResponseCallback(int callId) {
            super();
            this.callId = callId;
        }

        @Override
        public void callBack(String result) {

            switch (callId) {

                // 获取验证码
                case captchaCallId:
                    // Only the literal "ok" updates the image, which is read from the shared
                    // NetworkClient.lastBitmap. Any other result leaves the previous image in
                    // place.
                    if ("ok".equals(result)) {
                        // 更新验证码内容
                        captchaImage.setBackgroundDrawable(new BitmapDrawable(NetworkClient.lastBitmap));
                    }
                    break;

                // 向手机发送短信
                case sendSmsCallId:

                    dismissLoadingDialog();
                    // Anything not starting with "{" is treated as a failed request instead of
                    // being parsed; the resend and validate branches have no such guard, and a
                    // null result there falls to the generic Exception catch.
                    if (result != null && result.startsWith("{")) {
                        try {
                            // A top-level value that is not an object makes the cast throw
                            // ClassCastException, which the generic catch below absorbs.
                            JSONTokener jsonParser = new JSONTokener(result);
                            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                            String publicKey;
                            // The key comes from the "pkinfo" preferences and defaults to "" when
                            // nothing is stored. The signature is checked against the raw result
                            // text and its "sign" field.
                            SharedPreferences sp = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);

                            publicKey = sp.getString("publickey", "");
                            // 验签
                            if (!SignVerifier.verify(result, publicKey, jsonObject.optString("sign"))) {
                                showToastResource(R.string.check_sign_fail);
                                return;
                            }
                            // 失败显示错误信息
                            if (jsonObject.has("error")) {
                                // opt returns null when "message" is missing, so toString throws a
                                // NullPointerException that the generic catch absorbs, and no
                                // toast appears.
                                showToast(jsonObject.opt("message").toString());
                            }
                            //成功跳转第二页
                            else {
                                // Advances to page two before building the hint, so a hint failure
                                // still leaves page two showing.
                                viewFlipper.showNext();
                                showPhoneHint();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast("请求出错！");
                    }
                    break;

                // 重新发送短信验证码
                case requestSmsCallId:
                    // Dismissed before parsing, so every outcome, including a parse failure,
                    // closes the loading dialog.
                    dismissLoadingDialog();
                    try {
                        JSONTokener jsonParser = new JSONTokener(result);
                        JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                        String publicKey;
                        SharedPreferences sp = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);

                        publicKey = sp.getString("publickey", "");
                        // 验签，失败后关闭页面
                        if (!SignVerifier.verify(result, publicKey, jsonObject.optString("sign"))) {
                            // A failed signature check shows a dialog whose confirm button closes
                            // the activity; the return skips the error and success handling.
                            showSimpleDialog("", getString(R.string.check_sign_fail), "确定",
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    PerfectUserInfoActivity.this.finish();
                                }
                            });
                            return;
                        }
                        // 失败显示错误信息并关闭页面
                        if (jsonObject.has("error")) {
                            showSimpleDialog("", jsonObject.opt("message").toString(), "确定",
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    PerfectUserInfoActivity.this.finish();
                                }
                            });
                        }//成功提示已发送
                        else {
                            // On success the dialog only dismisses, and the user stays on page two
                            // to type the code.
                            showSimpleDialog("", "验证码已发送", "确定",
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // 提交手机短信验证码
                case validateCodeCallId:

                    dismissLoadingDialog();
                    try {
                        JSONTokener jsonParser = new JSONTokener(result);
                        JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                        String publicKey;
                        SharedPreferences sp = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                        publicKey = sp.getString("publickey", "");
                        // 验签
                        if (!SignVerifier.verify(result, publicKey, jsonObject.optString("sign"))) {
                            showSimpleDialog("提示", getString(R.string.check_sign_fail), "确定", null);
                            return;
                        }
                        // 失败显示错误信息
                        if (jsonObject.has("error")) {
                            showSimpleDialog("提示", jsonObject.optString("message"), "确定", null);
                        }//成功 跳转第三页
                        else {
                            // Advances to page three and pre-fills its fields from the login
                            // model.
                            viewFlipper.showNext();
                            fillAccountInfo();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // 注册财务账户
                case registerCallId:
                    dismissLoadingDialog();
                    if (result != null && result.startsWith("{")) {
                        try {
                            // Parsed with the JSONObject constructor, and only JSONException is
                            // caught in this branch.
                            JSONObject jsonObject = new JSONObject(result);
                            String publicKey;
                            SharedPreferences sp = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                            publicKey = sp.getString("publickey", "");
                            // 验签
                            if (!SignVerifier.verify(result, publicKey, jsonObject.optString("sign"))) {
                                showSimpleDialog("提示", getString(R.string.check_sign_fail), "确定", null);
                                return;
                            }
                            // 失败显示错误信息
                            if (jsonObject.has("error")) {
                                showSimpleDialog("提示", jsonObject.optString("message"), "确定", null);
                            }else{
                                // Hands the product and amount to ProductManager to start payment,
                                // then closes this activity.
                                ProductManager.getInstance(PerfectUserInfoActivity.this).startPayment(product, buyMoneys);
                                PerfectUserInfoActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        showToast("数据错误！");
                    }
                    break;
            }

        }
    }

    /**
     * 发送短信验证码
     *
     */
    static final void sendSmsCodeBody(final PerfectUserInfoActivity context, JoinPoint th) {
        // Shows the loading dialog before building the request. The success path returns and
        // leaves the dialog for the callback to dismiss; any exception falls through to the
        // dismiss and error toast below.
        context.showLoadingDialog();

        try {
            JSONObject requestJson = new JSONObject();
            // Both values are trimmed, matching the empty-field check in onClick.
            requestJson.put("imageCode", context.imageCodeEdit.getText().toString().trim());
            requestJson.put("target", context.bindPhoneEdit.getText().toString().trim());

            // A random 16-character AES key is encrypted with the stored RSA public key, and the
            // JSON payload is AES-encrypted with that key and Base64-encoded; Base64.DEFAULT
            // inserts line breaks into long output.
            String aesKey = SecurityUtil.randomString(16);
            String encryAesKey = RsaUtil.encrypt(
                    UnionLoginManager.getInstance(context).getStoredPublicKey(),
                    aesKey);
            String encryAesData = Base64.encodeToString(
                    AesUtil.encrypt(requestJson.toString(), aesKey), Base64.DEFAULT);

            // Builds the body as alternating names and values joined by "#,#"; for key K and data
            // D it is "rsaKey#,#K#,#rsaData#,#D#,#".
            String body = "rsaKey#,#" + encryAesKey + "#,#" + "rsaData#,#"
                    + encryAesData + "#,#";

            UnionHttpConnection mConnection = new UnionHttpConnection(
                    context);
            mConnection.execute(ServerUrls.getInstance()
                            .ecmSecuritySendCodeUrl(), body,
                    context.new ResponseCallback(context.sendSmsCallId));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.dismissLoadingDialog();
        context.showToast("请求出错！");
    }

    /**
     * 发送短信验证码
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    private void sendSmsCode() {
        try {
            // Builds a JoinPoint for this call and packs an args array in the same order as
            // sendSmsCodeBody's parameters, then gives the linked closure to checkPublicKey.
            JoinPoint th = Factory.makeJP(sendSmsCodeJoinPoint,
                    this, this);
            UnionPublicKeyAspect checkPKThread = UnionPublicKeyAspect.getInstance();
            Object[] args = {this, th};
            checkPKThread.checkPublicKey(new PerfectUserInfoTaskOne(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable th) {
            // rethrow lets any Throwable, checked or not, leave this method unchanged without
            // being declared.
            throw rethrow(th);
        }
    }

    /**
     * 重新发送短信验证码
     *
     */
    public void requestSmsCode() {
        UnionHttpConnection mConnection = new UnionHttpConnection(this);
        mConnection.execute(ServerUrls.getInstance()
                .ecmSecurityResendUrl(), "", new ResponseCallback(requestSmsCallId));
    }

    /**
     * 提交智能短信
     *
     * @param smsCode 短信验证码
     */
    static final void validateCodeBody(final PerfectUserInfoActivity context, String smsCode, JoinPoint th) {
        // Follows the same encrypt-and-post steps as sendSmsCodeBody with only the "code" field;
        // failures show a dialog instead of a toast.
        context.showLoadingDialog();

        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("code", smsCode);

            String aesKey = SecurityUtil.randomString(16);
            String encryAesKey = RsaUtil.encrypt(
                    UnionLoginManager.getInstance(context).getStoredPublicKey(),
                    aesKey);
            String encryAesData = Base64.encodeToString(
                    AesUtil.encrypt(requestJson.toString(), aesKey), Base64.DEFAULT);

            String body = "rsaKey#,#" + encryAesKey + "#,#" + "rsaData#,#"
                    + encryAesData + "#,#";

            UnionHttpConnection mConnection = new UnionHttpConnection(
                    context);
            mConnection.execute(ServerUrls.getInstance()
                            .ecmSecurityValidateCodeUrl(), body,
                    context.new ResponseCallback(context.validateCodeCallId));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.dismissLoadingDialog();
        context.showSimpleDialog("提示", "请求出错", "确定", null);
    }

    /**
     * 提交智能短信，用 @UnionPublicKey 注解后，用 UnionPublicKeyAspect 切面进行处理
     *
     * @param smsCode 短信验证码
     *
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    private void validateCode(String smsCode) {
        try {
            JoinPoint th = Factory.makeJP(validateCodeJoinPoint,
                    this, this, smsCode);
            UnionPublicKeyAspect checkPKThread = UnionPublicKeyAspect.getInstance();
            // Array order matches validateCodeBody's parameters: the activity, the code, then the
            // join point.
            Object[] args = {this, smsCode, th};
            checkPKThread.checkPublicKey(new PerfectUserInfoTaskTwo(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * 注册财务账户
     */
    static final void registerMMoneyBody(final PerfectUserInfoActivity context,
            JoinPoint th) {
        // Sends the product id with the three page-three fields, untrimmed. A null product makes
        // getProdId throw, which the generic catch turns into the error dialog.
        context.showLoadingDialog();

        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("productId", context.product.getProdId());
            requestJson.put("accName", context.userNameEdit.getText().toString());
            requestJson.put("accID", context.idCardEdit.getText().toString());
            requestJson.put("accTel", context.phoneNumEdit.getText().toString());
            String aesKey = SecurityUtil.randomString(16);
            String encryAesKey = RsaUtil.encrypt(
                    UnionLoginManager.getInstance(context).getStoredPublicKey(),
                    aesKey);
            String encryAesData = Base64.encodeToString(
                    AesUtil.encrypt(requestJson.toString(), aesKey), Base64.DEFAULT);

            String body = "rsaKey#,#" + encryAesKey + "#,#" + "rsaData#,#"
                    + encryAesData + "#,#";

            UnionHttpConnection mConnection = new UnionHttpConnection(
                    context);
            mConnection.execute(ServerUrls.getInstance()
                            .ecmRegisterFinancialAccountUrl(), body,
                    context.new ResponseCallback(context.registerCallId));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.dismissLoadingDialog();
        context.showSimpleDialog("提示", "请求出错", "确定", null);
    }

    /**
     * 注册财务账户， 用 @UnionPublicKey 注解后，用 UnionPublicKeyAspect 切面进行处理
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
    private void registerMMoney() {
        try {
            JoinPoint th = Factory.makeJP(registerMMoneyJoinPoint,
                    this, this);
            UnionPublicKeyAspect checkPKThread = UnionPublicKeyAspect.getInstance();
            Object[] args = {this, th};
            // Same wrapping as sendSmsCode, with args ordered as registerMMoneyBody's parameters.
            checkPKThread.checkPublicKey(new PerfectUserInfoTaskThree(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * 显示隐藏中间四位后的手机号提示
     *
     */
    private void showPhoneHint() {
        // Keeps the first three and last four of eleven digits, so 12345678901 becomes
        // "123****8901". Input shorter than eleven characters makes substring throw
        // StringIndexOutOfBoundsException.
        String phoneNum = bindPhoneEdit.getText().toString().trim();
        phoneHintText.setText("请输入手机号" + phoneNum.substring(0, 3) + "****" + phoneNum.substring(7, 11) + "的短信验证码");

    }

    /**
     * 默认填充用户信息(有账户手机号则用账户手机号，没有就用绑定的手机号码)
     *
     */
    private void fillAccountInfo() {
        // An account phone number from the login model takes priority; only when it is empty does
        // the phone entered on page one fill the field. Name and ID card always come from the
        // login model.
        if (!BaseActivity.loginModel.accTel.equals("")) {
            phoneNumEdit.setText(BaseActivity.loginModel.accTel);
        } else {
            phoneNumEdit.setText(bindPhoneEdit.getText().toString());
        }

        userNameEdit.setText(BaseActivity.loginModel.accountName);
        idCardEdit.setText(BaseActivity.loginModel.accountIdCard);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps one page back from page two or three and closes the activity on page one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View temp = viewFlipper.getCurrentView();
            if (temp == thirdPage) {
                viewFlipper.showPrevious();
            } else if (temp == secondPage) {
                viewFlipper.showPrevious();
            } else
                PerfectUserInfoActivity.this.finish();
        }
        // Returns true for every key code, so each key event is treated as handled here.
        return true;
    }

    /**
     * The cast to the generic T is erased, so th is thrown as is with no runtime check. The
     * RuntimeException return type lets callers write throw rethrow(th) so the compiler sees that
     * branch end; it never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th)
            throws T {
        throw (T) th;
    }

}
