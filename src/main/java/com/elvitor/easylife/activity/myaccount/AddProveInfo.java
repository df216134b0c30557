/*
 * Collects a real name and an 18-character ID number and, after a confirm dialog from the Save
 * button, sends them to the server encrypted. Confirming calls addRequest, which builds an AspectJ
 * join point and passes the activity and that join point to UnionPublicKeyAspect.checkPublicKey,
 * wrapped in an AddProveInfoInvoker. submitProveInfo takes those same two values and holds the
 * validation, encryption and request. The reply goes to ProveInfoCallback, which checks the
 * reply's signature. It then either shows the server's message or stores the name and ID in the
 * cached login model and closes the screen.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证关联 认证验证页面
 */
public class AddProveInfo extends BaseActivity {

    @ViewInject(R.id.et_prove_name)
    private EditText etProveName;
    @ViewInject(R.id.et_prove_card)
    private EditText etProveCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_prove_info);
        ViewUtils.inject(this);
        setTitleText("用户真实信息");
        showBackButton();
        // Saving does nothing by itself: only the dialog's confirm button goes on to addRequest,
        // while the second button just closes the dialog.
        setRightButton("保存", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmDialog(
                        "",
                        "虚假信息会导致交易失败，\n请您确保身份信息正确无误!",
                        "确认",
                        "再检查一遍",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                addRequest();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Static description of addRequest's execution, filled once by the static initializer;
     * addRequest uses it to create a fresh join point on each call.
     */
    private static JoinPoint.StaticPart ADD_REQUEST_JOIN_POINT
            = null;

    static {
        initJoinPoints();
    }
    private static void initJoinPoints() {
        Factory factory = new Factory(
                "AddProveInfo.java", AddProveInfo.class);
        // The signature names addRequest in this class with no parameters and a void return, so it
        // must be kept in step if that method is renamed or its signature changes.
        ADD_REQUEST_JOIN_POINT = factory.makeSJP(
                "method-execution", factory.makeMethodSig("1", "addRequest",
                        "com.elvitor.easylife.activity.myaccount.AddProveInfo", "", "",
                        "", "void"), 71);
    }

    /**
     * Dismisses the loading dialog first, so the dialog closes for every reply, including a null
     * reply or one not starting with "{", which is otherwise ignored.
     */
    class ProveInfoCallback implements UnionHttpConnection.CallbackListener {

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            if (result != null && result.startsWith("{")) {
                hideError();
                JSONObject jo;
                try {
                    jo = new JSONObject(result);
                    SharedPreferences spPkinfo = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                    String publickey = spPkinfo.getString("publickey", "");
                    // The signature is checked against the key stored in the "pkinfo" preferences
                    // before any field is used, so an unverified reply never shows its message or
                    // changes the login model.
                    if (!SignVerifier.verifySign(result, publickey, jo.optString("sign"))){
                        showSimpleDialog("", getString(R.string.check_sign_fail), "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                    // An error reply must also carry "message"; if that key is missing, get throws
                    // and the exception is only printed, leaving the screen open with no dialog.
                    if (jo.has("error")) {
                        showSimpleDialog("", jo.get("message").toString(),
                                "确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        // The name and ID are read again from the input fields at reply time, then
                        // stored in the global user name and in loginModel, which is cached under
                        // PRE_LOGIN_MODEL_KEY.
                        AppConstant.userName = etProveName.getText().toString();
                        loginModel.accountName = etProveName.getText().toString();
                        loginModel.accountIdCard = etProveCard.getText().toString();
                        CacheManager.getInstance(AddProveInfo.this).putSerializable(
                                AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
                        showToast("验证成功");
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    @UnionPublicKey(hintType = "toast", errorLayoutCode = "-1")
    public void addRequest() {
        try {
            JoinPoint joinPoint = Factory.makeJP(ADD_REQUEST_JOIN_POINT,this,this);
            // The aspect receives a closure instead of the body running here; the array holds the
            // same two values that submitProveInfo takes.
            UnionPublicKeyAspect.getInstance().checkPublicKey(new AddProveInfoInvoker(new Object[]{this,joinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // The throw in front of the call lets the compiler see that the method ends here,
            // although rethrow itself always throws.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable unchecked, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the cast is not checked at run
        // time and the original throwable keeps its own type.
        throw (T) thrown;
    }

    final static void submitProveInfo(final AddProveInfo activity, JoinPoint joinPoint){
        // Checks run in order, and the first failure shows its toast and returns before any
        // loading dialog or request. Only the ID's length is checked: "12345" fails with the
        // 18-digit toast, while any 18 characters pass.
        if (activity.etProveName.getText().toString().equals("")) {
            activity.showToast("姓名不能为空");
            return;
        }
        if (activity.etProveCard.getText().toString().equals("")) {
            activity.showToast("身份证号不能为空");
            return;
        }

        if (activity.etProveCard.getText().toString().length() != 18) {
            activity.showToast("请输入18位身份证号");
            return;
        }

        try {
            activity.showLoadingDialog();
            JSONObject data = new JSONObject();
            data.put("accName", activity.etProveName.getText().toString());
            data.put("accID", activity.etProveCard.getText().toString());

            // A new 16-character AES key is made for each request; the form JSON is AES-encrypted
            // with it and Base64-encoded, and the key is RSA-encrypted with the public key stored
            // by UnionLoginManager.
            String aesKey = SecurityUtil.randomString(16);
            String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(activity).getStoredPublicKey(), aesKey);
            String encryAesData = Base64.encodeToString(AesUtil.encrypt(data.toString(), aesKey), Base64.DEFAULT);

            // The body is a flat string of labels and values, each followed by "#,#": "rsaKey#,#",
            // the encrypted key, "#,#", "rsaData#,#", the encrypted data, "#,#".
            encryAesKey += "#,#";
            encryAesData += "#,#";
            new UnionHttpConnection(activity).execute(ServerUrls.getInstance().ecmResetIdCardUrl(), "rsaKey#,#" + encryAesKey + "rsaData#,#" + encryAesData, activity.new ProveInfoCallback());
            // Returning leaves the loading dialog up until ProveInfoCallback dismisses it; only
            // when building or sending the request throws does control reach the dismissal and
            // failure toast below.
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.dismissLoadingDialog();
        activity.showToastResource(R.string.operation_fail);
    }
}
