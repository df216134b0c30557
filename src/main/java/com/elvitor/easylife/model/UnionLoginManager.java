/*
 * Runs union and single-sign-on login against remote services and keeps the related keys in the
 * "pkinfo" preferences. loginBySysId starts a chain of asynchronous requests, and a state number
 * given to LoginCallback or UserInfoCallback picks the step that handles each reply. "ecpay" goes
 * through SSO login, the public key, an RSA-wrapped token login, then a signature check and
 * caching; "ysh" goes through SSO login, then a token-based user-info request. The steps share the
 * caller's listener, the SSO token and loginInProgress through fields, and end by sending
 * "login_sucess" or "login_fail". Request bodies are names and values joined by "#,#".
 */
package com.elvitor.easylife.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.DataCipher;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 联合登录管理类
 */
public class UnionLoginManager {

    /**
     * Used for preferences, databases, HTTP helpers and starting the login screen. It is held for
     * as long as the shared instance lives.
     */
    private Context context;
    private static UnionLoginManager instance;

    public static final String UNION_TAG = "uion";
    public static final String ELIFE_TAG = "elife";
    public static final String UNION_ELIFE_TAG = "union_elife";

    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static final int STATE_FIVE = 5;
    public static final int STATE_SIX = 6;
    public static final int STATE_SEVEN = 7;
    public static final int STATE_EIGHT = 8;
    public static final int STATE_NINE = 9;
    public static final int STATE_TEN = 10;

    /**
     * Set by loginBySysId. Every step of the chain reports its final result to this listener.
     */
    private UnionHttpConnection.CallbackListener listener;
    /**
     * Reassigned by many methods to whichever preferences file they opened last, so it is not a
     * fixed handle to one file.
     */
    private SharedPreferences prefs;
    private String loginSysId;
    /**
     * Token from the SSO reply. In the ecpay chain it is held from STATE_EIGHT until STATE_FIVE
     * passes it to loginWithRsa.
     */
    private String childLoginToken;

    /**
     * Database name used by saveUserMold.
     */
    private final String userTable = "user_name_table";
    /**
     * Passphrase given to DataCipher for every stored DES key. Values must be written and read
     * with the same passphrase.
     */
    private final String easylifeKey = "easylife";

