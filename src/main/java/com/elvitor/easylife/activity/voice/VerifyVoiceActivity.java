/*
 * Records a short spoken sample while the user holds a button and sends it to a server for a
 * voiceprint check, either of the signed-in user or as a voiceprint login. Opening the screen
 * fetches an access token and then a verification text for the user to read aloud. A background
 * thread copies 16 kHz PCM from the microphone into a private file and passes volume levels to a
 * main-thread handler that colours the wave view. Releasing the button, or a 5-second timeout,
 * submits the file: the "check" tag runs a chained login through TokenCallback steps, and every
 * other tag uploads to VoiceTextCallback. Failure counts persist in the "voice" preferences.
 */
package com.elvitor.easylife.activity.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.guesture.GestureVerifyActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.login.Whatsnew;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.bean.voice.VerifyVoiceBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.PermissionPrefs;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.view.CommonDialog;
import com.elvitor.easylife.view.SiriWaveView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.audio.util.VoiceDetector;

/**
 * The "tag" extra read in initViews decides the titles, the back-key handling and where a finished
 * recording goes; the static start helpers below put it into the intent together with account,
 * password or username. The isRecording flag is shared by two threads: the main thread sets and
 * clears it, and the recorder thread reads it to end its loop.
 */
public class VerifyVoiceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Together with AUDIO_RECORDER_TAG these names build the private file names below; for
     * example, tempFileName becomes "AudioRecorderNew_verify_temp.raw". The temp file holds the
     * spoken sample and the test file holds the noise-check sample.
     */
    public static final String AUDIO_RECORDER_TAG = "AudioRecorderNew";
    public static final String VERIFY_TEMP_FILE = "verify_temp.raw";
    public static final String VERIFY_TEST_FILE = "verify_test.raw";
    // 请求权限
    protected static final int REQUEST_RECORD_AUDIO = 1;

    /**
     * Capacity of volumeQueue, the bounded queue that holds at most ten pending volume values
     * between the recorder thread and waveUpdateHandler.
     */
    protected static final int MAX_VOLUME_QUEUE_SIZE = 10;
    /**
     * Lower bound, in milliseconds, on the spacing used by the enqueue throttle in
     * writeAudioToFile; it applies through Math.max even when the measured timeDelta is smaller.
     */
    protected static final long DEFAULT_UPDATE_INTERVAL = 100;
    /**
     * Normalized loudness of the last buffer, written by the recorder thread. After the mapping in
     * writeAudioToFile its values are 0.05, something above 0.075 and up to 0.125, or something
     * above 0.25.
     */
    protected Double volume;
    SharedPreferences sharedPrefs;
    GesPwdBean gesPwdBean;
    // 本次采样的时间
    protected long lastSampleTime;
    // 上次更新波形的时间
    protected long lastVolumeUpdateTime;
    String userId;
    /**
     * Ringer mode saved in onResume before the phone is silenced, and put back in onPause.
     */
    protected int originalRingerMode;
    /**
     * Whole noise-check recording, filled by the worker thread that the noise-check action starts
     * and read by noiseCheckHandler once message 1 arrives.
     */
    byte[] noiseAudioBytes = null;
    // 两个字段分别是语音识别错误次数和登录失败的次数
    private int voiceWrongTimes = 0;
    /**
     * In-memory copy of the "loginWrongTimes" preference; the limit checks read the preference,
     * not this field.
     */
    private int loginWrongTimes = 0;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SharedPreferences voicePrefs;
    /**
     * Token returned by the voiceprint login step (TokenCallback case 2) and passed to
     * loginWithRsa in case 5. It is separate from the access token held in verifyBean, which the
     * text and upload requests use.
     */
    private String accessToken = "";
    private String tempFileName = AUDIO_RECORDER_TAG + "_" + VERIFY_TEMP_FILE;
    private String testFileName = AUDIO_RECORDER_TAG + "_" + VERIFY_TEST_FILE;
    // 记录错误次数
    private SharedPreferences.Editor voicePrefsEditor;
    // 权限提示的对话框
    private AlertDialog permissionDialog;
    private TextView remindMessageView;
    private TextView dialogSureView;
    // 是否正在请求权限
    private boolean isRequestingPermission;
    /**
     * Carries state between server round trips: the access token from AccessTokenCallback, the
     * session id and text from the text callbacks, and the pass result and score from
     * VoiceTextCallback. uploadVoiceVerify and loginWithVoice read the token and session id, so a
     * text request must have succeeded before a recording is submitted.
     */
    private VerifyVoiceBean verifyBean = new VerifyVoiceBean();
    private View loadingView;
    private TextView verifyTextView;
    private TextView accountView;
    private TextView errorTextView;
    private Animation shakeAnimation;
    private RelativeLayout recordLayout;
    private RelativeLayout titleLayout;
    private SiriWaveView waveView;

    /**
     * Value of the "tag" extra. It may be null; every comparison puts the literal first, so a null
     * tag goes to the default branches.
     */
    private String verifyTag;
    private String account;
    private String password;
    private String username;
    /**
     * Bytes of the last recording, read again from the temp file after each stop; loginWithVoice
     * reads the file once more before saving them.
     */
    private byte[] audioBytes;
    private CommonDialog voiceLoadingDialog;
    private Date startRecordTime;
    private Date endRecordTime;
    /**
     * Milliseconds between ACTION_DOWN and ACTION_UP, used to decide whether the sample is
     * submitted.
     */
    private long recordDuration;
    /**
     * Set by initAudioRecord from a text comparison of the release string; it gates both the
     * creation and the release of the gain and noise effects.
     */
    private boolean isAgcSupported = false;
    private AutomaticGainControl gainControl = null;
    private NoiseSuppressor noiseSuppressor = null;
    /**
     * Audio录音配置相关属性
     */
    protected AudioRecord audioRecord = null;
    protected Thread recordThread = null;
    protected int bufferSize = 0;
    // 是否正在录音
    protected boolean isRecording = false;
    // 是否已初始化
    protected boolean isInitialized = false;
    // 记录录音音量
    protected BlockingQueue<Double> volumeQueue = new LinkedBlockingQueue<Double>(MAX_VOLUME_QUEUE_SIZE);
    /**
     * Measured gap between the last two wave updates on the main thread; the recorder thread reads
     * it to space out the volumes it queues.
     */
    protected long timeDelta = DEFAULT_UPDATE_INTERVAL;

    protected AudioManager audioManager = null;

    private boolean isPermissionRequested = false;

    /**
     * Views and intent extras must be set up before the token request, because its callbacks write
     * to verifyTextView and errorTextView and branch on verifyTag. Recording is set up only once
     * the microphone permission is held; if the permission is missing, onRequestPermissionsResult
     * does the setup after the user answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_voice);
        initViews();
        bindListeners();

        // 请求accesstoken
        if (SignVerifier.isNetworkAvailable(context)) {
            requestAccessToken();
        } else {
            Toast.makeText(context, "请检查您的网络", Toast.LENGTH_SHORT).show();
            showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestAccessToken();
                }
            });
        }

        // The listener is installed even before permission is granted; with no AudioRecord,
        // startRecording returns early and nothing is written.
        setupRecordTouchListener();

        // 初始化录音；没有录音权限时先申请，授权后再初始化
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        } else if (!initAudioRecord()) {
            Toast.makeText(this, AppConstant.recordInitErrorMessage, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    @Override
    protected void onRestart() {
        // Each return from the stopped state repeats the token request, which in turn fetches a
        // new verification text and replaces the one on screen.
        super.onRestart();
        // 重新请求access token
        if (SignVerifier.isNetworkAvailable(context)) {
            requestAccessToken();
        } else {
            Toast.makeText(context, "请检查您的网络", Toast.LENGTH_SHORT).show();
            showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestAccessToken();
                }
            });
        }
    }

    /**
     * Builds the parameter string that AsyncHttpRequest.get2 takes: keys and values alternate, and
     * each is followed by the separator "#,#", for example the key grant_type and then the value
     * app_credential. The text and upload requests below use the same format.
     */
    private void requestAccessToken() {
        StringBuilder str = new StringBuilder();
        str.append("grant_type").append("#,#");
        str.append("app_credential").append("#,#");
        str.append("app_id").append("#,#");
        str.append("").append("#,#");
        str.append("app_secret").append("#,#");
        str.append("").append("#,#");

        String content = str.toString();

        // The loading dialog shown here is dismissed at the start of AccessTokenCallback.
        showLoadingDialogWithMessage("正在获取验证文本");

        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().secureAccessTokenUrl(),
                content, new AccessTokenCallback());
    }

    /**
     * 用登录账户的accountId获取验证文本
     */
    private void requestVoiceTextByAccount() {
        // access_token
        String access_token = verifyBean.getAccess_token() + "#,#";
        // Uses the accountId of the static BaseActivity.loginModel, so this variant needs an
        // earlier login; requestVoiceTextByAccountId uses the account extra instead. The reply
        // goes to VoiceTextRetryCallback, which calls this method again when the server returns an
        // error code.
        String voiceprint_id = BaseActivity.loginModel.accountId + "#,#";

        showLoadingDialogWithMessage("正在获取验证文本");
        // Clears the old text so that it is not on screen while the new request is pending.
        verifyTextView.setText("");
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().secureAccessVerifyTextUrl(),
                "access_token#,#" + access_token +
                        "text_type#,#8193#,#" +
                        "voiceprint_id#,#" + voiceprint_id, new VoiceTextRetryCallback());
    }

    /**
     * 用传入的账号获取验证文本
     */
    private void requestVoiceTextByAccountId() {
        // access_token
        String access_token = verifyBean.getAccess_token() + "#,#";
        // The account comes from the intent extra that startWithTagAccountPassword sets, and it
        // may be null. The reply goes to VoiceTextResetCallback, which repeats this request for
        // most error codes.
        String voiceprint_id = account + "#,#";

        showLoadingDialogWithMessage("正在获取验证文本");
        // 清空上次的验证文本
        verifyTextView.setText("");
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().secureAccessVerifyTextUrl(),
                "access_token#,#" + access_token +
                        "text_type#,#8193#,#" +
                        "voiceprint_id#,#" + voiceprint_id, new VoiceTextResetCallback());
    }

    /**
     * 为录音按钮设置TouchListener
     */
    private void setupRecordTouchListener() {

        // Returns true for every event so the view keeps receiving the rest of the gesture. The
        // permission block runs on every event but does not stop the switch below.
        recordLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 动态权限的申请,在使用到权限之前
                if (ContextCompat.checkSelfPermission(VerifyVoiceActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 如果没有权限.我们先看看用户有没有拒绝权限的申请.如果拒绝了,展示权限说明对话框,引导用户开启权限
                    if (PermissionPrefs.getInstance().getBoolean("verfyvoicepermission") && !ActivityCompat.shouldShowRequestPermissionRationale(VerifyVoiceActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        if (permissionDialog != null) {
                            permissionDialog.show();
                        }
                    } else {
                        PermissionPrefs.getInstance().putBoolean("verfyvoicepermission", !ActivityCompat.shouldShowRequestPermissionRationale(VerifyVoiceActivity.this, Manifest.permission.RECORD_AUDIO));
                        ActivityCompat.requestPermissions(VerifyVoiceActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                    }
                }

                int action = event.getAction();
                switch (action) {
                    // On a press, the start time is taken before recording begins, and message 111
                    // is queued for 5000 ms later so that a held button submits on its own.
                    case MotionEvent.ACTION_DOWN:
                        startRecordTime = new Date(System.currentTimeMillis());
                        loadingView.setVisibility(View.GONE);
                        waveView.setVisibility(View.VISIBLE);
                        // Skipped while a capture thread is already running, such as the 100 ms
                        // run started from onResume.
                        if (!isRecording) {
                            startRecording(tempFileName);
                        }
                        recordTimeoutHandler.sendEmptyMessageDelayed(111, 5 * 1000);
                        break;

                    // Only DOWN and UP are handled; MOVE and other actions pass through the switch
                    // unchanged.
                    case MotionEvent.ACTION_UP:
                        endRecordTime = new Date(System.currentTimeMillis());
                        waveView.setVisibility(View.INVISIBLE);
                        loadingView.setVisibility(View.VISIBLE);
                        // 停止录音并读取文件
                        stopRecording();
                        File file = new File(context.getFilesDir(), tempFileName);
                        audioBytes = readFileBytes(file);
                        recordDuration = endRecordTime.getTime() - startRecordTime.getTime();
                        // Only holds strictly between 1000 and 5000 ms are submitted: a 3200 ms
                        // hold goes to the tag dispatch, and an 800 ms hold shows the too-short
                        // message. A hold longer than 5000 ms was already submitted by
                        // recordTimeoutHandler when its message fired, so that branch only clears
                        // the queue.
                        if (recordDuration > 1 * 1000L && recordDuration < 5 * 1000L) {
                            // Only the "check" tag takes the login path; every other tag,
                            // including a missing one, uploads through uploadVoiceVerify.
                            if ("check".equals(verifyTag)) {
                                loginWithVoice();
                            } else if ("checkvoice".equals(verifyTag)) {
                                uploadVoiceVerify();
                            } else if ("loginvoice".equals(verifyTag)) {
                                uploadVoiceVerify();
                            } else if ("onlyvoice".equals(verifyTag) || "lockscreenonlyvoice".equals(verifyTag)) {
                                uploadVoiceVerify();
                            } else {
                                uploadVoiceVerify();
                            }
                            // Removing message 111 stops the timeout from stopping and submitting
                            // a second time.
                            recordTimeoutHandler.removeMessages(111);

                        } else if (recordDuration > 5 * 1000L) {
                            recordTimeoutHandler.removeMessages(111);
                        } else {
                            errorTextView.setText(R.string.record_voice_time_short);
                            errorTextView.startAnimation(shakeAnimation);
                            recordTimeoutHandler.removeMessages(111);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 上传录音进行声音验证
     */
    public void uploadVoiceVerify() {
        // Sends the temp recording with the token and with the session id that came with the
        // displayed text, so the server can match the audio to that text. The fields use the same
        // #,# format, the file is passed as a path string, and the reply goes to
        // VoiceTextCallback.
        File file = new File(context.getFilesDir(), tempFileName);
        String access_token = verifyBean.getAccess_token() + "#,#";
        String session_id = verifyBean.getSession_id() + "#,#";
        String voiceprint_id = BaseActivity.loginModel.accountId + "#,#";
        String fileName = tempFileName + "#,#";
        // File.toString gives the full path under getFilesDir().
        String filePath = file + "#,#";

        showLoadingDialogWithMessage("正在进行声音验证");
        verifyTextView.setText("");

        new AsyncHttpRequest(VerifyVoiceActivity.this).uploadArray(ServerUrls.getInstance().secureVerifyWaveUrl(),
                "access_token#,#" + access_token +
                        "session_id#,#" + session_id +
                        "voiceprint_id#,#" + voiceprint_id +
                        "fileName#,#" + fileName +
                        "file#,#" + filePath +
                        "platform#,#Android#,#",
                new VoiceTextCallback());
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // Besides binding the views, this reads the intent extras and builds the permission
        // dialog; the rest of the class relies on these fields being set here.
        verifyTextView = (TextView) findViewById(R.id.tv_verify_voice_say_number);
        accountView = (TextView) findViewById(R.id.tv_record_voice_account);
        errorTextView = (TextView) findViewById(R.id.tv_verify_voice_error);
        recordLayout = (RelativeLayout) findViewById(R.id.rl_record_voice_speak);
        waveView = (SiriWaveView) findViewById(R.id.siri_wave_view_verify);
        loadingView = findViewById(R.id.view_verify_voice);
        titleLayout = (RelativeLayout)findViewById(R.id.title_lv);
        // The "voice" preferences keep the wrongTimes and loginWrongTimes counters across launches
        // of this screen.
        voicePrefs = getSharedPreferences("voice", MODE_PRIVATE);
        voicePrefsEditor = voicePrefs.edit();
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        // 添加权限的提示
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
        remindMessageView = (TextView) dialogView.findViewById(R.id.tv_show_remind_message);
        dialogSureView = (TextView) dialogView.findViewById(R.id.tv_dialog_view_sure);
        remindMessageView.setText("录音权限被关闭，请开启权限后重试");
        // A single dialog is built here and reused by the touch listener and by
        // onRequestPermissionsResult. Touching outside does not close it; only the confirm view
        // does.
        permissionDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        permissionDialog.setCanceledOnTouchOutside(false);
        dialogSureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });

        // Any of these extras may be missing, in which case it reads as null.
        Intent intent = getIntent();
        verifyTag = intent.getStringExtra("tag");
        account = intent.getStringExtra("account");
        password = intent.getStringExtra("password");
        username = intent.getStringExtra("username");
        // 锁屏时进行语音验证
        if ("voicelock".equals(verifyTag)) {
            accountView.setVisibility(View.GONE);
            setTitle(R.string.verify_voice_title);
            showBackButton();
        } else if ("check".equals(verifyTag)) {
            accountView.setVisibility(View.GONE);
            setTitle(R.string.verify_voice_login_title);
            showBackButton();
        } else if ("checkvoice".equals(verifyTag)) {
            accountView.setVisibility(View.GONE);
            setTitle(R.string.verify_voice_title);
            showBackButton();
        } else if ("onlyvoice".equals(verifyTag) || "lockscreenonlyvoice".equals(verifyTag)) {
            accountView.setVisibility(View.VISIBLE);
            setTitleText("");
        } else {
            accountView.setVisibility(View.GONE);
            setTitle(R.string.verify_voice_title);
            showBackButton();
        }

        // These five tags get no noise-check action; voicelock and any other or missing tag fall
        // through and get it.
        if ("onlyvoice".equals(verifyTag) || "lockscreenonlyvoice".equals(verifyTag)
                || "loginvoice".equals(verifyTag) || "checkvoice".equals(verifyTag) || "check".equals(verifyTag)) {
            return;
        }

        // The noise check records into the test file for three seconds on a worker thread, loads
        // the whole file into noiseAudioBytes and passes the result to noiseCheckHandler. When
        // offline, showLoadingDialog only shows a toast, but the recording still runs.
        setRightTextAndListener(R.string.record_voice_check_noise, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showLoadingDialog("正在检测环境噪音");
                if (!isRecording) {
                    startRecording(testFileName);
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3 * 1000);
                            dismissVoiceLoadingDialog();
                            stopRecording();
                            File file = new File(context.getFilesDir(), testFileName);
                            // A missing or empty test file ends the thread without sending a
                            // message, so no result dialog appears.
                            if (file.exists() && file.length() != 0) {
                                FileInputStream inputFile = null;
                                try {
                                    inputFile = context.openFileInput(testFileName);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                if (inputFile == null) {
                                    return;
                                }
                                // The buffer is sized from the file length cast to int and filled
                                // with a single read call.
                                noiseAudioBytes = new byte[(int) file.length()];
                                try {
                                    inputFile.read(noiseAudioBytes);
                                    inputFile.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                return;
                            }
                            // The result dialogs are shown from noiseCheckHandler because views
                            // and dialogs must be touched on the main thread.
                            noiseCheckHandler.sendEmptyMessage(1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    private void bindListeners() {
        accountView.setOnClickListener(this);
    }

    /**
     * Starts the screen with no extras, which takes the default branches: a title with a back
     * button, plus the noise-check action.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, VerifyVoiceActivity.class);
        context.startActivity(intent);
    }

    public static void startWithTag(Context context, String tag) {
        Intent intent = new Intent(context, VerifyVoiceActivity.class);
        intent.putExtra("tag", tag);
        context.startActivity(intent);
    }

    public static void startWithTagAndUsername(Context context, String tag, String username) {
        Intent intent = new Intent(context, VerifyVoiceActivity.class);
        intent.putExtra("tag", tag);
        intent.putExtra("username", username);
        context.startActivity(intent);
    }

    /**
     * The only helper that passes an account, which the check tag needs for loginWithVoice and
     * requestVoiceTextByAccountId.
     */
    public static void startWithTagAccountPassword(Context context, String tag, String account, String password) {
        Intent intent = new Intent(context, VerifyVoiceActivity.class);
        intent.putExtra("tag", tag);
        intent.putExtra("account", account);
        intent.putExtra("password", password);
        context.startActivity(intent);
    }

    /**
     * Only the account view is wired to this listener. Its click clears the task, opens UnionLogin
     * with a "password" extra and closes this screen.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.tv_record_voice_account:
                Intent intent = new Intent(this, UnionLogin.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                String backStringKey = "password";
                intent.putExtra("password", backStringKey);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Adjusts the margins on devices with a navigation bar. Then, if AudioRecord is ready, it
     * starts capture, silences the ringer and runs a 100 ms recording into the temp file. The next
     * press overwrites that sample, because openFileOutput with MODE_PRIVATE replaces the file.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 判断是否有虚拟按键
        if (SignVerifier.hasNavigationBar(this)) {
            // 如果没有account的布局则说明没有帐号登陆，所以不需要调整帐号的高度
            if (accountView.getVisibility() == View.VISIBLE) {
                // 调整帐号和录音区域的上边距
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) accountView.getLayoutParams();
                // Both casts require the account view and the record area to have LinearLayout
                // parameters; any other parent layout makes them throw.
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.voice_tv_login_has_navigation_margin_top);
                accountView.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams relativeParams = (LinearLayout.LayoutParams) recordLayout.getLayoutParams();
                relativeParams.topMargin = getResources().getDimensionPixelSize(R.dimen.voice_relative_has_navigation_margin_top);
                recordLayout.setLayoutParams(relativeParams);
            }
        }
        // Without an initialized AudioRecord, for example before the permission is granted,
        // nothing below runs and the ringer mode is left alone.
        if (!isInitialized) {
            return;
        }
        // 启动录音服务, 开始录音
        audioRecord.startRecording();
        // 关闭系统提示音
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        originalRingerMode = audioManager.getRingerMode();
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (SecurityException e) {
            // 无勿扰权限时(Android 7起)保持原来的模式
            e.printStackTrace();
        }
        // 短暂录音后停止录音
        startRecording(tempFileName);
        // The 100 ms wait runs off the main thread, and stopRecording then adds its own sleep on
        // this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    stopRecording();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Restores the mode saved in onResume; audioManager stays null until onResume has passed the
     * isInitialized check.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 恢复系统提示音
        if (audioManager != null) {
            audioManager.setRingerMode(originalRingerMode);
        }
    }

    /**
     * Order of tear-down: the recorder thread is told to stop first, the gain and noise effects
     * are released before the AudioRecord whose session they are attached to, and the temp
     * recording is removed last. noiseCheckHandler deletes the noise-check file instead.
     */
    @Override
    @TargetApi(16)
    protected void onDestroy() {
        if (recordThread != null) {
            // The loop reads while isRecording holds; interrupt alone doesn't end it.
            isRecording = false;
            recordThread.interrupt();
            recordThread = null;
        }
        if (isAgcSupported && AutomaticGainControl.isAvailable()) {
            // 关闭AGC
            if (gainControl != null) {
                gainControl.release();
                gainControl = null;
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        super.onDestroy();

        // 退出时删除录音的临时文件
        File file = new File(context.getFilesDir(), tempFileName);
        // This resolves to the static deleteFile(File) of this class, not
        // Context.deleteFile(String), because the argument is a File.
        deleteFile(file);

        dismissLoadingDialog();
    }

    /**
     * Needs an AudioRecord from initAudioRecord; without one it returns and leaves isRecording
     * unchanged. The flag is set before the thread starts so that the first check in the write
     * loop passes. Each call makes a new thread and replaces the recordThread reference.
     */
    protected void startRecording(final String textName) {
        if (audioRecord == null) {
            return;
        }
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            public void run() {
                writeAudioToFile(textName);
            }
        }, "AudioRecorder Thread");
        recordThread.start();
    }

    /**
     * Ends only the write loop; the AudioRecord itself keeps capturing. The sleep blocks the
     * caller, which in the touch and timeout paths is the main thread.
     */
    protected void stopRecording() {
        isRecording = false;
        if (audioRecord != null) {
            try {
                Thread.sleep(AppConstant.DEFAULT_PAGE_SIZE);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the recorder thread. Each pass reads one buffer, computes its loudness, may queue
     * that value for the wave view and appends the buffer to the file. The loop ends when
     * isRecording is cleared or a read reports ERROR_INVALID_OPERATION, and the stream is then
     * closed.
     */
    protected void writeAudioToFile(String fileOfName) {
        byte[] data = new byte[bufferSize];
        FileOutputStream os = null;
        try {
            // MODE_PRIVATE truncates any earlier file of this name, so each recording starts from
            // an empty file.
            os = openFileOutput(fileOfName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (os != null) {
            while (isRecording) {
                int read = audioRecord.read(data, 0, bufferSize);
                // 读取音频数据出错时停止录音
                if (AudioRecord.ERROR_INVALID_OPERATION == read) {
                    break;
                }
                //计算数组中音频信号的平均幅值
                int i1 = bufferSize / 1;
                int i2 = bufferSize % i1;
                for (int i = 0; i < 1; i++) {
                    long v1 = 0;
                    int start = i * i1;
                    int end = (i + 1) * i1;
                    if (i == 0) {
                        end += i2;
                    }
                    for (int j = start; j < end; j++) {
                        // Each term is the absolute value of one signed byte, from 0 to 128, not
                        // of a 16-bit sample.
                        v1 += Math.abs(data[j]);
                    }
                    // Mean absolute byte value scaled by 128: a sum of 64000 over 1280 bytes gives
                    // 50, and 50 / 128 is about 0.39.
                    volume = v1 * 1.0 / (end - start);
                    volume = volume / 128.0;

                    // Loud buffers above 0.25 keep their value, medium ones are halved (0.2
                    // becomes 0.1), and anything at or below 0.15 is set to 0.05.
                    if (volume > 0.25) {
                        volume = volume;
                    } else if (volume > 0.15) {
                        volume = volume * 0.5;
                    } else {
                        volume = 0.05D;
                    }

                    long tempTime = System.currentTimeMillis();
                    // Throttle: a value is queued only when the gap since the previous buffer
                    // exceeds the queue size times max(timeDelta, 100). With an empty queue the
                    // threshold is 0; with three queued items and a timeDelta of 80 it is 3 × 100
                    // = 300 ms. lastSampleTime is updated on every pass, so the gap is measured
                    // between consecutive reads, not from the last queued value.
                    if (tempTime - lastSampleTime > volumeQueue.size() * Math.max(timeDelta, DEFAULT_UPDATE_INTERVAL)) {
                        VolumeQueueUtil.putVolume(volumeQueue,volume);
                        // An empty Message is enough, because waveUpdateHandler ignores what and
                        // reads the queue itself.
                        Message msg = new Message();
                        waveUpdateHandler.sendMessage(msg);
                    }
                    lastSampleTime = tempTime;
                    try {
                        os.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the microphone for 16000 Hz mono 16-bit PCM with the minimum buffer size, and sets
     * isInitialized only when the object reaches STATE_INITIALIZED. When supported, gain control
     * and noise suppression are attached to its audio session; create may return null, and that
     * effect is then skipped.
     */
    @SuppressLint("NewApi")
    protected boolean initAudioRecord() {
        // Compares the release string as text, character by character; for example, "4.4" and
        // "5.0" both give true.
        isAgcSupported = (Build.VERSION.RELEASE.compareTo("4.1")) >= 0 ? true : false;
        // 创建 AudioRecord，指定 采样率、声道、采样深度等参数
        if ((bufferSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) != AudioRecord.ERROR_BAD_VALUE) {
            // 声音来源为麦克风
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                isInitialized = true;
                if (isAgcSupported && AutomaticGainControl.isAvailable()) {
                    final int audioSessionId = audioRecord.getAudioSessionId();
                    // AGC
                    gainControl = AutomaticGainControl.create(audioSessionId);
                    if (gainControl != null) {
                        gainControl.setEnabled(true);
                    }
                    // Noise suppresion
                    noiseSuppressor = NoiseSuppressor.create(audioSessionId);
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                    }
                }
            }
        }
        return isInitialized;
    }

    /**
     * True when the file does not exist, or is a regular file that was deleted; false for null,
     * for a directory, or when the delete fails.
     */
    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    /**
     * Returns null for a null file or a missing one, because the FileInputStream constructor
     * throws FileNotFoundException; otherwise returns whatever AudioFileUtil.readStream gives.
     */
    public static byte[] readFileBytes(File file) {
        byte[] temp = null;
        if (file == null) {
            return null;
        }
        try {
            temp = AudioFileUtil.readStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return temp;
    }

    // 用录音进行声纹登录
    public void loginWithVoice() {
        // AppUtil.isFastClick guards against rapid repeats. A null or empty account stops with an
        // error dialog whose confirm button fetches a new text. Otherwise the two IS_BIND flags
        // are cleared before the attempt (TokenCallback case 3 and BindCheckCallback set them
        // again later), and the temp file is sent through verifyVoicePrint with the token and
        // session id from verifyBean; the result arrives in TokenCallback(2).
        if (AppUtil.isFastClick()) return;

        if (TextUtils.isEmpty(account)) {
            showErrorDialog("账号不能为空，\n请输入后再登录！");
        } else if (!"".equals(account)) {
            CacheManager.getInstance(VerifyVoiceActivity.this).putObject(
                    "IS_BIND_EASYLIFE", false);
            CacheManager.getInstance(VerifyVoiceActivity.this).putObject(
                    "IS_BIND_UNION", false);

            showLoadingDialogWithMessage("正在登录...");
            try {
                File file = new File(context.getFilesDir(), tempFileName);
                audioBytes = readFileBytes(file);
                AudioFileUtil.saveAudioBytes(audioBytes);
                UnionLoginManager uManager = UnionLoginManager.getInstance(this);
                uManager.verifyVoicePrint(userId, "ecpay", account,  verifyBean.getAccess_token(),
                        verifyBean.getSession_id(), account, tempFileName, file, new TokenCallback(2));
            } catch (Exception e) {
                dismissLoadingDialog();
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the empty-account case and by server errors in TokenCallback cases 3 and 5;
     * confirming fetches a new text for the account extra.
     */
    private void showErrorDialog(String errorMsg) {
        dismissLoadingDialog();
        showSimpleDialog("", errorMsg, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestVoiceTextByAccountId();
            }
        });
    }

    private void goToNextPage() {
        Intent intent;
        SharedPreferences mPrefs = getSharedPreferences("checkFirstLog", 0);
        boolean fristLoad = mPrefs.getBoolean("fristload", true);

        if (!fristLoad) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, Whatsnew.class);
        }
        startActivity(intent);
        finish();
    }


    /**
     * Used by the cancel buttons of the failure dialogs; clearing the task removes this screen and
     * everything beneath it before UnionLogin opens.
     */
    public void goToUnionLogin() {
        // 返回统一登录页面
        Intent intent = new Intent(this, UnionLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String backStringKey = "password";
        intent.putExtra("password", backStringKey);
        startActivity(intent);
        finish();
    }


    /**
     * 处理环境噪音检测结果的handler
     */
    private Handler noiseCheckHandler = new Handler() {
        // Created without a Looper, this handler binds to the thread that constructs the activity,
        // which is the main thread, so its dialogs run there. A silent sample, or a checkVoiceRaw
        // result other than 200, gives the quiet-place dialog; a result of 200 gives the
        // noisy-place dialog. Every branch deletes the test file.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // isSilent is checked first, so checkVoiceRaw never runs on a silent sample.
                if (VoiceDetector.isSilent(noiseAudioBytes)) {
                    createVoiceDialog("没有环境噪音", "可以进行录音", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    File file = new File(context.getFilesDir(), testFileName);
                    deleteFile(file);

                    return;
                }

                if (VoiceDetector.checkVoiceRaw(noiseAudioBytes) == 200) {
                    createVoiceDialog("好吵啊", "请更换一个安静的地方", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    File file = new File(context.getFilesDir(), testFileName);
                    deleteFile(file);

                } else {
                    createVoiceDialog("没有环境噪音", "可以进行录音", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    File file = new File(context.getFilesDir(), testFileName);
                    deleteFile(file);
                }
            }
        }
    };

    /**
     * Builds one CommonDialog lazily and reuses it, replacing only its message; the user cannot
     * cancel it. It is separate from the dialog driven by showLoadingDialogWithMessage and
     * dismissLoadingDialog, and only dismissVoiceLoadingDialog closes it.
     */
    public void showLoadingDialog(String message) {
        if (SignVerifier.isNetworkAvailable(this)) {
            if (voiceLoadingDialog == null) {
                voiceLoadingDialog = new CommonDialog(this);
                voiceLoadingDialog.hideTitleLayout();
                voiceLoadingDialog.setContentLayout(R.layout.voice_dialog_layout);
            }
            voiceLoadingDialog.setMessage(message);
            voiceLoadingDialog.setCancelable(false);
            voiceLoadingDialog.show();
        } else {
            showToast(getString(R.string.no_network_connection));
        }
    }

    /**
     * Does nothing when the dialog was never built or is already hidden.
     */
    public void dismissVoiceLoadingDialog() {
        if (voiceLoadingDialog != null && voiceLoadingDialog.isShowing()) {
            voiceLoadingDialog.dismiss();
        }
    }

    /**
     * Back closes the screen only for voicelock, loginvoice and checkvoice. For other tags it
     * sends the user to the home screen and leaves this activity in place, so back never returns
     * to the screen underneath.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("voicelock".equals(verifyTag) || "loginvoice".equals(verifyTag)
                    || "checkvoice".equals(verifyTag)) {
                finish();
                return true;
            } else {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");
                startActivity(intent);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 创建提醒框
     */
    public VoiceDialog createVoiceDialog(String title, String msg, String prepareText,
                                            DialogInterface.OnClickListener prepareListener) {
        // A null listener is replaced by one that only dismisses. With setCancelable(false), the
        // back key does not close the dialog, so the user has to press its button.
        VoiceDialog alertDialog = new VoiceDialog(this);
        alertDialog.setTitle(title);
        alertDialog.showMessage(msg);
        alertDialog.setPrepareText(prepareText);
        if (prepareListener != null) {
            alertDialog.setPrepareListener(prepareListener);
        } else {
            alertDialog.setPrepareListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        alertDialog.setCancelable(false);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * A denial shows permissionDialog. A grant while audio is not yet set up runs initAudioRecord,
     * and a failed setup ends the screen. An empty grantResults, as when the request is
     * interrupted, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 如果用户没有同意录音权限,给予提示
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            permissionDialog.show();
        } else if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0 && !isInitialized
                && !initAudioRecord()) {
            Toast.makeText(this, AppConstant.recordInitErrorMessage, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 录音到5秒时自动停止并提交的handler
     */
    private Handler recordTimeoutHandler = new Handler() {
        // Fires 5000 ms after a press if the button is still held: it stops the capture, switches
        // the views back and sends the sample through the same tag dispatch as a release. The
        // hold-duration check is not applied here.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 111) {
                stopRecording();
                File file = new File(context.getFilesDir(), tempFileName);
                audioBytes = readFileBytes(file);

                waveView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);

                if ("check".equals(verifyTag)) {
                    loginWithVoice();
                } else if ("checkvoice".equals(verifyTag)) {
                    uploadVoiceVerify();
                } else if ("loginvoice".equals(verifyTag)) {
                    uploadVoiceVerify();
                } else if ("onlyvoice".equals(verifyTag) || "lockscreenonlyvoice".equals(verifyTag)) {
                    uploadVoiceVerify();
                } else {
                    uploadVoiceVerify();
                }
            }
        }
    };

    /**
     * 更新界面波形的handler
     */
    int volumeSum = 0;
    int volumeCount = 0;
    /**
     * Runs on the main thread for each queued value. It stores the time since the previous update
     * in timeDelta, which the throttle on the recorder thread reads, takes one value and picks the
     * wave colour: white below 0.1, the voice_background colour above 0.2, and white in between.
     * With the mapping in writeAudioToFile, 0.05 shows white and 0.3 shows voice_background.
     */
    protected Handler waveUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (volumeQueue.size() > 0) {
                long tempUpdateTime = System.currentTimeMillis();
                timeDelta = tempUpdateTime - lastVolumeUpdateTime;
                lastVolumeUpdateTime = tempUpdateTime;
                Double volumnDU = VolumeQueueUtil.takeVolume(volumeQueue);
                volumeCount++;
                volumeSum += volumnDU;
                // 根据音量调整波形图的颜色
                if (volumnDU < 0.1) {
                    waveView.setWaveColor(getResources().getColor(R.color.white));
                } else if (0.2 < volumnDU) {
                    waveView.setWaveColor(getResources().getColor(R.color.voice_background));
                } else {
                    waveView.setWaveColor(getResources().getColor(R.color.white));
                }
            }
        }
    };

    class AccessTokenCallback implements AsyncHttpRequest.ResultCallback {
        /**
         * The reply "none" gets a retry dialog: retry starts over from requestAccessToken, and
         * cancel closes the screen for voicelock or goes to UnionLogin for other tags. A JSON
         * reply with actionErrors shows its message; one with errcode shakes the looked-up message
         * into errorTextView; otherwise the token and interval are stored and the text request
         * follows. Any other reply leaves the screen as it is.
         */
        @Override
        public void callBack(String json) {
            dismissLoadingDialog();
            if ("none".equals(json)) {
                dismissLoadingDialog();
                showConfirmDialog("", "获取声音验证文本失败",
                        "重试", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestAccessToken();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if ("voicelock".equals(verifyTag)) {
                                    finish();
                                } else {
                                    verifyTextView.setText("");
                                    goToUnionLogin();
                                }
                            }
                        }
                );

            }
            if (json != null && json.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("actionErrors")) {
                        showToast(jsonObject.getString("message"));
                        return;
                    }

                    if (jsonObject.has("errcode")) {
                        if (jsonObject.optString("errcode") != null) {
                            int err_code = Integer.valueOf(jsonObject
                                    .optString("errcode"));
                            String errmsg = com.elvitor.easylife.activity.voice.VoiceErrorMessages.getErrorMessage(err_code);
                            errorTextView.setText(errmsg);
                            errorTextView.startAnimation(shakeAnimation);
                        } else {
                            Toast.makeText(VerifyVoiceActivity.this, "数据出错",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        verifyBean.setAccess_token(jsonObject.optString("access_token"));
                        verifyBean.setAccessInterval(jsonObject.optInt("interval"));
                        // Only "check" asks for a text by the account extra, which matches the
                        // account that loginWithVoice sends; every other tag uses the logged-in
                        // accountId.
                        if ("check".equals(verifyTag)) {
                            requestVoiceTextByAccountId();
                        } else if ("loginvoice".equals(verifyTag)) {
                            requestVoiceTextByAccount();
                        } else if ("onlyvoice".equals(verifyTag) || "lockscreenonlyvoice".equals(verifyTag)) {
                            requestVoiceTextByAccount();
                        } else {
                            requestVoiceTextByAccount();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // 用accountId获取验证文本的回调
    class VoiceTextRetryCallback implements AsyncHttpRequest.ResultCallback {

        /**
         * Handles the reply to requestVoiceTextByAccount. An errcode shows a message (codes 20012
         * and 20013 get a fixed text instead of the looked-up one) and requests a new text
         * straight away. A success stores the session id, interval and text, and shows the text as
         * two groups of four characters.
         */
        @Override
        public void callBack(String json) {

            dismissLoadingDialog();
            if ("none".equals(json)) {
                showConfirmDialog("", "获取声音验证文本失败",
                        "重试", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestAccessToken();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if ("voicelock".equals(verifyTag)) {
                                    finish();
                                } else {
                                    verifyTextView.setText("");
                                    goToUnionLogin();
                                }
                            }
                        }
                );

            }
            if (json != null && json.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("actionErrors")) {
                        showToast(jsonObject.getString("message"));
                        return;
                    }

                    // hideError removes the error view that onCreate or onRestart may have shown
                    // while offline.
                    hideError();
                    if (jsonObject.has("errcode")) {
                        if (jsonObject.optString("errcode") != null) {
                            int err_code = Integer.valueOf(jsonObject
                                    .optString("errcode"));
                            String errmsg = com.elvitor.easylife.activity.voice.VoiceErrorMessages.getErrorMessage(err_code);
                            if (err_code == 20012 || err_code == 20013) {
                                errorTextView.setText("验证文本已过期");
                            } else {
                                errorTextView.setText(errmsg);
                            }
                            errorTextView.startAnimation(shakeAnimation);
                            requestVoiceTextByAccount();
                        } else {
                            Toast.makeText(VerifyVoiceActivity.this, "数据出错",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        verifyBean.setSession_id(jsonObject.optString("session_id"));
                        verifyBean.setInterval(jsonObject.optInt("interval"));
                        verifyBean.setVerifyText(jsonObject.optString("text"));
                        // 显示验证文本
                        if (!TextUtils.isEmpty(verifyBean.getVerifyText())) {
                            // Expects at least eight characters: "12345678" is shown as "1234
                            // 5678", and characters after the eighth are not shown.
                            verifyTextView.setText(verifyBean.getVerifyText()
                                    .substring(0, 4)
                                    + " "
                                    + verifyBean.getVerifyText()
                                    .substring(4, 8));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 用传入的账号获取验证文本的回调
    class VoiceTextResetCallback implements AsyncHttpRequest.ResultCallback {
        /**
         * Handles the reply to requestVoiceTextByAccountId, which the check tag uses. It differs
         * from VoiceTextRetryCallback in the error case: code 20031 only shows its message and
         * does not ask again, while every other code, including 20012 and 20013 with their fixed
         * text, requests a new text for the same account.
         */
        @Override
        public void callBack(String json) {

            dismissLoadingDialog();
            if ("none".equals(json)) {
                showConfirmDialog("", "获取声音验证文本失败",
                        "重试", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestAccessToken();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if ("voicelock".equals(verifyTag)) {
                                    finish();
                                } else {
                                    verifyTextView.setText("");
                                    goToUnionLogin();
                                }
                            }
                        }
                );

            }


            if (json != null && json.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("actionErrors")) {
                        showToast(jsonObject.getString("message"));
                        return;
                    }

                    hideError();
                    if (jsonObject.has("errcode")) {
                        if (jsonObject.optString("errcode") != null) {
                            int err_code = Integer.valueOf(jsonObject
                                    .optString("errcode"));
                            String errmsg = com.elvitor.easylife.activity.voice.VoiceErrorMessages.getErrorMessage(err_code);
                            if (err_code == 20012 || err_code == 20013) {
                                errorTextView.setText("验证文本已过期");
                                errorTextView.startAnimation(shakeAnimation);
                                requestVoiceTextByAccountId();
                            } else if (err_code == 20031) {
                                errorTextView.setText(errmsg);
                                errorTextView.startAnimation(shakeAnimation);
                            } else {

                                errorTextView.setText(errmsg);
                                errorTextView.startAnimation(shakeAnimation);
                                requestVoiceTextByAccountId();
                            }
                        } else {
                            Toast.makeText(VerifyVoiceActivity.this, "数据出错",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        verifyBean.setSession_id(jsonObject.optString("session_id"));
                        verifyBean.setInterval(jsonObject.optInt("interval"));
                        verifyBean.setVerifyText(jsonObject.optString("text"));
                        // 显示验证文本
                        if (!TextUtils.isEmpty(verifyBean.getVerifyText())) {
                            verifyTextView.setText(verifyBean.getVerifyText()
                                    .substring(0, 4)
                                    + " "
                                    + verifyBean.getVerifyText()
                                    .substring(4, 8));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // 声音验证结果的回调
    class VoiceTextCallback implements AsyncHttpRequest.ResultCallback {

        /**
         * Handles the verification result. For loginvoice, checkvoice, onlyvoice and
         * lockscreenonlyvoice, every JSON reply without actionErrors raises wrongTimes before the
         * outcome is known, and a pass sets it back to 0, so the count tracks replies since the
         * last pass. When the stored count reaches 10, the user is sent to UnionLogin.
         */
        @Override
        public void callBack(String json) {

            if ("none".equals(json)) {
                dismissLoadingDialog();
                showConfirmDialog("", "获取声音验证文本失败",
                        "重试", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestAccessToken();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if ("voicelock".equals(verifyTag)) {
                                    finish();
                                } else {
                                    verifyTextView.setText("");
                                    goToUnionLogin();
                                }
                            }
                        }
                );

            }
            if (json != null && json.startsWith("{")) {

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("actionErrors")) {
                        showToast(jsonObject.getString("message"));
                        return;
                    }
                    hideError();

                    if ("loginvoice".equals(verifyTag)
                            || "checkvoice".equals(verifyTag)
                            || "onlyvoice".equals(verifyTag)
                            || "lockscreenonlyvoice".equals(verifyTag)) {
                        // Read from the preference rather than the field, so the count survives
                        // new instances of this screen.
                        voiceWrongTimes = voicePrefs.getInt("wrongTimes", 0);
                        voiceWrongTimes = voiceWrongTimes + 1;
                        voicePrefsEditor.putInt("wrongTimes",
                                voiceWrongTimes);
                        voicePrefsEditor.commit();
                    }

                    // This check also reads the stored value for voicelock and other tags, which
                    // never raise it in this callback.
                    if (voicePrefs.getInt("wrongTimes", 0) >= 10) {
                        dismissLoadingDialog();
                        // 如果失败10次,则跳转到登陆界面
                        Intent intent = new Intent(
                                VerifyVoiceActivity.this,
                                UnionLogin.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        String backStringKey = "password";
                        intent.putExtra("password", backStringKey);
                        startActivity(intent);
                        finish();
                    }

                    if (jsonObject.has("errcode")) {
                        int err_code = Integer.valueOf(jsonObject
                                .optString("errcode"));
                        String errmsg = com.elvitor.easylife.activity.voice.VoiceErrorMessages.getErrorMessage(err_code);

                        // For voicelock, codes 20011, 20012 and 20013 get a fixed text instead of
                        // the looked-up message; in every voicelock case a new text is requested.
                        if ("voicelock".equals(verifyTag)) {
                            if (err_code == 20012 || err_code == 20013) {
                                errorTextView.setText("验证文本已过期");
                            } else if (err_code == 20011) {
                                errorTextView.setText("验证文本已过期");
                            } else {
                                errorTextView.setText(errmsg);
                            }
                            errorTextView.startAnimation(shakeAnimation);
                            requestVoiceTextByAccount();
                        } else {
                            // Remaining chances are 10 minus the stored count; after the third
                            // counted reply the message says 7. A negative result shows no
                            // message, but a new text is still requested.
                            int voiceTimes = 10 -voicePrefs.getInt("wrongTimes", 0);

                            if (voiceTimes >= 0) {
                                errorTextView.setText("验证错误，还剩" + voiceTimes + "次机会");
                                errorTextView.startAnimation(shakeAnimation);
                            }
                            requestVoiceTextByAccount();
                        }


                    } else {
                        // A success reply carries its own session id, kept apart from the text
                        // session id, plus the pass flag and the score.
                        verifyBean.setUpload_session_id(jsonObject.optString("session_id"));
                        verifyBean.setPassed(jsonObject.optBoolean("passed"));
                        verifyBean.setScore(jsonObject.optDouble("score"));
                        if (!TextUtils.isEmpty(verifyBean.getPassed() + "")) {
                            // 判断验证通过与否
                            if (verifyBean.getPassed()) {

                                // On a pass, onlyvoice and loginvoice open MainActivity
                                // (loginvoice also closes GestureVerifyActivity),
                                // lockscreenonlyvoice only closes, and checkvoice closes itself
                                // and the gesture screen without opening another; all four reset
                                // wrongTimes. Any other tag, including voicelock, stays on this
                                // screen, shows a passed message and fetches a new text.
                                if ("onlyvoice".equals(verifyTag)) {
                                    voiceWrongTimes = 0;
                                    voicePrefsEditor.putInt("wrongTimes", voiceWrongTimes);
                                    voicePrefsEditor.commit();
                                    finish();

                                    Intent intent = new Intent(VerifyVoiceActivity.this, MainActivity.class);
                                    startActivity(intent);
                                } else if ("loginvoice".equals(verifyTag)) {
                                    voiceWrongTimes = 0;
                                    voicePrefsEditor.putInt("wrongTimes", voiceWrongTimes);
                                    voicePrefsEditor.commit();
                                    finish();
                                    // 关掉手势的登录页面
                                    ActivityStack.finishActivityByClass(GestureVerifyActivity.class);
                                    Intent intent = new Intent(VerifyVoiceActivity.this, MainActivity.class);
                                    startActivity(intent);
                                } else if ("lockscreenonlyvoice".equals(verifyTag)) {
                                    voiceWrongTimes = 0;
                                    voicePrefsEditor.putInt("wrongTimes", voiceWrongTimes);
                                    voicePrefsEditor.commit();
                                    finish();

                                } else if ("checkvoice".equals(verifyTag)) {
                                    finish();
                                    ActivityStack.finishActivityByClass(GestureVerifyActivity.class);
                                    voiceWrongTimes = 0;
                                    voicePrefsEditor.putInt("wrongTimes", voiceWrongTimes);
                                    voicePrefsEditor.commit();
                                } else {
                                    errorTextView.setText("声音验证通过");
                                    errorTextView.startAnimation(shakeAnimation);
                                    ActivityStack.finishActivityByClass(GestureVerifyActivity.class);
                                    requestVoiceTextByAccount();
                                }

                            } else {
                                // On a fail, voicelock shows a fixed message, check asks again by
                                // the account extra without showing a count, and other tags show
                                // the remaining chances from the count already raised above.
                                if ("voicelock".equals(verifyTag)) { //声音解锁功能
                                    errorTextView.setText("声音验证不通过");
                                    errorTextView.startAnimation(shakeAnimation);
                                    requestVoiceTextByAccount();

                                } else if ("check".equals(verifyTag)) {
                                    requestVoiceTextByAccountId();
                                } else {
                                    int voiceTimes = 10 -voicePrefs.getInt("wrongTimes", 0);

                                    if (voiceTimes >= 0) {
                                        errorTextView.setText("验证错误，还剩" + voiceTimes + "次机会");
                                        errorTextView.startAnimation(shakeAnimation);
                                    }
                                    requestVoiceTextByAccount();
                                }

                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One listener class serves several login steps, selected by callbackId. Step 2 handles the
     * voiceprint result and asks for a public key; step 5 stores the key and calls loginWithRsa;
     * step 3 checks the signed login reply and requests the SSO session that BindCheckCallback
     * handles; step 7 handles the follow-up SSO login. Non-JSON replies are shown as failure or
     * timeout messages.
     */
    class TokenCallback implements UnionHttpConnection.CallbackListener {

        private int callbackId = -1;

        public TokenCallback(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void callBack(String json) {
            if (json != null && json.startsWith("{")) {

                switch (this.callbackId) {

                    case 2:// 提交验证的回调
                        try {
                            errorTextView.setText("");
                            JSONObject helpJObg = new JSONObject(json);
                            // A string "true" in sso_error counts as a failed voiceprint login in
                            // loginWrongTimes. At 10 the user is sent to UnionLogin; below that,
                            // the remaining chances are shown and a new text is fetched, so 4
                            // stored failures show 6.
                            if (helpJObg.has("sso_error")
                                    && "true".equals(helpJObg
                                    .getString("sso_error"))) {
                                // Only a failed check counts; a passed one starts the count again.
                                loginWrongTimes = voicePrefs.getInt("loginWrongTimes", 0);
                                loginWrongTimes = loginWrongTimes + 1;
                                voicePrefsEditor.putInt("loginWrongTimes", loginWrongTimes);
                                voicePrefsEditor.commit();
                                if (voicePrefs.getInt("loginWrongTimes", 0) >= 10) {
                                    dismissLoadingDialog();
                                    // 如果失败10次,则跳转到登陆界面
                                    Intent intent = new Intent(
                                            VerifyVoiceActivity.this,
                                            UnionLogin.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    String backStringKey = "password";
                                    intent.putExtra("password",
                                            backStringKey);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // 验证失败，重新获取验证文本
                                    int loginTimes = 10 - voicePrefs.getInt("loginWrongTimes", 0);

                                    if (loginTimes >= 0) {
                                        errorTextView.setText("验证错误，还剩" + loginTimes + "次机会");
                                        errorTextView.startAnimation(shakeAnimation);
                                    }
                                    requestVoiceTextByAccountId();
                                }
                                return;
                            }
                            // From here the check has passed: the counter is reset, the token is
                            // kept in accessToken for case 5, and the session id is saved in the
                            // "pkinfo" preferences. A missing token or sessionId throws and ends
                            // in the data-error message below.
                            loginWrongTimes = 0;
                            voicePrefsEditor.putInt("loginWrongTimes", loginWrongTimes);
                            voicePrefsEditor.commit();
                            accessToken = helpJObg.getString("token");
                            // 保存session信息
                            sharedPrefs = getSharedPreferences("pkinfo",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("ssosessionid",
                                    helpJObg.getString("sessionId"));
                            editor.commit();
                            // 授权-请求公钥
                            UnionLoginManager uManager = UnionLoginManager
                                    .getInstance(VerifyVoiceActivity.this);
                            uManager.requestPublicKey(new TokenCallback(5));
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorTextView.setText("登录失败，数据错误！");
                            errorTextView.startAnimation(shakeAnimation);
                        }
                        break;
                    // Depends on case 5 having stored the public key in "pkinfo". The whole reply
                    // is checked against its sign field, and a mismatch stops with the signature
                    // error; a reply containing error opens showErrorDialog. Otherwise the login
                    // model is parsed and cached, the AppConstant user fields are set, the gesture
                    // record for the account is created or marked as logged in, and
                    // SsoSessionManager.requestSession continues in BindCheckCallback.
                    case 3:
                        // 授权登录验证的回调
                        if (json != null && json.startsWith("{")) {
                            JSONTokener jsonParser = new JSONTokener(json);
                            try {
                                JSONObject helpJObg = (JSONObject) jsonParser
                                        .nextValue();
                                sharedPrefs = getSharedPreferences("pkinfo",
                                        Context.MODE_PRIVATE);
                                String publickey = sharedPrefs.getString(
                                        "publickey", "");
                                boolean signVerifyResult = SignVerifier
                                        .verifySign(json, publickey,
                                                helpJObg.optString("sign"));
                                if (!signVerifyResult) {
                                    errorTextView.setText(getString(R.string.check_sign_fail));
                                    errorTextView.startAnimation(shakeAnimation);
                                    return;
                                }

                                if (helpJObg.has("error")) {
                                    showErrorDialog(helpJObg.opt("message").toString());
                                    return;
                                }
                                LoginModel loginModel = ResponseParser
                                        .parseLogin(json);

                                sharedPrefs = getSharedPreferences(
                                        "unionuserinfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                if (!"".equals(account)
                                        && !"".equals(password)) {
                                    editor.putString("name", account);
                                    editor.commit();
                                    UnionLoginManager.getInstance(
                                            VerifyVoiceActivity.this)
                                            .saveUserMold(account, "uion");
                                }

                                gesPwdBean = GesPwdDao.getInstance().findByAccId(
                                        VerifyVoiceActivity.this, account);

                                if (loginModel != null) {
                                    boolean isLoginmodelSave = CacheManager
                                            .getInstance(VerifyVoiceActivity.this)
                                            .putSerializable(
                                                    AppConstant.PRE_LOGIN_MODEL_KEY,
                                                    loginModel);
                                    // A failed cache write stops the flow here, before AppConstant
                                    // and the gesture record are changed.
                                    if (isLoginmodelSave == false) {
                                        dismissLoadingDialog();
                                        errorTextView.setText("登录失败，保存失败！");
                                        errorTextView.startAnimation(shakeAnimation);
                                        return;
                                    }
                                    AppConstant.cardNo = loginModel.accountId;
                                    AppConstant.userPhone = loginModel.transferMin;
                                    AppConstant.userAvatar = loginModel.transferMax;

                                    CacheManager.getInstance(VerifyVoiceActivity.this).putObject(
                                            "IS_UNION_LOGIN", true);
                                    AppConstant.userId = loginModel.accountId;
                                    AppConstant.userToken = loginModel.accountName;

                                    // With no stored record for this account, a new one is saved
                                    // with isGes false and isLoging true; an existing one keeps
                                    // its isGes value.
                                    if (gesPwdBean == null) {
                                        gesPwdBean = new GesPwdBean();
                                        gesPwdBean.accId = account;
                                        gesPwdBean.isGes = false;
                                        gesPwdBean.avator = loginModel.accHead;
                                        gesPwdBean.isLoging = true;

                                        GesPwdDao.getInstance().saveOrUpdate(VerifyVoiceActivity.this, gesPwdBean);

                                    } else {
                                        gesPwdBean.isLoging = true;
                                        gesPwdBean.avator = loginModel.accHead;
                                        GesPwdDao.getInstance().saveOrUpdate(VerifyVoiceActivity.this, gesPwdBean);
                                    }
                                }

                                CacheManager.getInstance(VerifyVoiceActivity.this).putObject("IS_BIND_UNION", true);
                                SsoSessionManager smanager = SsoSessionManager.getInstance(VerifyVoiceActivity.this);
                                smanager.requestSession(new BindCheckCallback());
                                return;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Reached only after an exception, because the successful path returns
                            // above.
                            dismissLoadingDialog();
                            errorTextView.setText("登录失败，数据错误！");
                            errorTextView.startAnimation(shakeAnimation);
                        } else {
                            dismissLoadingDialog();
                            errorTextView.setText("登录失败，数据错误！");
                            errorTextView.startAnimation(shakeAnimation);
                        }
                        break;
                    // Needs a non-empty publicKey. The key is saved for the signature check in
                    // case 3 and sent to loginWithRsa together with the token from case 2. A
                    // missing key shows the server's errorMsg, or a generic network message when
                    // there is none.
                    case 5:
                        // 授权-请求公钥的回调
                        try {
                            JSONObject helpJObg = new JSONObject(json);
                            if (helpJObg.has("publicKey")
                                    && !helpJObg.optString("publicKey").equals(
                                    "")) {
                                String publicKey = helpJObg
                                        .getString("publicKey");

                                // 保存publickey,后面验证签名使用
                                sharedPrefs = getSharedPreferences("pkinfo",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("publickey", publicKey);
                                editor.commit();

                                UnionLoginManager.getInstance(
                                        VerifyVoiceActivity.this).loginWithRsa(publicKey,
                                        accessToken, new TokenCallback(3));
                                return;

                            } else {
                                if (helpJObg.has("errorMsg")) {
                                    showErrorDialog(helpJObg.getString("errorMsg"));
                                } else {
                                    showErrorDialog(getResources().getString(R.string.network_error));
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached only when parsing threw, because both normal branches return
                        // above.
                        dismissLoadingDialog();
                        errorTextView.setText("登录失败，数据错误！");
                        errorTextView.startAnimation(shakeAnimation);

                        break;
                    // The earlier login has already succeeded by this step, so every failure here,
                    // whether an sso_error or any exception, still opens MainActivity; a token
                    // leads instead to requestUserInfo and LoginCallback.
                    case 7:
                        try {
                            JSONObject helpJObg = new JSONObject(json);
                            if (helpJObg.has("sso_error")
                                    && "true".equals(helpJObg
                                    .getString("sso_error"))) {
                                dismissLoadingDialog();
                                Intent intent = new Intent(
                                        VerifyVoiceActivity.this,
                                        MainActivity.class);
                                startActivity(intent);
                                finish();
                                return;
                            }

                            String ecoludToken = helpJObg
                                    .getString("token");

                            // 开始获取用户信息
                            UnionLoginManager uManager = UnionLoginManager
                                    .getInstance(VerifyVoiceActivity.this);
                            uManager.requestUserInfo(ecoludToken,
                                    new LoginCallback());
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissLoadingDialog();
                            Intent intent = new Intent(
                                    VerifyVoiceActivity.this,
                                    MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        break;
                }

            } else if (json != null && "none".equals(json)) {
                dismissLoadingDialog();
                errorTextView.setText("登录失败，请稍后登录！");
                errorTextView.startAnimation(shakeAnimation);
            } else if (json != null && "timeout".equals(json)) {
                dismissLoadingDialog();
                errorTextView.setText("登录超时，请检查您的网络！");
                errorTextView.startAnimation(shakeAnimation);
            } else {
                dismissLoadingDialog();
                errorTextView.setText("登录失败，请稍后登录！");
                errorTextView.startAnimation(shakeAnimation);
            }
        }
    }

    class LoginCallback implements AsyncHttpRequest.ResultCallback {

        /**
         * A reply starting with "succ" saves the user mode, sets AppConstant.userId to the
         * account, opens MainActivity and resets loginWrongTimes. A JSON reply opens MainActivity
         * without those updates; any other reply only shows a message.
         */
        @Override
        public void callBack(String json) {
            dismissLoadingDialog();
            if (json != null && json.startsWith("succ")) {
                UnionLoginManager.getInstance(VerifyVoiceActivity.this)
                        .saveUserMold(account, "union_elife");
                CacheManager.getInstance(VerifyVoiceActivity.this).putObject("IS_EASYLIFE_LOGIN", true);
                AppConstant.userId = account;
                Intent intent = new Intent(VerifyVoiceActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

                loginWrongTimes = 0;
                voicePrefsEditor.putInt("loginWrongTimes", loginWrongTimes);
                voicePrefsEditor.commit();
            } else if (json != null && json.startsWith("{")) {
                Intent intent = new Intent(VerifyVoiceActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if (json != null && "none".equals(json)) {
                errorTextView.setText("登录失败，请稍后登录！");
                errorTextView.startAnimation(shakeAnimation);
            } else if (json != null && "timeout".equals(json)) {
                errorTextView.setText("登录超时，请检查您的网络！");
                errorTextView.startAnimation(shakeAnimation);
            } else {
                errorTextView.setText("登录失败，请稍后登录！");
                errorTextView.startAnimation(shakeAnimation);
            }
        }
    }

    class BindCheckCallback implements UnionHttpConnection.CallbackListener {

        public BindCheckCallback() {

        }

        /**
         * Searches the accounts list of the session reply for one particular systemId; on the
         * first match it sets the bind flag and continues with ssoLogin into TokenCallback(7). No
         * match, an sso_error key or a parse error all end in MainActivity. A null or non-JSON
         * reply does nothing.
         */
        @Override
        public void callBack(String json) {
            boolean isBindEasylife = false;
            if (json != null && json.startsWith("{")) {
                try {
                    JSONObject jResult = new JSONObject(json);
                    if (!jResult.has("sso_error")) {
                        JSONArray accounts = jResult.getJSONArray("accounts");
                        for (int i = 0; i < accounts.length(); i++) {
                            // This local account hides the account field inside the loop.
                            JSONObject account = accounts.getJSONObject(i);
                            String systemId = account.getString("systemId");
                            if ("ysh".equals(systemId)) {
                                isBindEasylife = true;
                                CacheManager.getInstance(VerifyVoiceActivity.this).putObject("IS_BIND_EASYLIFE", isBindEasylife);
                                UnionLoginManager manager = UnionLoginManager
                                        .getInstance(VerifyVoiceActivity.this);
                                manager.ssoLogin("ysh", new TokenCallback(7));
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissLoadingDialog();
                Intent intent = new Intent(VerifyVoiceActivity.this,
                        MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
