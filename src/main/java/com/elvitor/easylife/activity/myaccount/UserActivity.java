/*
 * Shows the user centre with nickname, account id and avatar. Each onStart runs refreshUserInfo,
 * which fills views from the inherited loginModel. When the cached IS_BIND_UNION or IS_UNION_LOGIN
 * flag is true, it also calls getUserInfo. That method wraps the activity, account id and a join
 * point into a UserActivityTask closure for UnionPublicKeyAspect, and requestUserInfo takes those
 * same values to post an encrypted query. UserInfoCallback verifies the reply, caches the parsed
 * LoginModel and updates the views. Tapping personal info opens it directly or first fetches the
 * SSO session, whose callback sets bind flags and posts the view id to the handler.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.BindUnionActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * 个人中心
 */
public class UserActivity extends BaseActivity {
    /**
     * Static part of the getUserInfo join point, built once in the static initializer and combined
     * with each call's instance and accId.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart getUserInfoJoinPoint;

    TextView nickNameView;
    TextView emailView;
    TextView settingView;
    ImageView avatarView;
    private Handler handler;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory;
        // Records getUserInfo as a public void method that takes String accId and declares
        // java.lang.Exception.
        getUserInfoJoinPoint = (factory = new org.aspectj.runtime.reflect.Factory("UserActivity.java", UserActivity.class))
                .makeSJP("method-execution",
                factory.makeMethodSig("1", "getUserInfo", "com.elvitor.easylife.activity.myaccount.UserActivity", "java.lang.String",
                "accId", "java.lang.Exception", "void"), 131);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setTitleText("用户");

        nickNameView = (TextView) findViewById(R.id.myaccount);
        settingView = (TextView) findViewById(R.id.setting);
        emailView = (TextView) findViewById(R.id.tv_email);
        avatarView = (ImageView) findViewById(R.id.iv_myavator);//头像

        showBackButton();

        // Created in onCreate without a Looper argument, so it binds to the creating thread's
        // looper. Messages posted by BindStatusCallback are handled there, with msg.what carrying
        // the tapped view id.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                openPersonInfo(msg.what);
            }
        };
    }

    private void refreshUserInfo() {
        if (loginModel != null) {
            // The nickname falls back from accNick to accountName to a placeholder; for example,
            // an empty accNick with accountName abc shows abc.
            if (null != loginModel.accNick && !loginModel.accNick.equals("")) {
                nickNameView.setText(loginModel.accNick);
            } else if (null != loginModel.accountName && !"".equals(loginModel
                    .accountName)) {
                nickNameView.setText(loginModel.accountName);
            } else {
                nickNameView.setText("未设置昵称");

            }
            // The account id view shows loginModel.accountId, or AppConstant.userId when that is
            // null or empty.
            if (loginModel.accountId != null && !loginModel.accountId.equals
                    ("")) {
                emailView.setText(loginModel.accountId);
            } else {
                emailView.setText(AppConstant.userId);
            }
        }
        //已绑定或已联合登录时获取用户信息
        Boolean isBindUnion = (Boolean) (CacheManager.getInstance(this)
                .getObject("IS_BIND_UNION") == null ? false : CacheManager.getInstance
                (this)
                .getObject("IS_BIND_UNION"));
        // A flag missing from the cache counts as false, for this flag and the bind flag above.
        Boolean isUnionLogin = (Boolean) (CacheManager.getInstance(this)
                .getObject("IS_UNION_LOGIN") == null ? false : CacheManager
                .getInstance(this).getObject("IS_UNION_LOGIN"));

        // Only bound or union-logged users trigger a server fetch; everyone else keeps the locally
        // filled views.
        if (isBindUnion || isUnionLogin) {
            try {
                // UserInfoCallback closes this dialog on the normal path; the code below closes it
                // when getUserInfo throws.
                showLoadingDialog();

                String mobileNo;
                // The query id uses the same fallback as the account id view: accountId, else
                // AppConstant.userId.
                if (loginModel.accountId != null && !loginModel
                        .accountId.equals("")) {
                    mobileNo = loginModel.accountId;
                } else {
                    mobileNo = AppConstant.userId;
                }
                getUserInfo(mobileNo);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when getUserInfo threw; it closes the dialog and shows the error layout
            // with its retry button.
            dismissLoadingDialog();
            onRequestError("-1", "");

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so returning from a screen such as nickname
        // editing refreshes the views.
        refreshUserInfo();
    }

    /**
     * Errors thrown inside are handled by UnionPublicKeyAspect and shown through the error layout.
     */
    @UnionPublicKey(errorLayoutCode = "-1", hintType = "errorLayout")
    public void getUserInfo(String accId) throws Exception {
        try {
            // Unlike the nickname screen's updateRequest join point, this one carries accId as its
            // single argument.
            org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(getUserInfoJoinPoint, this, this, accId);
            UnionPublicKeyAspect aspect = UnionPublicKeyAspect.getInstance();
            // Order matches requestUserInfo's parameters: activity, accId, join point.
            Object[] args = {this, accId, joinPoint};
            aspect.checkPublicKey(new UserActivityTask(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // Lets checked throwables from the aspect escape unchanged; the declared Exception
            // covers them for callers.
            throw rethrow(throwable);
        }
    }

    /**
     * Sends a JSON body holding only accId, using the same hybrid scheme as the nickname update: a
     * random 16-character AES key encrypts the JSON, and the stored RSA public key encrypts that
     * key.
     */
    static final void requestUserInfo(UserActivity context, String accId, org.aspectj.lang.JoinPoint joinPoint) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("accId", accId);

            String aesKey = SecurityUtil.randomString(16);
            String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(context)
                    .getStoredPublicKey(), aesKey);
            String encryAesData = Base64.encodeToString(AesUtil.encrypt
                    (obj.toString(), aesKey), Base64.DEFAULT);
            // Uses the same tagged layout as the nickname request, with #,# after each tag and
            // each value.
            String encrpyedResult = "rsaKey#,#" + encryAesKey + "#,#" + "rsaData#,#" +
                    encryAesData + "#,#";

            UnionHttpConnection unionHttpConnection
                    = new UnionHttpConnection(context);
            unionHttpConnection.execute(ServerUrls.getInstance()
                            .ecmFindAccountUrl(),
                    encrpyedResult, context.new UserInfoCallback());
            // On success, the loading dialog is left for UserInfoCallback to close.
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception: it closes the dialog and shows the error layout.
        context.dismissLoadingDialog();
        context.onRequestError("-1", "");
    }

