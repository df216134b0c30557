/*
 * The application class: it holds the app-wide constants (broadcast actions, cache and preference
 * keys, status codes) and mutable static session state such as the user fields, login and bind
 * flags, permission flags and location. onCreate sets up the crash handler, the Baidu map SDK,
 * push registration and social-platform config only on API 22 or lower, always starts Baidu
 * statistics auto-tracing, and then stores the application context for getAppContext. resetState
 * clears the login-related statics, and initSdks calls it before it reads the cached bind flag.
 */
package com.elvitor.easylife.constant;

import android.support.multidex.MultiDex;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mobstat.StatService;
import com.elvitor.easylife.crash.CrashHandler;
import com.elvitor.easylife.model.UmengPushManager;
import com.elvitor.easylife.util.CacheManager;
import com.umeng.socialize.PlatformConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Desc:常量类
 */
public class AppConstant extends Application {

    /**
     * Channel names; ECPAY_CHANNEL and YSH_CHANNEL are the two shown.
     */
    public static final String ECPAY_CHANNEL = "ecpay";

    public static final String YSH_CHANNEL = "ysh";

    /**
     * 分割价格分隔符
     */
    public static final String PRICE_SEPARATOR = "#,#";

    /**
     * Generic 0/1/2 type codes.
     */
    public static final int TYPE_ZERO = 0;

    public static final int TYPE_ONE = 1;

    public static final int TYPE_TWO = 2;

    /**
     * 会话过期
     */
    public static final String SESSION_TIMEOUT = "sessiontimeout";

    /**
     * 云端秘钥未配置
     */
    public static final String SSO_DES_KEY_NOT_SET = "ssodeskeynoset";

    /**
     * 医联体秘钥未配置
     */
    public static final String UNION_DES_KEY_NOT_SET = "uniondeskeynoset";

    /**
     * 登录成功
     */
    public static final String LOGIN_SUCCESS = "login_sucess";

    /**
     * 登录失败
     */
    public static final String LOGIN_FAIL = "login_fail";

    /**
     * 采集人脸压缩音频文件
     */
    public static final String CODE_TYPE_1 = "1";

    /**
     * 采集人脸压缩图片文件
     */
    public static final String CODE_TYPE_2 = "2";

    /**
     * 采集意愿压缩音频文件
     */
    public static final String CODE_TYPE_3 = "3";

    /**
     * 采集意愿压缩图片文件
     */
    public static final String CODE_TYPE_4 = "4";

    /**
     * 无网络状态解析服务器数据的状态码
     */
    public static final String CODE_1001 = "1001";

    /**
     * 认证失败状态码
     */
    public static final String CODE_1002 = "1002";

    /**
     * 未查询到结果状态码
     */
    public static final String CODE_1003 = "1003";

    /**
     * Status code with no stated meaning; kept as its literal value.
     */
    public static final String CODE_1004 = "1004";

    /**
     * 0：意愿采集通过状态
     */
    public static final int STATE_ZERO = 0;

    /**
     * 1：人脸识别通过状态
     */
    public static final int STATE_ONE = 1;

    /**
     * 2：采集意愿失败需要重试状态
     */
    public static final int STATE_TWO = 2;

    /**
     * 3：人脸识别失败需要重试状态
     */
    public static final int STATE_THREE = 3;

    /**
     * STATE_FOUR and STATE_FIVE continue the state numbering after the four described states.
     */
    public static final int STATE_FOUR = 4;

    public static final int STATE_FIVE = 5;

    /**
     * 用于判断是否是上一次激活的登录模式的sharedPreferences的key
     */
    public static String PRE_LOGIN_MODEL_KEY = "PRE_LOGIN_MODEL";

    /**
     * 登录状态位
     */
    public static boolean loginFlag = false;

    /**
     * 录音参数
     */
    public static final int BITS_PER_SAMPLE = 16;
    /**
     * Together with the values around it, a 16-bit, 2-channel, 16000 Hz stream takes 16000 × 2 × 2
     * = 64000 bytes per second.
     */
    public static final int AUDIO_FORMAT = 16;
    public static final int CHANNEL_COUNT = 2;
    public static final int SAMPLE_RATE = 16000;

    /**
     * The user fields below start empty and are cleared again by resetState.
     */
    public static String userId = "";

    public static String userName = "";

    /**
     * userToken 用户userId的加密串
     */
    public static String userToken = "";

    public static String userPhone = "";

    public static String userAvatar = "";

    /**
     * 单笔转账的下限与上限，登录后取自LoginModel
     */
    public static String transferMin = "";

    /**
     * Upper bound paired with transferMin; resetState does not clear either bound.
     */
    public static String transferMax = "";

    /**
     * 绑定钱包账户页面显示的账号内容
     */
    public static String bindUnionContent = "";

    /**
     * 即时通讯的离线、重连状态；stopReconnect置位后不再重连
     */
    public static boolean isImOffline = false;

    /**
     * The reconnect flags, like isImOffline, are not touched by resetState.
     */
    public static boolean isReconnecting = false;

    public static boolean stopReconnect = false;

    /**
     * Package prefix of the app's activity classes.
     */
    public static String ACTIVITY_PACKAGE = "com.elvitor.easylife.activity";

    /**
     * sessionKey easylife账户登录凭证
     */
    public static String sessionKey = "";

    /**
     * cardNo 绑定的卡号
     */
    public static String cardNo = "";

