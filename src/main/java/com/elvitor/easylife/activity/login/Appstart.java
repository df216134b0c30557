package com.elvitor.easylife.activity.login;

import android.support.annotation.NonNull;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.guesture.GestureVerifyActivity;
import com.elvitor.easylife.bean.appstart.AppAdvBean;
import com.elvitor.easylife.bean.appstart.AppResultBean;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.service.GesPwdService;
import com.elvitor.easylife.service.UpdateService;
import com.elvitor.easylife.service.session.AccountService;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.PreferenceUtils;
import com.elvitor.easylife.util.PrivacyDialog;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * 应用程序启动界面：显示启动图，从服务器获取启动图静态资源和版本信息，
 * 然后根据登录状态与手势密码设置进入相应界面。
 * 
 */
public class Appstart extends BaseActivity {

    /**
     * Request codes matched in onRequestPermissionsResult; a denial under any of these three shows
     * the same refusal prompt, and every result, whatever its code, also counts toward the
     * permission gate further down.
     */
    private static final int CALL_PHONE_PERMISSION_REQUEST_CODE = 0x02;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 0x06;
    private static final int PHONE_STATE_PERMISSION_REQUEST_CODE = 0x07;

    /** 图片显示 */
    private RelativeLayout splashLayout;
    private ImageView splashImage;
    /** 主界面按钮 */
    private Button splashTurnButton;
    /** 计时器 */
    private Timer timer;
    /**
     * startPageTask runs routeToLaunchScreen and loginRedirectTask opens the login screen; each is
     * built on first need, scheduled on timer, and cancelled by the splash button when the user
     * taps through first.
     */
    private TimerTask startPageTask;
    private TimerTask loginRedirectTask;
    /** 计时器是否被取消 */
    private boolean timerCancelled;
    /**
     * Taken in onCreate; enterAfterDelay and proceedToNextScreen measure from it so the splash
     * stays up until 3000 ms (session route) or 3500 ms (login route) after launch.
     */
    private long startTimeMillis;
    private long checkTimeMillis;
    private SharedPreferences prefs;
    /**
     * The "voice" preference file holds picVersion, wrongTimes, hasNetWork and the gesture flags
     * that initAppState reads back.
     */
    private SharedPreferences voicePrefs;
    private PrivacyDialog privacyDialog;
    private BitmapUtils bitmapUtils2;
    private GesPwdBean gesPwdBean;
    /** 手势密码登录密码错误次数 */
    private int wrongTimes;
    /** 用来保存是否开启手势登录 */
    private boolean voiceVerify;
    /** 用来保存是否点击切换用户登录 */
    private boolean openButton;
    private NetworkReceiver networkReceiver;
    private SharedPreferences.Editor prefsEditor;
    private boolean hasNetWork;
    private long nowTimeMillis;
    private long elapsedMillis;
    private long checkElapsedMillis;
    /** 静态资源获取返回结果 */
    private AppResultBean staticResResult;
    /** 请求结果 */
    private AppAdvBean advBean = new AppAdvBean();
    /** 启动页图片 */
    private File splashPicFile;
    /** 启动页图片版本 */
    private int picVersion;

    private final int requestCodeNone = 0;
    private final int requestCodeOne = 1;
    private final int requestCodeTwo = 2;
    private final int requestCodeSix = 6;
    private final int requestCodeSeven = 7;

    private String picPath;

    /**
     * Gate for permission results: pendingPermissionCount starts at -1 and rises by one per result
     * under lock, so the third result brings it to 2 and runs initAppState; permissionsDone keeps
     * any later result from running it again.
     */
    private boolean permissionsDone = false;
    private Object lock = new Object();
    private int pendingPermissionCount = -1;