    public UnionLoginManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance on first use. The context from that first call is kept, and
     * contexts passed later are ignored.
     */
    public static UnionLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new UnionLoginManager(context);
        }
        return instance;
    }

    /**
     * Set when a chain starts and cleared on each path that reports a result, so a repeated
     * loginBySysId call during a chain returns at once.
     */
    private boolean loginInProgress = false;

    public void loginBySysId(String loginSysId, UnionHttpConnection.CallbackListener listener) throws Exception {
        if (loginInProgress) {
            return;
        } else {
            loginInProgress = true;
        }

        this.loginSysId = loginSysId;
        this.listener = listener;

        // Only "ecpay" and "ysh" start a chain. The state number decides which handler branch
        // processes the SSO reply.
        if (loginSysId.equals("ecpay")) {
            ssoLogin("ecpay", new LoginCallback(STATE_EIGHT));
        } else if (loginSysId.equals("ysh")) {
            ssoLogin("ysh", new LoginCallback(STATE_SEVEN));
        }
    }

    /**
     * 提交图片验证码
     */
    public void submitImageCode(String accountId, String imageCode, UnionHttpConnection.CallbackListener listener) throws Exception {
        // The body is "data#,#" followed by JSON holding the account and the typed image code. The
        // caller's listener receives the raw reply.
        StringBuffer str = new StringBuffer();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("accountId", accountId);
        jsonObj.put("verifyImageCode", imageCode);

        String reqData = jsonObj.toString();
        str.append("data#,#");
        str.append(reqData);

        ServerUrls.getInstance().ssoCheckAccountUrl();
        new UnionHttpConnection(context).execute(ServerUrls.getInstance().ssoCheckAccountUrl(), str.toString(), listener);
    }

    /**
     * 获取公钥，本地已保存时直接回调本地公钥
     */
    public void requestPublicKey(UnionHttpConnection.CallbackListener listener) {

        // A non-empty cached key skips the request. The listener is called at once, on this
        // thread, with the key under publicKey, the same field STATE_FIVE reads from a server
        // reply, plus isNative set to "true".
        prefs = context.getSharedPreferences("pkinfo", 0);
        String pk = prefs.getString("publickey", "");
        if (pk != null && !pk.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject();

                jsonObj.put("publicKey", pk);
                jsonObj.put("isNative", "true");
                listener.callBack(jsonObj.toString());

                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sends an empty body, and the listener receives the server reply.
        new UnionHttpConnection(context).execute(ServerUrls.getInstance().ecmRsaPubUrl(), "", listener);
    }

    /**
     * Returns the cached key, or an empty string if none was saved. Unlike requestPublicKey, it
     * never contacts the server.
     */
    public String getStoredPublicKey() {
        SharedPreferences prefs = context.getSharedPreferences("pkinfo", 0);
        return prefs.getString("publickey", "");
    }

    /**
     * 账号密码登录
     */
    public void loginWithPassword(String publicKey, String loginSysId, String account, String password,
                                  UnionHttpConnection.CallbackListener listener) throws Exception {
        // Records the system id, then sends the credentials as "data#,#" plus JSON. The listener
        // gets the raw reply.
        this.loginSysId = loginSysId;
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("accountId", account);
        jsonObj.put("password", password);
        jsonObj.put("systemId", loginSysId);
        jsonObj.put("availableTime", "-1728000");
        jsonObj.put("client_type", "mobile");

        String reqData = jsonObj.toString();

        new UnionHttpConnection(context).execute(ServerUrls.getInstance().ssoLoginUrl(), "data#,#" + reqData, listener);
    }

    /**
     * 声纹校验
     */
    public void verifyVoicePrint(String publicKey, String loginSysId, String account, String accessToken, String sessionId,
                                 String voicePrintId, String fileName, File file, UnionHttpConnection.CallbackListener listener) throws Exception {
        this.loginSysId = loginSysId;
        // Each value gets a trailing "#,#", so the body reads as alternating names and values
        // ending with platform Android. The file argument is added in its string form.
        String mAccount =  account + "#,#";
        String mSysId = loginSysId + "#,#";
        String mAccessToken =  accessToken + "#,#";
        String mSessionId = sessionId + "#,#";
        String mVoicePrintId = voicePrintId + "#,#";
        String mFileName = fileName + "#,#";
        String mFile = file + "#,#";

        new UnionHttpConnection(context).execute(ServerUrls.getInstance().ssoWaveLoginUrl(), "accountId#,#" + mAccount
                + "systemId#,#" + mSysId + "availableTime#,#-1728000#,#client_type#,#mobile#,#access_token#,#"
                + mAccessToken + "session_id#,#" + mSessionId
                + "voiceprint_id#,#" + mVoicePrintId + "fileName#,#" + mFileName + "file#,#" + mFile + "platform#,#Android#,#" , listener);
    }

    /**
     * 用随机AES密钥加密token和设备信息，AES密钥再用RSA公钥加密后上送
     */
    public void loginWithRsa(String publickey, String token, UnionHttpConnection.CallbackListener listener) throws Exception {
        // Gathers the token and device details into JSON. version is fixed and loginDeviceId is
        // sent empty.
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("token", token);
        jsonObj.put("interfaceVersion", SignVerifier.getInterfaceVersion(context));
        jsonObj.put("loginPhoneModel", Build.MODEL);
        jsonObj.put("systemVersion", Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
        jsonObj.put("loginDeviceId", "");
        jsonObj.put("loginCpu", SignVerifier.getCpuInfo());
        jsonObj.put("version", "ecm670710");
        jsonObj.put("loginMac", SignVerifier.getMacAddress(context));
        jsonObj.put("loginIp", SignVerifier.getIpAddress(context));

        // A fresh 16-character AES key is made on each call to encrypt the JSON. Only the
        // RSA-encrypted copy of that key is sent, so reading the data needs the matching private
        // key.
        String aesKey = SecurityUtil.randomString(16);

        String encryAesKey = RsaUtil.encrypt(publickey, aesKey);

        // Base64 with DEFAULT flags adds line breaks to long output before it is joined into the
        // body.
        String encryAesData = Base64.encodeToString(AesUtil.encrypt(jsonObj.toString(), aesKey), Base64.DEFAULT);

        String mRsaKey =  encryAesKey + "#,#";
        String mRsaData =  encryAesData + "#,#";

        new UnionHttpConnection(this.context).execute(ServerUrls.getInstance().ecmLoginByTokenUrl(), "rsaKey#,#" + mRsaKey + "rsaData#,#" + mRsaData, listener);
    }

    /**
     * 用token请求用户信息
     */
    public void requestUserInfo(String token, AsyncHttpRequest.ResultCallback listener) throws JSONException {
        // Goes through AsyncHttpRequest.get2 rather than UnionHttpConnection, so the reply reaches
        // a ResultCallback. In the ysh chain that callback is UserInfoCallback with STATE_FOUR.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", token);

        String reqData = jsonObj.toString();

        new AsyncHttpRequest(context).get2(ServerUrls.getInstance().jsonLoginByTokenUrl(), "data#,#" + reqData, listener);
    }

    /**
     * sso登录
     *
     * @param systemId 系统标识
     */
    public void ssoLogin(String systemId, UnionHttpConnection.CallbackListener listener) throws Exception {
        // Sends the session id saved under ssosessionid, or an empty string if none is stored,
        // together with the target system id.
        prefs = context.getSharedPreferences("pkinfo", 0);
        String ssoSessionId = prefs.getString("ssosessionid", "");

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("sessionId", ssoSessionId);
        jsonObj.put("systemId", systemId);
        String reqData = jsonObj.toString();

        new UnionHttpConnection(context).execute(ServerUrls.getInstance().ssoLoginUrl(), "data#,#" + reqData, listener);
    }

    /**
     * 验证sso登录的sessionId是否有效
     */
    public void checkSsoSession(UnionHttpConnection.CallbackListener listener) throws Exception {

        // Uses the same stored session id as ssoLogin but sends no system id and goes to the
        // authenticate URL. The body ends with an extra "#,#" after the JSON.
        prefs = context.getSharedPreferences("pkinfo", 0);
        String ssoSessionId = prefs.getString("ssosessionid", "");

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("sessionId", ssoSessionId);
        String reqData = jsonObj.toString();

        String mData = reqData + "#,#";

        new UnionHttpConnection(context).execute(ServerUrls.getInstance().ssoAuthenticateUrl(), "data#,#" + mData, listener);
    }

    /**
     * 生成des密钥并保存，再用公钥加密后上送
     */
    public void requestDesKey(UnionHttpConnection.CallbackListener listener) throws Exception {
        // The new key is saved before sending, so getUnionDeskey returns it even if the exchange
        // fails. The previous key moves to old_union_deskey.
        String randomNumStr = SecurityUtil.randomNumber();

        saveUnionDeskey(randomNumStr);

        String pkey = getStoredPublicKey();
        // Only the cached public key is used. If none was saved, the RSA call receives an empty
        // key.
        String encryDes = RsaUtil.encrypt(pkey, randomNumStr);

        new UnionHttpConnection(context).execute(ServerUrls.getInstance().ecmExchangeDesKeyUrl(), "key#,#" + encryDes, listener);
    }

    public void saveUserMold(String userName, String mold) {
        // Updates the row whose id is the user name, or inserts one. A failed lookup is ignored
        // and treated as no row, so a new record is then saved.
        DbUtils mdb = DbUtils.create(context, userTable);
        CachedRecord userBean = null;

        try {
            userBean = mdb.findFirst(Selector.from(CachedRecord.class).where("id", "=", userName));
        } catch (DbException e) {

        }
        try {
            if (userBean == null) {
                userBean = new CachedRecord();
                userBean.id = userName;
                userBean.value = mold;
                mdb.save(userBean);
            } else {
                userBean.value = mold;
                // Only the value column is written, matched on id.
                mdb.update(userBean, WhereBuilder.b("id", "=", userName), "value");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns sso_deskey decrypted with easylifeKey. Any exception is printed and an empty string
     * is returned. Like the other getters, it also points the shared prefs field at pkinfo.
     */
    public String getSsoDeskey() {
        String ssoDeskey = "";
        SharedPreferences prefs = this.prefs = context.getSharedPreferences("pkinfo", 0);
        try {
            ssoDeskey = DataCipher.decrypt(prefs.getString("sso_deskey", ""), easylifeKey);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssoDeskey;
    }

    /**
     * Same pattern as getSsoDeskey, reading old_sso_deskey.
     */
    public String getOldSsoDeskey() {
        String oldSsoDeskey = "";
        SharedPreferences prefs = this.prefs = context.getSharedPreferences("pkinfo", 0);
        try {
            oldSsoDeskey = DataCipher.decrypt(prefs.getString("old_sso_deskey", ""), easylifeKey);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return oldSsoDeskey;
    }

    /**
     * Returns the key that saveUnionDeskey stored most recently, decrypted. It returns an empty
     * string on any exception.
     */
    public String getUnionDeskey() {
        String unionDeskey = "";
        SharedPreferences prefs = this.prefs = context.getSharedPreferences("pkinfo", 0);
        try {
            unionDeskey = DataCipher.decrypt(prefs.getString("union_deskey", ""), easylifeKey);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unionDeskey;
    }

    public void saveUnionDeskey(String key) {
        SharedPreferences prefs = this.prefs = context.getSharedPreferences("pkinfo", 0);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            // The previous value is copied still encrypted, so getOldUnionDeskey can decrypt it
            // with the same passphrase. If encrypting the new key throws, the copy is still
            // committed, and both entries then hold the old value.
            editor.putString("old_union_deskey", prefs.getString("union_deskey", ""));
            editor.putString("union_deskey", DataCipher.encrypt(key, easylifeKey));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // commit writes synchronously, so the key is stored before requestDesKey sends the
        // exchange request.
        editor.commit();

    }

    public String getOldUnionDeskey() {
        String oldUnionDeskey = "";
        SharedPreferences prefs = this.prefs = context.getSharedPreferences("pkinfo", 0);
        try {
            oldUnionDeskey = DataCipher.decrypt(prefs.getString("old_union_deskey", ""), easylifeKey);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return oldUnionDeskey;

    }

    /**
     * Each instance handles one step of the chain, chosen by the id given at construction. A step
     * either starts the next request with a new LoginCallback or reports to the outer listener and
     * clears loginInProgress.
     */
    private class LoginCallback implements UnionHttpConnection.CallbackListener {
        private int callbackId = -1;

        public LoginCallback(int callbackid) {
            callbackId = callbackid;
        }

        @Override
        public void callBack(String result) {
            switch (callbackId) {
                case STATE_SEVEN: {
                    try {
                        // A reply that is not JSON, or has no token, lands in the catch block and
                        // reports failure.
                        JSONObject jObj = new JSONObject(result);

                        if (jObj.has("sso_error") && "true".equals(jObj.getString("sso_error"))) {
                            String errorCode = jObj.getString("sso_code");
                            // 出现这些错误码时跳转到登录页重新登录
                            if ("500".equals(errorCode) || "202".equals(errorCode) || "201".equals(errorCode) || "203".equals(errorCode)
                                    || "204".equals(errorCode) || "205".equals(errorCode)) {

                                // NEW_TASK is needed because the stored context may not be an
                                // Activity. Whatever the error code, failure is still reported
                                // below.
                                Intent intent = new Intent(context, UnionLogin.class);
                                intent.putExtra("resetLogin", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }

                            listener.callBack("login_fail");
                            loginInProgress = false;
                            return;
                        }

                        // In the ysh path, the SSO token goes straight to the user-info request,
                        // skipping the public key and RSA steps.
                        childLoginToken = jObj.getString("token");

                        UnionLoginManager.this.requestUserInfo(childLoginToken, new UserInfoCallback(STATE_FOUR));

                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.callBack("login_fail");
                        loginInProgress = false;
                    }
                    break;
                }

                // In the ecpay path, errors are handled as in STATE_SEVEN, then the token is kept
                // in childLoginToken for the RSA step.
                case STATE_EIGHT: {

                    try {
                        JSONObject jObj = new JSONObject(result);

                        if (jObj.has("sso_error") && "true".equals(jObj.getString("sso_error"))) {
                            String errorCode = jObj.getString("sso_code");
                            if ("500".equals(errorCode) || "202".equals(errorCode) || "201".equals(errorCode) || "203".equals(errorCode)
                                    || "204".equals(errorCode) || "205".equals(errorCode)) {

                                Intent intent = new Intent(context, UnionLogin.class);
                                intent.putExtra("resetLogin", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }

                            listener.callBack("login_fail");
                            loginInProgress = false;
                            return;
                        }

                        childLoginToken = jObj.getString("token");
                        // requestPublicKey may answer from cache on this thread, so STATE_FIVE can
                        // run inside this call.
                        UnionLoginManager.this.requestPublicKey(new LoginCallback(STATE_FIVE));

                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.callBack("login_fail");
                        loginInProgress = false;
                    }
                    break;
                }

                case STATE_FIVE: {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing or empty publicKey fails the chain, whether the reply came
                        // from cache or from the server.
                        if (!jsonObject.has("publicKey") || jsonObject.optString("publicKey").equals("")) {
                            listener.callBack("login_fail");
                            loginInProgress = false;
                            return;
                        }
                        String pk = jsonObject.getString("publicKey");
                        // Saving the key lets STATE_THREE verify the signature with it and lets
                        // later requestPublicKey calls skip the network.
                        prefs = context.getSharedPreferences("pkinfo", 0);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("publickey", pk);
                        editor.commit();

                        loginWithRsa(pk, childLoginToken, new LoginCallback(STATE_THREE));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.callBack("login_fail");
                        loginInProgress = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.callBack("login_fail");
                        loginInProgress = false;
                    }
                    break;
                }

                case STATE_THREE: {
                    // Anything that does not start with "{" fails before parsing.
                    if (result == null || !result.startsWith("{")) {
                        listener.callBack("login_fail");
                        loginInProgress = false;
                        return;
                    }

                    JSONTokener jerker = new JSONTokener(result);
                    try {
                        JSONObject jObj = (JSONObject) jerker.nextValue();

                        prefs = context.getSharedPreferences("pkinfo", 0);
                        String pk = prefs.getString("publickey", "");

                        // The whole reply text and its sign field are checked against the stored
                        // public key. A failed check ends the chain without touching cached state.
                        if (!SignVerifier.verifySign(result, pk, jObj.optString("sign"))) {
                            listener.callBack("login_fail");
                            loginInProgress = false;
                            return;
                        }

                        // A reply with an error field counts as failure even when its signature is
                        // valid.
                        if (jObj.has("error")) {
                            listener.callBack("login_fail");
                        } else {
                            // Caches the parsed model and publishes its fields through AppConstant
                            // globals, where cardNo and userId both take accountId. It also flags
                            // the session as a union login.
                            LoginModel loginmodel = ResponseParser.parseLogin(result);

                            CacheManager.getInstance(context).putSerializable(
                                    AppConstant.PRE_LOGIN_MODEL_KEY, loginmodel);

                            // Finds the gesture-password record for this account, then creates or
                            // updates it so isLoging is true and the avatar matches this login. A
                            // new record starts with isGes false.
                            GesPwdBean gespwdbean = GesPwdDao.getInstance().findByAccId(context,loginmodel.accountId);

                            CacheManager.getInstance(context).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginmodel);

                            AppConstant.cardNo = loginmodel.accountId;
                            AppConstant.userPhone = loginmodel.transferMin;
                            AppConstant.userAvatar = loginmodel.transferMax;
                            CacheManager.getInstance(context).putObject("IS_UNION_LOGIN", true);
                            AppConstant.userId = loginmodel.accountId;
                            AppConstant.userToken = loginmodel.accountName;
                            if (gespwdbean == null){
                                gespwdbean = new GesPwdBean();
                                gespwdbean.accId = loginmodel.accountId;
                                gespwdbean.isGes = false;
                                gespwdbean.avator = loginmodel.accHead;
                                gespwdbean.isLoging = true;
                                GesPwdDao.getInstance().saveOrUpdate(context,gespwdbean);
                            }else {
                                gespwdbean.isLoging = true;
                                gespwdbean.avator = loginmodel.accHead;
                                GesPwdDao.getInstance().saveOrUpdate(context,gespwdbean);
                            }
                            listener.callBack("login_sucess");
                        }

                    } catch (JSONException e) {
                        // On a parse exception only the stack trace is printed, and the flag is
                        // still cleared below.
                        e.printStackTrace();
                    }

                    // Cleared after every branch that passed the first check, including success.
                    loginInProgress = false;
                    break;
                }

                default:
                    break;
            }

        }

    }

    /**
     * Handles the last step of the ysh chain. It implements the AsyncHttpRequest callback because
     * requestUserInfo goes through AsyncHttpRequest.
     */
    private class UserInfoCallback implements AsyncHttpRequest.ResultCallback {
        private int callbackId = -1;

        public UserInfoCallback(int callbackid) {
            callbackId = callbackid;
        }

        @Override
        public void callBack(String result) {
            switch (callbackId) {
                case STATE_FOUR: {
                    // Success is recognized only by a reply starting with "succ". The reply body
                    // is not parsed here.
                    if (result == null || !result.startsWith("succ")) {

                        listener.callBack("login_fail");

                        loginInProgress = false;
                        return;
                    }

                    // The name stored in the userinfo preferences becomes the user id, with "易生活"
                    // as the default when none is stored.
                    prefs = context.getSharedPreferences("userinfo", 0);

                    CacheManager.getInstance(context).putObject("IS_EASYLIFE_LOGIN", true);

                    String telephone = prefs.getString("name", "易生活");
                    AppConstant.userId = telephone;
                    listener.callBack("login_sucess");
                    // The flag is cleared after success is reported, ending the ysh chain.
                    loginInProgress = false;
                }
                break;
                default:
                    break;
            }
        }
    }
}