    @Override
    public void onRequestError(String errorCode, String errorMsg) {
        // The retry button queries with AppConstant.userId rather than loginModel.accountId. If
        // getUserInfo throws at once, the same error layout is shown again.
        showError(-1, getString(R.string.no_return_data_error), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog();
                try {
                    getUserInfo(AppConstant.userId);
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestError("-1", "");
                }
            }
        });
    }

    /**
     * Handles the SSO session reply requested from onClick; a null or non-JSON reply is dropped
     * silently and nothing opens.
     */
    class BindStatusCallback implements UnionHttpConnection.CallbackListener {
        /**
         * Serves as Message.what so openPersonInfo knows which row was tapped; the constructor
         * replaces the -1.
         */
        private int viewId = -1;

        public BindStatusCallback(int viewid) {
            this.viewId = viewid;
        }

        @Override
        public void callBack(String result) {
            if (result == null || !result.startsWith("{")) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("sso_error")) {
                    String sso_code = jsonObject.getString("sso_code");
                    // Only these sso_code values send the user to UnionLogin; any other sso_error
                    // reply does nothing.
                    if ("500".equals(sso_code) || "202".equals(sso_code) || "201".equals(sso_code) || "203".equals(sso_code)
                            || "204".equals(sso_code) || "205".equals(sso_code)) {
                        Intent intent = new Intent(UserActivity.this, UnionLogin.class);
                        UserActivity.this.startActivity(intent);
                    }
                } else {
                    // Each account entry may set a flag: systemId ysh sets IS_BIND_EASYLIFE and
                    // ecpay sets IS_BIND_UNION. Here flags are only set to true, never cleared.
                    JSONArray accounts = jsonObject.getJSONArray("accounts");
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject o = accounts.getJSONObject(i);
                        if ("ysh".equals(o.getString("systemId"))) {
                            CacheManager.getInstance(UserActivity.this).putObject("IS_BIND_EASYLIFE", true);
                        }
                        if ("ecpay".equals(o.getString("systemId"))) {
                            CacheManager.getInstance(UserActivity.this).putObject("IS_BIND_UNION", true);
                        }
                    }
                    // The message is posted even when no flag was set; openPersonInfo then sends
                    // the user to the bind screen.
                    Message msg = handler.obtainMessage(viewId);
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Acts only for the personal info row. Only IS_BIND_UNION is checked here, so a user flagged
     * just with IS_BIND_EASYLIFE goes to BindUnionActivity rather than MyInfoAndSafeActivity.
     */
    private void openPersonInfo(int rid) {
        Boolean isBindUnion = (Boolean) (CacheManager.getInstance(this)
                .getObject("IS_BIND_UNION") == null ? false : CacheManager.getInstance
                (this)
                .getObject("IS_BIND_UNION"));
        if (rid == R.id.ll_person_info) {

            if (isBindUnion) {
                Intent intent = new Intent();
                intent.setClass(UserActivity.this, MyInfoAndSafeActivity.class);
                UserActivity.this.startActivity(intent);

            } else {
                Intent intent = new Intent(this, BindUnionActivity
                        .class);
                // Before the bind screen starts, this stores the target activity name and its
                // package in static AppConstant fields and adds the content and tip extras.
                AppConstant.sessionKey = "MyInfoAndSafeActivity";
                AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.myaccount";
                intent.putExtra("content", AppConstant.bindUnionContent);
                intent.putExtra("tip", getString(R.string.tip_for_ysh));
                startActivity(intent);

            }
        }
    }

    public void onClick(View v) {

        // Ignores rapid repeated taps.
        if (AppUtil.isFastClick()) {
            return;
        }

        int id = v.getId();

        //个人信息
        if (id == R.id.ll_person_info) {

            Boolean isBindUnion = (Boolean) (CacheManager.getInstance(this)
                    .getObject("IS_BIND_UNION") == null ? false : CacheManager.getInstance
                    (this)
                    .getObject("IS_BIND_UNION"));
            Boolean isBindEasylife = (Boolean) (CacheManager.getInstance(this)
                    .getObject("IS_BIND_EASYLIFE") == null ? false : CacheManager
                    .getInstance(this)
                    .getObject("IS_BIND_EASYLIFE"));
            // If either bind flag is cached, the network is skipped; otherwise the SSO session
            // reply decides in BindStatusCallback.
            if (isBindUnion || isBindEasylife) {
                openPersonInfo(v.getId());
            } else {
                try {
                    SsoSessionManager.getInstance(UserActivity.this).requestSession
                            (new BindStatusCallback(v.getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //设置
        else if (id == R.id.setting) {
            Intent intent3 = new Intent(UserActivity.this, MainSettingActivity
                    .class);
            UserActivity.this.startActivity(intent3);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    //接收绑定广播
    class BindSuccessReceiver extends BroadcastReceiver {

        /**
         * Acts only on the COM.PEONY.EASYLIFE.BINDSUC action while a bind or union flag is cached.
         * It puts accountId in the nickname view and the email or a placeholder in the email view,
         * then refetches with AppConstant.userId.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            Boolean isBindUnion = (Boolean) (CacheManager.getInstance(UserActivity.this)
                    .getObject("IS_BIND_UNION") == null ? false : CacheManager
                    .getInstance
                            (UserActivity.this)
                    .getObject("IS_BIND_UNION"));
            Boolean isUnionLogin = (Boolean) (CacheManager.getInstance(UserActivity.this)
                    .getObject("IS_UNION_LOGIN") == null ? false : CacheManager
                    .getInstance(UserActivity.this).getObject("IS_UNION_LOGIN"));
            if (strAction.equals("COM.PEONY.EASYLIFE.BINDSUC") && (isBindUnion || isUnionLogin)) {

                showLoadingDialog();
                if (loginModel != null) {
                    nickNameView.setText(loginModel.accountId);
                    if (null != loginModel.accountEmail && !loginModel
                            .accountEmail.equals("")) {
                        emailView.setText(loginModel.accountEmail);
                    } else {
                        emailView.setText("您还未注册邮箱");
                    }
                }
                try {
                    getUserInfo(AppConstant.userId);
                } catch (Exception e) {
                    // If getUserInfo throws at once, the error layout with its retry button is
                    // shown.
                    onRequestError("-1", "");
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Handles the getUserInfo reply; null or non-JSON bodies show the error layout, and verified
     * replies update the views and cache.
     */
    class UserInfoCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            // Closing first means every exit path below, including exceptions, leaves the dialog
            // closed.
            dismissLoadingDialog();
            if (result == null || !result.startsWith("{")) {
                onRequestError("-1", "");
                return;
            }

            hideError();
            JSONTokener jsonParser = new JSONTokener(result);
            try {
                // Since the body starts with {, nextValue yields a JSONObject or throws
                // JSONException, so the cast holds.
                JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                String sign = jsonObject.optString("sign");

                SharedPreferences sp = UserActivity.this.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
                String publickey = sp.getString("publickey", "");
                // The signature is checked over the whole raw body, using the public key saved
                // under pkinfo or an empty key if none is saved.
                boolean isVerifyed = SignVerifier.verify(result, publickey, sign);
                // On a bad signature, views are filled from the LoginModel cached under
                // PRE_LOGIN_MODEL_KEY, and the cache is not updated. That model is a local
                // variable that shadows the inherited field.
                if (!isVerifyed) {
                    //获取用户信息 失败 不影响显示本地信息
                    LoginModel loginModel = (LoginModel) CacheManager.getInstance(UserActivity.this)
                            .getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
                    if (loginModel != null) {
                        if (null != loginModel.accNick && !loginModel.accNick.equals("")) {
                            nickNameView.setText(loginModel.accNick);
                        } else if (null != loginModel.accountName &&
                                !"".equals(loginModel.accountName)) {
                            nickNameView.setText(loginModel.accountName);
                        } else {
                            nickNameView.setText("未设置昵称");
                        }
                        AvatarLoader.display(UserActivity.this, bitmapUtils, avatarView, loginModel.accHead);
                        //同步手势密码记录中的头像
                        GesPwdBean bean = GesPwdDao.getInstance().findByAccId
                                (UserActivity.this, loginModel.accountId);
                        // The gesture-password record for this account keeps its own copy of the
                        // avatar, so it is rewritten to match.
                        if (bean != null) {
                            bean.avator = loginModel.accHead;
                            GesPwdDao.getInstance().saveOrUpdate(UserActivity.this, bean);
                        }
                    }
                    return;
                }

                // An error reply takes the same cached-model fallback as a failed signature.
                if (jsonObject.has("error")) {
                    LoginModel loginModel = (LoginModel) CacheManager.getInstance(UserActivity.this).getSerializable
                            (AppConstant.PRE_LOGIN_MODEL_KEY);

                    if (loginModel != null) {
                        if (null != loginModel.accNick && !loginModel.accNick.equals("")) {
                            nickNameView.setText(loginModel.accNick);
                        } else if (null != loginModel.accountName &&
                                !"".equals(loginModel.accountName)) {
                            nickNameView.setText(loginModel.accountName);
                        } else {
                            nickNameView.setText("未设置昵称");
                        }
                        AvatarLoader.display(UserActivity.this, bitmapUtils, avatarView, loginModel.accHead);
                        //同步手势密码记录中的头像
                        GesPwdBean bean = GesPwdDao.getInstance().findByAccId
                                (UserActivity.this, loginModel.accountId);
                        if (bean != null) {
                            bean.avator = loginModel.accHead;
                            GesPwdDao.getInstance().saveOrUpdate(UserActivity.this, bean);
                        }
                    }

                } else {
                    // A parsed model replaces the cached one, so later fallbacks in this callback
                    // use it.
                    LoginModel model = ResponseParser
                            .parseLogin(result);

                    // A null parse result leaves the views, cache and avatar untouched.
                    if (model != null) {
                        CacheManager.getInstance(UserActivity.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, model);

                        if (null != model.accNick && !model.accNick.equals("")) {
                            nickNameView.setText(model.accNick);
                        } else if (null != model.accountName && !"".equals(model.accountName)) {
                            nickNameView.setText(model.accountName);
                        } else {
                            nickNameView.setText("未设置昵称");

                        }

                        AvatarLoader.display(UserActivity.this, bitmapUtils, avatarView, model.accHead);
                        //同步手势密码记录中的头像
                        GesPwdBean bean = GesPwdDao.getInstance().findByAccId
                                (UserActivity.this, model.accountId);
                        if (bean != null) {
                            bean.avator = model.accHead;
                            GesPwdDao.getInstance().saveOrUpdate(UserActivity.this, bean);
                        }

                        //发送个更换头像的广播
                        Intent intentBro = new Intent("COM.PEONEY.REFRESHAVATAR");
                        // The avatar-refresh broadcast goes out only on this successful-parse
                        // path.
                        sendBroadcast(intentBro);
                    }
                }
            } catch (JSONException e) {
                // Only JSONException is caught; any other exception thrown here propagates out of
                // callBack to its caller.
                e.printStackTrace();
            }
        }
    }

}