    /**
     * Empty until a user-info reply in ApiCallback supplies it; in the E_REQUEST_USER_INFO path it
     * is stored before requestPublicKey is called, and the REQUEST_PUBLIC_KEY step then passes it
     * to loginWithRsa.
     */
    private String token = "";
    /** 登陆状态 */
    private String ssoSessionId;
    // 选择更新提示框
    private AlertDialog updateDialog;
    // 取消升级
    private TextView destroyUpdateView;
    // 暂不升级
    private TextView cancelUpdateView;
    // 立即升级
    private TextView strongUpdateView;
    private LinearLayout updateTitleLayout;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstart);
        // Time spent on the privacy or security dialogs counts toward the splash delay, so after a
        // long pause the later checks find more than 3000 ms gone and route without waiting.
        startTimeMillis = System.currentTimeMillis();
        splashLayout = (RelativeLayout) findViewById(R.id.ll_app_start);
        splashImage = (ImageView) findViewById(R.id.iv_app_start);
        splashTurnButton = (Button) findViewById(R.id.btn_splash_turn);

        // The same cache path is the download target in StaticResCallback, so an image fetched on
        // one launch is the one decoded here on the next.
        splashPicFile = new File(ImageCache.getInstance(this).getCachePath());
        // 获取用户是否同意隐私权限协议
        boolean agreePrivacy = PreferenceUtils.getBoolean(this, "privacy");
        // Until the "privacy" flag is stored as true nothing else runs: showSplash, and through it
        // every network request, starts only after the user agrees in showPrivacyDialog.
        if (agreePrivacy) {
            showSplash();
        } else {
            // 弹出隐私权限对话框
            showPrivacyDialog();
        }
    }

    /**
     * 显示启动图片并获取图片
     */
    private void showSplash(){
        /** 显示启动图,同时处理启动图的获取逻辑 */
        if (splashPicFile != null && splashPicFile.exists()) {
            // A missing file and one that fails to decode both fall back to the bundled drawable
            // and lower the stored splash version, so the next resource request reports an older
            // version and a fresh image can be sent.
            Bitmap bm = BitmapFactory.decodeFile(splashPicFile.getAbsolutePath());
            if (bm != null) {
                splashImage.setImageBitmap(bm);
            } else {
                splashImage.setBackgroundResource(R.drawable.paystartwelcome);
                // When showSplash runs before initAppState has loaded picVersion from preferences,
                // the field still holds 0, so decrementPicVersion stores 0.
                decrementPicVersion();
            }
        } else {
            splashImage.setBackgroundResource(R.drawable.paystartwelcome);
            decrementPicVersion();
        }
        // One Timer serves both delayed tasks; onDestroy cancels it, and the delay methods create
        // a fresh one when timerCancelled is set.
        timer = new Timer();

        timerCancelled = false;

        // If the SecurityUtil check reports true, setup waits on the user: the first listener
        // exits the app, the second continues into initAppState, so no request is sent until a
        // choice is made.
        if (SecurityUtil.isXposedInstalled()) {
            showConfirmDialog(getResources().getString(R.string.dialog_title_prompt),
                    getResources().getString(R.string.dialog_msg_xposed), getResources().getString(R.string.dialog_btntext_exit),
                    getResources().getString(R.string.dialog_btntext_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Appstart.this.exitApp();
                            dialog.cancel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Appstart.this.initAppState();
                            dialog.cancel();
                        }
                    });
        } else {
            initAppState();
        }
        // 立即体验按钮监听器
        splashTurnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ssoSessionId is null until initAppState reads it, and null fails this
                // empty-string test, so a tap before setup takes the logged-in branch; after setup
                // an empty stored id means not logged in.
                if (!"".equals(ssoSessionId)) {

                    if (startPageTask != null) {
                        // Cancelling the pending task keeps the timer from routing a second time;
                        // routeToLaunchScreen finishes the activity on each of its branches, and
                        // later callbacks then stop at isFinishing.
                        startPageTask.cancel();
                    }
                    // 已登陆
                    enterApp();
                } else {

                    // Same reason on the login side: the scheduled redirect would otherwise start
                    // the login screen a second time.
                    if (loginRedirectTask != null) {
                        loginRedirectTask.cancel();
                    }

                    // 未登陆
                    Intent intent = new Intent(Appstart.this, UnionLogin.class);
                    Appstart.this.startActivity(intent);
                    Appstart.this.finish();
                }
            }
        });
    }


    /**
     * 开启隐私权限对话框
     */
    private void showPrivacyDialog() {
        // An existing dialog is reused; the agree handler clears the field after dismissing it.
        if (privacyDialog == null){
            privacyDialog = new PrivacyDialog(this);
        }
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setCancelable(false);
        privacyDialog.show();
        android.view.Window window = privacyDialog.getWindow();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        // Sized from the default display: on a 1080 x 1920 screen the window becomes 864 wide
        // (80%) and 1152 high (60%), truncated by the int cast.
        params.height = (int) (display.getHeight() * 0.6);
        params.width = (int) (display.getWidth() * 0.8);
        window.setAttributes(params);

        privacyDialog.getDisagreeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining ends the process, so the privacy flag stays unset and the
                        // dialog comes back on the next launch.
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

        privacyDialog.getAgreeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storing the flag lets later launches go straight to showSplash from
                        // onCreate; this launch then starts the same sequence as one where the
                        // user had already agreed.
                        privacyDialog.dismiss();
                        privacyDialog = null;
                        // 保存该用户对隐私权限的同意状态
                        PreferenceUtils.putBooleanValue(Appstart.this, "privacy", true);
                        // 显示启动图
                        showSplash();
                    }
                });
    }

    /**
     * 在此只通过授权结果的通知判断程序进入哪个阶段，具体的业务逻辑仍由各个阶段完成
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The switch only decides whether to show the refusal prompt; granted or not, every result
        // reaches the counter below, so a refused permission does not block startup.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                //如果用户拒绝权限，可提示用户
                if (!allGranted(grantResults)) {
                    showLongToastResource(R.string.refuse_permission_prompt);
                }
                break;
            case CALL_PHONE_PERMISSION_REQUEST_CODE:
                //如果用户拒绝权限，可提示用户
                if (!allGranted(grantResults)) {
                    showLongToastResource(R.string.refuse_permission_prompt);
                }
                break;
            case PHONE_STATE_PERMISSION_REQUEST_CODE:
                //如果用户拒绝权限，可提示用户
                if (!allGranted(grantResults)) {
                    showLongToastResource(R.string.refuse_permission_prompt);
                }
                break;
            default:
                break;
        }
        /**
         * 某一个权限被拒绝之后，其他权限的授权结果仍有效，则不应该跳过后续逻辑
         */

        synchronized (lock) {
            // Example: from -1, three results move the count to 0, 1 and 2; on the third,
            // initAppState runs once and permissionsDone stops a fourth result from running it
            // again.
            pendingPermissionCount++;
            if (pendingPermissionCount >= 2) {
                if (!permissionsDone) {
                    permissionsDone = true;
                    initAppState();
                }
            }
        }

    }

    /**
     * 数组中所有元素都为“granted”返回true，否则返回false
     *
     * @param grantResults
     * @return
     */
    private boolean allGranted(int grantResults[]) {
        // Returns false at the first entry that is not PERMISSION_GRANTED; an empty array returns
        // true, so no prompt is shown for it.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取静态资源
     */
    @SuppressWarnings({ "deprecation" })
    private void fetchStartPage() {
        // 客户端向服务器发送静态资源请求
        StringBuilder resVerStr = new StringBuilder();
        // With picVersion 3 the parameter string becomes "resName#,#start_page#,#curVer#,#3#,#";
        // the reply is handled by StaticResCallback.
        resVerStr.append(picVersion + "");// 资源版本号
        resVerStr.append("#,#");
        /** 向服务端发送请求 */
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this);
        asyncHttpRequest.get2(ServerUrls.getInstance().jsonAppResUrl(), "resName#,#" + "start_page#,#" + "curVer#,#" + resVerStr.toString(),
                new StaticResCallback());
    }

    /**
     * 获取应用版本 ,请求服务器更新信息
     */
    @SuppressWarnings("deprecation")
    private void requestAppInfo() {
        // Builds "appType#,#android#,#" as the request parameters; the reply goes to
        // VersionCheckCallback, which moves startup on to proceedToNextScreen.
        StringBuilder resVerStr = new StringBuilder();
        resVerStr.append("appType");
        resVerStr.append("#,#");
        resVerStr.append("android");
        resVerStr.append("#,#");
        ServerUrls.getInstance().ecmEncryptVersionUrl();
        UnionHttpConnection imageHttpConnection = new UnionHttpConnection(this);
        imageHttpConnection.execute(ServerUrls.getInstance().ecmEncryptVersionUrl(), resVerStr.toString(), new VersionCheckCallback());
    }

    /**
     * 获取本地应用的版本号
     * 
     * @return
     */
    public int getVersionCode() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        int versionCode;
        try {
            // Flags 0 asks for no extra package data; only versionCode is read.
            info = manager.getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;

            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A lookup failure yields 0, which VersionCheckCallback compares with the server's
            // appVersion.
            return 0;
        }
    }

    /**
     * 易生活登录结果回调
     */
    class EasyLifeLoginCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String result) {
            // Only a reply starting with "succ" marks the easy-life login in the cache and copies
            // the stored "name" from the userinfo preferences into AppConstant.userId; a null or
            // other reply skips this but still goes on.
            if (result != null && result.startsWith("succ")) {
                prefs = getSharedPreferences("userinfo", 0);
                CacheManager.getInstance(getApplicationContext()).putObject("IS_EASYLIFE_LOGIN", true);

                AppConstant.userId = prefs.getString("name", "");

            }
            // Success or not, routing continues through enterAfterDelay, which keeps the splash
            // minimum.
            enterAfterDelay();
        }

    }

    /**
     * Handles the reply to requestAppInfo; its branches, whether the reply is non-JSON, an error
     * or carries an appVersion, end in proceedToNextScreen, so this reply is what starts the login
     * routing.
     */
    class VersionCheckCallback implements UnionHttpConnection.CallbackListener {
        @Override
        public void callBack(String result) {
            // No answer ("none"), a failed request ("wrong") or any other text goes on as well.
            if (result == null || !result.startsWith("{")) {
                proceedToNextScreen();
            }
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.has("error")) {
                        showToast(jo.getString("message"));
                        proceedToNextScreen();
                    } else {

                        String href = jo.optString("appVersion");
                        if (!TextUtils.isEmpty(href)) {
                            // appVersion is parsed as a number and compared with the local
                            // versionCode; both outcomes of the comparison call
                            // proceedToNextScreen.
                            double loadingVersion = Double.parseDouble(href);
                            double nowversion = getVersionCode();
                            if (nowversion <= loadingVersion) {
                                proceedToNextScreen();
                            } else {
                                proceedToNextScreen();
                            }

                        } else {
                            proceedToNextScreen();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    proceedToNextScreen();
                }

            }

        }

    }

    /**
     * 进入应用程序，判断是否需要登陆
     */
    public void proceedToNextScreen() {
        // A reply that comes after the splash button has left the screen routes nothing again.
        if (isFinishing()) return;
        // A non-empty saved session id takes the SSO route: the reply to requestSession goes to
        // AccountBindCallback, which ends in either the login screen or enterAfterDelay; an
        // exception while sending is only printed.
        if (!"".equals(ssoSessionId)) {

            try {
                SsoSessionManager.getInstance(getApplicationContext()).requestSession(new AccountBindCallback());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Example: launch at time T and this runs at T + 1200 ms, so elapsedMillis is 1200,
            // the button is shown and loginRedirectTask fires 2300 ms later; at T + 4000 ms the
            // login screen opens at once.
            elapsedMillis = (nowTimeMillis = System.currentTimeMillis()) - startTimeMillis;
            if (elapsedMillis > 3500L) {
                splashTurnButton.setVisibility(View.GONE);
                // 进入登陆页面
                Intent intent = new Intent(Appstart.this, UnionLogin.class);
                Appstart.this.startActivity(intent);
                Appstart.this.finish();
            } else {
                splashTurnButton.setVisibility(View.VISIBLE);

                // A cancelled Timer refuses new tasks, so a fresh one is made before scheduling.
                if (timerCancelled){
                    timer = new Timer();
                    timerCancelled = false;
                }

                // Built only on first need and reused by later calls.
                if(loginRedirectTask == null){
                    loginRedirectTask = new TimerTask() {
                        public void run() {
                            Intent intent = new Intent(Appstart.this, UnionLogin.class);
                            Appstart.this.startActivity(intent);
                            Appstart.this.finish();
                        }
                    };
                }
                timer.schedule(loginRedirectTask, 3500L - elapsedMillis);
            }
        }
    }

    /**
     * Lowers the stored splash version by one, stopping at 0, and commits it to the "voice"
     * preferences; example: 4 becomes 3, while 0 stays 0, and the lower value goes out with the
     * next fetchStartPage.
     */
    public void decrementPicVersion() {
        voicePrefs = getSharedPreferences("voice", Context.MODE_PRIVATE);
        prefsEditor = voicePrefs.edit();
        // 图片版本减一
        if (picVersion > 0) {
            picVersion -= 1;
            prefsEditor.putInt("picVersion", picVersion);
            prefsEditor.commit();
        } else {
            picVersion = 0;
            prefsEditor.putInt("picVersion", picVersion);
            prefsEditor.commit();
        }
    }

    /**
     * 注册联网广播
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Listens for connectivity changes; NetworkReceiver records the current state in
        // preferences on each broadcast. Registered in initAppState and removed in onDestroy.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, intentFilter);
    }

    /** 
     * 注销广播 
     */
    private void unregisterNetworkReceiver() {

        // The null check skips unregistering when initAppState never ran and so never registered
        // the receiver.
        if (null != networkReceiver) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * One listener class serves four steps of the login chain, chosen by callbackId:
     * E_REQUEST_USER_INFO leads to REQUEST_PUBLIC_KEY, which leads to EASYLIFE_LOGIN, while
     * REQUEST_USER_INFO hands off to EasyLifeLoginCallback. Steps that send the next request
     * return early; the rest fall through to enterAfterDelay at the end.
     */
    class ApiCallback implements UnionHttpConnection.CallbackListener {

        public static final int EASYLIFE_LOGIN = 3;
        public static final int REQUEST_USER_INFO = 7;
        public static final int E_REQUEST_USER_INFO = 8;
        public static final int REQUEST_PUBLIC_KEY = 5;

        private int callbackId = -1;

        public ApiCallback(int callbackId) {
            this.callbackId = callbackId;
        }

        public void callBack(String result) {
            // A null or non-JSON reply skips the switch and goes straight to enterAfterDelay.
            if (result != null && result.startsWith("{")) {

                switch (callbackId) {
                case EASYLIFE_LOGIN:
                    if (result != null && result.startsWith("{")) {
                        LoginModel loginmodel = ResponseParser.parseLogin(result);
                        JSONTokener jsonParser = new JSONTokener(result);
                        // 此时的是jo所代表的大括号
                        try {
                            // The reply's sign field is checked against the public key saved by
                            // the REQUEST_PUBLIC_KEY step; a failed check shows a prompt and
                            // routes on without touching any login state.
                            JSONObject jo = (JSONObject) jsonParser.nextValue();
                            prefs = getSharedPreferences("pkinfo", 0);
                            String publicKey = prefs.getString("publickey", "");
                            String signDate = jo.optString("sign");
                            boolean isDateComfirmed = SignVerifier.verify(result, publicKey, signDate);
                            if (!isDateComfirmed) {
                                showToastResource(R.string.check_sign_fail);
                                enterAfterDelay();
                                return;
                            }
                            // An error reply shows its message and then, like a success, breaks
                            // out to enterAfterDelay.
                            if (jo.has("error")) {
                                showToast(jo.optString("message"));

                            } else {

                                prefs = getSharedPreferences("unionuserinfo", 0);
                                // On success the gesture record for the saved user name is
                                // reloaded, the login model is cached under PRE_LOGIN_MODEL_KEY
                                // and its fields are copied into AppConstant for later screens.
                                gesPwdBean = GesPwdDao.getInstance().findByAccId(getApplicationContext(), prefs.getString("name", ""));

                                CacheManager.getInstance(getApplicationContext()).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY,
                                        loginmodel);
                                AppConstant.cardNo = loginmodel.accountId;
                                AppConstant.userPhone = loginmodel.transferMin;
                                AppConstant.userAvatar = loginmodel.transferMax;
                                CacheManager.getInstance(getApplicationContext()).putObject("IS_UNION_LOGIN", true);
                                AppConstant.userId = loginmodel.accountId;
                                AppConstant.userToken = loginmodel.accountName;
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
                case REQUEST_USER_INFO:
                    try {
                        JSONObject jo = new JSONObject(result);
                        // These six sso_code values send the user to the login screen and stop; a
                        // reply without a token makes getString throw, which is printed and also
                        // ends in enterAfterDelay.
                        if (jo.has("sso_error") && "true".equals(jo.getString("sso_error"))) {
                            String errorCode = jo.getString("sso_code");
                            if ("500".equals(errorCode) || "202".equals(errorCode) || "201".equals(errorCode) || "203".equals(errorCode)
                                    || "204".equals(errorCode) || "205".equals(errorCode)) {
                                // 重新登陆
                                Intent intent = new Intent(Appstart.this, UnionLogin.class);
                                Appstart.this.startActivity(intent);
                                Appstart.this.finish();
                                return;
                            }
                            // Any other error code goes on to the launch screen.
                            break;
                        }
                        // The token is kept in the field and sent with the user-info request whose
                        // reply EasyLifeLoginCallback handles; returning here leaves routing to
                        // that callback.
                        token = jo.getString("token");
                        UnionLoginManager.getInstance(getApplicationContext()).requestUserInfo(token, new EasyLifeLoginCallback());
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_PUBLIC_KEY:
                    try {
                        JSONObject jo = new JSONObject(result);
                        String pk = jo.getString("publicKey");
                        prefs = getSharedPreferences("pkinfo", 0);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // The EASYLIFE_LOGIN step reads this key back from pkinfo to check the
                        // reply's sign field, so it is stored before the login request is sent.
                        prefsEditor.putString("publickey", pk);
                        prefsEditor.commit();
                        // 请求公钥成功后，向平台发送登陆请求
                        UnionLoginManager.getInstance(getApplicationContext()).loginWithRsa(pk, token, new ApiCallback(EASYLIFE_LOGIN));
                        return;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case E_REQUEST_USER_INFO:
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo.has("sso_error") && "true".equals(jo.getString("sso_error"))) {
                            String errorCode = jo.getString("sso_code");
                            if ("500".equals(errorCode) || "202".equals(errorCode) || "201".equals(errorCode) || "203".equals(errorCode)
                                    || "204".equals(errorCode) || "205".equals(errorCode)) {
                                // 重新登陆
                                Intent intent = new Intent(Appstart.this, UnionLogin.class);
                                Appstart.this.startActivity(intent);
                                Appstart.this.finish();
                                return;
                            }
                            // Any other error code goes on to the launch screen.
                            break;
                        }
                        // The token from this reply travels through the field to the
                        // REQUEST_PUBLIC_KEY step, which passes it to loginWithRsa together with
                        // the fetched key.
                        token = jo.getString("token");

                        UnionLoginManager.getInstance(getApplicationContext()).requestPublicKey(new ApiCallback(REQUEST_PUBLIC_KEY));
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

            }

            // Reached by non-JSON replies, caught exceptions, unlisted SSO error codes, unknown
            // callback ids and the end of the EASYLIFE_LOGIN step.
            enterAfterDelay();
        }
    }

    /**
     * 当联网广播接收后
     * 
     */

    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                voicePrefs = getSharedPreferences("voice", Context.MODE_PRIVATE);
                prefsEditor = voicePrefs.edit();
                // The stored "hasNetWork" flag is what routeToLaunchScreen reads back; the catch
                // for Throwable keeps anything thrown here from leaving onReceive.
                if (SignVerifier.isNetworkAvailable(context)) {
                    hasNetWork = true;
                    prefsEditor.putBoolean("hasNetWork", hasNetWork);
                    prefsEditor.commit();
                } else {
                    hasNetWork = false;
                    prefsEditor.putBoolean("hasNetWork", hasNetWork);
                    prefsEditor.commit();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the reply to fetchStartPage: a JSON reply carrying appStaticResResult starts a
     * background download of resPath into the cache file; other replies are dropped and do not
     * affect routing.
     */
    class StaticResCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String result) {
            if ("none".equals(result)) {}
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject jo = new JSONObject(result);
                    // An "actionErrors" key marks a failed request; only its message is shown and
                    // nothing is downloaded.
                    if (jo.has("actionErrors")) {
                        showToast(jo.getString("message"));
                    } else {

                        advBean.setResult(jo.optBoolean("result"));
                        JSONObject appResult = jo.optJSONObject("appStaticResResult");
                        if (appResult != null) {
                            // The result bean lives in a field because the download thread reads
                            // its version after the copy finishes.
                            staticResResult = new AppResultBean();
                            staticResResult.setResName(appResult.optString("resName"));
                            staticResResult.setResPath(appResult.optString("resPath"));
                            staticResResult.setResVersion(appResult.optInt("resVersion"));

                            // 多线程下载
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // 将获取到的背景图下载到缓存文件
                                    downloadSplashImage(staticResResult.getResPath(), ImageCache.getInstance(Appstart.this).getCachePath());
                                }
                            }).start();

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * 进行用户登陆判断
     * @function 当快捷登陆失败时回调该函数进入快捷登陆页面或者手势密码
     */
    private void enterAfterDelay() {
        // Replies can arrive after the splash button or a timer task has already finished the
        // activity; returning here keeps them from routing again.
        if (isFinishing()) return;
        // Example: launch at T and this runs at T + 1800 ms, so checkElapsedMillis is 1800 and
        // startPageTask fires 1200 ms later; at T + 3100 ms routeToLaunchScreen runs at once.
        checkElapsedMillis = (checkTimeMillis = System.currentTimeMillis()) - startTimeMillis;
        if (checkElapsedMillis > 3000L) {
            splashTurnButton.setVisibility(View.GONE);
            routeToLaunchScreen


            ();
        } else {
            splashTurnButton.setVisibility(View.VISIBLE);
            // 计时进入主界面
            if(timerCancelled){
                timer = new Timer();
                timerCancelled = false;
            }
            // Built on first need; the splash button cancels it when the user taps through before
            // it fires.
            if(startPageTask == null){
                startPageTask = new TimerTask() {
                    public void run() {
                        routeToLaunchScreen();
                    }
                };
            }
            timer.schedule(startPageTask, 3000L - checkElapsedMillis);
        }
    }

    /**
     * 进入app
     */
    private void enterApp() {
        routeToLaunchScreen();
    }

    /*
     * 进入逻辑
     */
    public void routeToLaunchScreen()

    {

        // 检测用户是否是第一次登录
        prefs = getSharedPreferences("checkFirstLog", 0);
        // "fristload" defaults to true, so a device with no stored value goes to the login screen.
        boolean fristload = prefs.getBoolean("fristload", true);
        // 在用户为第一次登录的时候，进入快捷登录界面,且为用户登录跳入登录界面
        if (fristload) {
            Intent intent = new Intent(Appstart.this, UnionLogin.class);
            Appstart.this.startActivity(intent);
            Appstart.this.finish();
        } else {
            prefs = getSharedPreferences("unionuserinfo", 0);
            // The gesture record is looked up by the "name" stored in the unionuserinfo
            // preferences.
            gesPwdBean = GesPwdDao.getInstance().findByAccId(this, prefs.getString("name", ""));
            prefs = getSharedPreferences("pkinfo", 0);
            // This local copy from pkinfo shadows the field and decides the no-gesture branch
            // below; an empty value sends the user to login.
            String ssoSessionId = prefs.getString("ssosessionid", "");
            // 非第一次登陆情况下存在gesturebean
            if (gesPwdBean != null) {
                // 设置了手势密码且开启了手势密码
                if (gesPwdBean.isGes && gesPwdBean.isLoging) {
                    // 去手势密码
                    AppConstant.loginFlag = false;
                    prefs = getSharedPreferences("unionuserinfo", 0);
                    // wrongTimes was read from the "voice" preferences in initAppState; at 10 or
                    // more failures the gesture screen is skipped and login opens with a
                    // "password" extra.
                    if (wrongTimes >= 10) {
                        // 密码错误次数达到十次，进入登录界面
                        Intent intent = new Intent(Appstart.this, UnionLogin.class);
                        intent.putExtra("password", "password");
                        Appstart.this.startActivity(intent);
                        Appstart.this.finish();
                    } else {
                        // 进行手势密码验证
                        Intent intent = new Intent(Appstart.this, GestureVerifyActivity.class);
                        intent.putExtra("username", prefs.getString("name", ""));
                        // 进入到手势密码解锁界面
                        intent.putExtra("voicetag", "voicestart");
                        Appstart.this.startActivity(intent);
                        Appstart.this.finish();
                    }
                }
                // 未开启手势密码
                else if (!gesPwdBean.isGes) {

                    // Without gesture protection a saved session id goes straight to MainActivity;
                    // the network flag is re-read from preferences on the way.
                    if (!"".equals(ssoSessionId)) {
                        voicePrefs = getSharedPreferences("voice", Context.MODE_PRIVATE);
                        hasNetWork = voicePrefs.getBoolean("hasNetWork", false);
                        // 未开启手势密码但是登陆过直接进第一阶段
                        Intent intent = new Intent(Appstart.this, MainActivity.class);
                        Appstart.this.startActivity(intent);
                        Appstart.this.finish();
                    }
                    // 未登陆
                    else {
                        Intent intent = new Intent(Appstart.this, UnionLogin.class);
                        Appstart.this.startActivity(intent);
                        Appstart.this.finish();
                    }

                }
                // 设置了手势密码但未开启，进入登录界面
                else if (gesPwdBean.isGes) {
                    // Reached only when a gesture is set (isGes) but isLoging is false.
                    Intent intent = new Intent(Appstart.this, UnionLogin.class);
                    Appstart.this.startActivity(intent);
                    Appstart.this.finish();
                }

            }
            // 未查询到用户的手势密码信息，直接进入主界面
            else {
                // With no gesture record for the user the main screen opens directly, whatever the
                // session id.
                Intent intent = new Intent(Appstart.this, MainActivity.class);
                Appstart.this.startActivity(intent);
                Appstart.this.finish();

            }

        }

    }

    @Override
    protected void onDestroy() {

        // The receiver is removed first; then the timer is cancelled so a task still scheduled
        // does not start a screen after the activity is gone.
        unregisterNetworkReceiver();

        super.onDestroy();
        // timer is null when showSplash never ran, for example while the privacy dialog was still
        // open.
        if (!timerCancelled && timer != null) {
            timer.cancel();
            timerCancelled = true;
        }
    }

    /**
     * 程序初始化操作 版本更新提示
     * 
     */
    private void initAppState() {

        // Above API 22 the Application object is cast to AppConstant and its SDKs are initialised
        // before the rest of setup.
        if (Build.VERSION.SDK_INT > 22) {
            final AppConstant myappConstant = (AppConstant) getApplication();
            myappConstant.initSdks();

        }


        // The update dialog is built and wired here; each of its three buttons and the back key
        // dismiss it and finish this activity, and the "strong" button also starts UpdateService
        // from a worker thread.
        LayoutInflater inflater = LayoutInflater.from(this);
        View updateView = inflater.inflate(R.layout.update_view, null);
        updateDialog = new AlertDialog.Builder(this).setView(updateView).create();
        updateDialog.setCanceledOnTouchOutside(false);// 设置点击外部不取消弹框
        updateTitleLayout = (LinearLayout) updateView.findViewById(R.id.ll_update_title);
        destroyUpdateView = (TextView) updateView.findViewById(R.id.tv_destroy_update);
        cancelUpdateView = (TextView) updateView.findViewById(R.id.tv_cancel_update);
        strongUpdateView = (TextView) updateView.findViewById(R.id.tv_strong_update);

        destroyUpdateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                updateDialog.dismiss();
                finish();
            }
        });

        cancelUpdateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                updateDialog.dismiss();
                finish();

            }
        });

        strongUpdateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Toast.makeText(Appstart.this, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent updateIntent = new Intent(Appstart.this, UpdateService.class);
                        startService(updateIntent);
                    }
                }).start();
                updateDialog.dismiss();
                finish();
            }
        });

        // Only the first back press (repeat count 0) closes it; returning false passes the key
        // event on to default handling as well.
        updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    finish();

                }
                return false;

            }
        });
        voicePrefs = getSharedPreferences("voice", Context.MODE_PRIVATE);
        prefsEditor = voicePrefs.edit();
        // 获取上次手势密码的保存情况
        voiceVerify = voicePrefs.getBoolean("voiceVerify", false);
        // 获取上次切换用户登陆的状态
        openButton = voicePrefs.getBoolean("openButton", false);
        // Both values feed later steps: wrongTimes decides the gesture route in
        // routeToLaunchScreen and picVersion goes into fetchStartPage's request.
        wrongTimes = voicePrefs.getInt("wrongTimes", 0);
        picVersion = voicePrefs.getInt("picVersion", 0);

        try {
            // A failure while asking for the DES key is printed and does not stop the rest of
            // setup.
            UnionLoginManager.getInstance(getApplicationContext()).requestDesKey(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化易生活的accountService管理：
        AccountService accountService = new AccountService(null, null);
        accountService.initialize(getApplicationContext());

        // 开启手势密码后台服务
        Intent mService = new Intent(this, GesPwdService.class);
        mService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(mService);

        // ssoSessionId is set before requestAppInfo because the version reply leads to
        // proceedToNextScreen, which branches on it; the three session entries are emptied before
        // any request below is sent.
        prefs = getSharedPreferences("pkinfo", 0);
        ssoSessionId = prefs.getString("ssosessionid", "");
        // 清除session缓存
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("easy_session", "");
        prefsEditor.putString("sso_cookie", "");
        prefsEditor.putString("union_session", "");
        prefsEditor.commit();
        // Of the two requests sent here, only the version reply drives routing; the resource reply
        // only refreshes the cached splash image.
        requestAppInfo();

        registerNetworkReceiver();

        /** 从服务器获取静态资源 */
        fetchStartPage();
    }

    /**
     * 下載用戶指定的啟動圖
     * 
     * @param imageUrl
     *            -下載路徑
     * @param filePath
     *            -保存文件路徑
     */
    private void downloadSplashImage(String imageUrl, String filePath) {
        URL url;
        HttpURLConnection conn = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bos = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            // Runs on the worker thread started by StaticResCallback; the 5000 ms connect and
            // 10000 ms read timeouts bound how long that thread waits on a slow server.
            url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();

            // Only an HTTP 200 replaces the image: the old file is deleted, parent folders are
            // created and the body is copied into filePath in 1024-byte chunks.
            if (conn.getResponseCode() == 200) {
                // 删除旧的启动图
                if (splashPicFile.exists()) {
                    splashPicFile.delete();
                }

                File file = new File(filePath);
                File folder = file.getParentFile();
                if (!folder.exists() || !folder.isDirectory()) {
                    folder.mkdirs();
                }
                file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fileOutputStream = new FileOutputStream(file);
                bos = new BufferedOutputStream(fileOutputStream);

                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    bos.flush();
                }

                // 更新图片缓存
                if (staticResResult.getResVersion() != picVersion) {
                    // The stored version is raised only after the whole body is written; if the
                    // copy throws, this is skipped, and a broken file later fails to decode in
                    // showSplash, which lowers the version so the image is requested again.
                    picVersion = staticResResult.getResVersion();
                    voicePrefs = getSharedPreferences("voice", Context.MODE_PRIVATE);
                    prefsEditor = voicePrefs.edit();
                    prefsEditor.putInt("picVersion", picVersion);
                    prefsEditor.commit();
                }

            } else {
                System.out.println("图片请求失败");
            }
        } catch (Exception e) {
            System.out.println("e=" + e.toString());
            e.printStackTrace();
        } finally {
            // Each stream is closed if it was opened; a failure while closing is printed and
            // swallowed.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                System.out.println("e=" + e.toString());
            }
        }

    }

    /**
     * 账户绑定情况的回调：记录是否绑定了易生活账户和银联账户，
     * 绑定了银联账户时进行合作方登陆
     */

    class AccountBindCallback implements UnionHttpConnection.CallbackListener {
        /**
         * Handles the session reply: it records in CacheManager whether the account is linked to
         * the "ysh" and "ecpay" systems and, when "ecpay" is linked, starts the partner SSO login
         * whose reply goes to ApiCallback with E_REQUEST_USER_INFO.
         */
        @Override
        public void callBack(String result) {
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject jo = new JSONObject(result);
                    // The listed sso_code values send the user to login and stop here.
                    if (jo.has("sso_error") && "true".equals(jo.getString("sso_error"))) {

                        String errorCode = jo.getString("sso_code");
                        if ("500".equals(errorCode) || "202".equals(errorCode) || "201".equals(errorCode) || "203".equals(errorCode)
                                || "204".equals(errorCode) || "205".equals(errorCode)) {
                            // 重新登陆
                            Intent intent = new Intent(Appstart.this, UnionLogin.class);
                            Appstart.this.startActivity(intent);
                            Appstart.this.finish();
                            return;
                        }
                        // Any other error code goes on to the launch screen.

                    } else {

                        boolean islinkeasylife = false;
                        boolean isLinkUnionpay = false;

                        JSONArray data = jo.getJSONArray("accounts");

                        // Each account entry is checked by systemId and a match sets its flag in
                        // CacheManager; a flag not matched by the end of the loop is written as
                        // false, so both keys hold a value from this reply.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jo2 = data.getJSONObject(i);

                            String ysh = "ysh";
                            if (ysh.equals(jo2.getString("systemId"))) {
                                islinkeasylife = true;
                                CacheManager.getInstance(getApplicationContext()).putObject("IS_BIND_EASYLIFE", true);
                            }
                            String ep = "ecpay";
                            if (ep.equals(jo2.getString("systemId"))) {
                                isLinkUnionpay = true;
                                CacheManager.getInstance(getApplicationContext()).putObject("IS_BIND_UNION", true);
                            }

                        }

                        if (!islinkeasylife) {
                            CacheManager.getInstance(getApplicationContext()).putObject("IS_BIND_EASYLIFE", false);
                        }

                        if (!isLinkUnionpay) {
                            CacheManager.getInstance(getApplicationContext()).putObject("IS_BIND_UNION", false);
                        }

                        // The union flag is read back from CacheManager, where a missing entry
                        // counts as false; when true, the partner login takes over routing and
                        // this callback returns.
                        boolean isunionbind = (Boolean) (CacheManager.getInstance(getApplicationContext()).getObject(
                                "IS_BIND_UNION") == null ? false : CacheManager.getInstance(getApplicationContext())
                                .getObject("IS_BIND_UNION"));

                        if (isunionbind) {
                            // 合作方登陆
                            UnionLoginManager.getInstance(getApplicationContext()).ssoLogin("ecpay", new ApiCallback(ApiCallback.E_REQUEST_USER_INFO));
                            return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Reached by non-JSON replies, parse failures, unlisted SSO error codes and accounts
            // without an "ecpay" link.
            enterAfterDelay();

        }

    }

}