    /**
     * 缓存键值
     */
    public static String HOSPITAL_ORDER = "hospital_order";
    /**
     * These cache keys are public and not final, so any code can reassign them.
     */
    public static String BIND_CARD = "bind_card";
    public static String CHARGE_CARD = "charge_card";
    public static String REBATE_CARD = "rebate_card";
    public static String BALANCE_CARD = "balance_card";
    public static String CHARGE_RECORD = "charge_record";
    public static String DEFAULT_CARD = "default_card";
    public static String ORDER_RECORD = "order_record";
    public static String CHEMICAL_RESULT = "chenical_result";
    public static String HOSPITAL_INFO = "hospital_info";
    public static String HOSPITAL_INTRODUCTION = "hospital_intraduction";
    public static String HOSPITAL_PLAN = "hospital_plan";
    public static String HOSPITAL_CHART = "hospital_chart";
    public static String HOSPITAL_ALL_PLAN = "hospital_allplan";
    public static String HOSPITAL_ADDRESS = "hospital_address";

    /**
     * 刷新头像action
     */
    public static final String REFRESH_AVATAR_ACTION = "COM.PEONEY.REFRESHAVATAR";

    /**
     * 绑定成功action
     */
    public static final String BIND_SUCCESS_ACTION = "COM.PEONY.EASYLIFE.BINDSUC";

    /**
     * 登录标记的key值
     */
    public static final String EASYLIFE_LOGIN_FLAG = "IS_EASYLIFE_LOGIN";

    public static final String UNION_LOGIN_FLAG = "IS_UNION_LOGIN";

    public static final String BIND_EASYLIFE_FLAG = "IS_BIND_EASYLIFE";

    public static final String BIND_UNION_FLAG = "IS_BIND_UNION";

    /**
     * Cleared by resetState together with bindCode.
     */
    public static boolean unionBindFlag = false;

    public static String bindCode = "";

    /**
     * 全局app context
     */
    private static Context appContext;

    /**
     * 录音授权标识
     */
    public static boolean recordingEnabled = false;

    /***
     * 相机授权标识
     */
    public static boolean cameraEnabled = false;

    /**
     * 定位授权标识
     */
    public static boolean locationEnabled = false;

    /**
     * 网络授权标识
     */
    public static boolean networkEnabled = false;

    /**
     * 红包数key值
     */
    public static final String RED_ENVELOPE_COUNT_KEY = "RED_ENVELOPE_COUNT";

    /**
     * M+ANDROID应用包名
     */
    public static final String MMONEY_PACKAGE = "com.elvitor.easylife.mmoney";

    /**
     * 录音模块初始化失败提示
     */
    public static String recordInitErrorMessage = "初始化录音模块失败，请前往系统设置页面检查本应用所需的录音权限是否开启";

    /**
     * 登录回调标志位
     */
    public static boolean sFlag = false;

    /**
     * Default number of items requested per page.
     */
    public static int DEFAULT_PAGE_SIZE = 200;

    /**
     * 纬度
     */
    public static double latitude = 0.0;

    /**
     * 经度
     */
    public static double longitude = 0.0;


    /**
     * Runs after attachBaseContext, so MultiDex is already installed here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // On API 23 and later, onCreate skips initSdks entirely, so the crash handler, map SDK,
        // push and share config are not set up here.
        if (Build.VERSION.SDK_INT <= 22) {
            initSdks();
        }
        StatService.autoTrace(this);
        // getAppContext returns null until this line runs.
        appContext = getApplicationContext();
    }

    /**
     * 初始化崩溃处理、百度地图、消息推送、分享等sdk
     */
    public void initSdks() {
        // The crash handler is initialised and started before the other SDKs.
        CrashHandler catchHandler = CrashHandler.getInstance();
        catchHandler.init(getApplicationContext());
        catchHandler.start();
        SDKInitializer.initialize(this);
        // Login statics are cleared before push registration, so registration never sees stale
        // user fields.
        resetState();
        // A missing BIND_UNION_FLAG in the cache counts as false; otherwise the stored object is
        // cast to boolean.
        boolean bindM =  null == CacheManager.getInstance(this).getObject
                (AppConstant.BIND_UNION_FLAG) ? false : (boolean)CacheManager.getInstance(this).getObject(AppConstant
                .BIND_UNION_FLAG);
        if(bindM){
            UmengPushManager.getInstance(this).register();
        }
        // Registers app ids and keys for WeChat, Sina Weibo and QQ Zone with the share SDK.
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_SINA_WEIBO_APP_KEY", "YOUR_SINA_WEIBO_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        //hidden api问题解决
        disableHiddenApiWarning();
    }

    /**
     * Sets the private mHiddenApiWarningShown flag of the current ActivityThread through
     * reflection.
     */
    private void disableHiddenApiWarning() {
        // Below API 28 the method returns without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver.
            Object o = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(o, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置静态变量
     */
    public void resetState() {
        // Does not reset transfer limits, bindUnionContent, IM flags, permission flags or
        // location.
        loginFlag = false;
        userId = "";
        userName = "";
        userToken = "";
        userPhone = "";
        userAvatar = "";
        sessionKey = "";
        bindCode = "";
        cardNo = "";
        unionBindFlag = false;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Must run before MultiDex.install(this), because the base context is attached only after
        // super.attachBaseContext returns.
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    /**
     * Static access to the application context for code that has no Context of its own.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
