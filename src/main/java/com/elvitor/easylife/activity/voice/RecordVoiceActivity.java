/*
 * Runs voiceprint enrollment: the user holds a button and reads digits sent by the server, each
 * take is checked locally and uploaded, and after RECORD_TIMES accepted uploads the voiceprint is
 * created. Control runs as a chain: requestRecordText fills recordBean with the text and its
 * session id, a press records on a background thread into a private temp file, and a release or
 * the auto-stop message ends the take. checkAndUpload then runs VoiceDetector and uploadWave, and
 * the upload reply either fetches the next text or calls createVoiceprint. The UI and recording
 * threads share isRecording, audioRecord and the temp file; finishRecording joins the thread
 * before the file is read.
 */
package com.elvitor.easylife.activity.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.voice.RecordVoiceBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.view.SiriWaveView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.util.VoiceDetector;

/**
 * 声音预留（声纹注册）。按住按钮读出屏幕上的数字，录音（16kHz、单声道、16位PCM）合格后上传，
 * 上传满 RECORD_TIMES 条后创建声纹。tag 为 "reset" 时为重置声音。
 * 接口：accessText 取得朗读文本，uploadWave 上传录音，create 创建声纹，均使用声音锁页面传入的 access_token，
 * 声纹号为当前账号。
 */
public class RecordVoiceActivity extends BaseActivity {

    /**
     * Lives in the app's private files directory; each take overwrites it and onDestroy deletes
     * it.
     */
    private static final String RECORD_FILE_NAME = "AudioRecorderNew_record_temp.raw";
    /**
     * Used for both the buffer size query and the recorder, so the file holds mono 16-bit samples
     * at this rate, 32000 bytes per second.
     */
    private static final int SAMPLE_RATE = 16000;
    // 需要上传的录音条数
    private static final int RECORD_TIMES = 3;
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int MSG_RECORD_TIMEOUT = 111;
    // 录音时长限制（毫秒）
    private static final long MIN_RECORD_MILLIS = 1000L;
    /**
     * A take must last longer than MIN_RECORD_MILLIS to be checked; MAX_RECORD_MILLIS is the delay
     * before the auto-stop message fires.
     */
    private static final long MAX_RECORD_MILLIS = 5000L;

    /**
     * Sent as access_token in every request; a missing extra becomes an empty string.
     */
    private String accessToken = "";
    private String tag;
    /**
     * Carries the current read-aloud text, the text session id, the upload session id and the
     * upload count between requests.
     */
    private RecordVoiceBean recordBean = new RecordVoiceBean();

    private TextView countText;
    private TextView recordText;
    private TextView errorText;
    private RelativeLayout speakLayout;
    private SiriWaveView waveView;
    private Animation shakeAnimation;

    private AudioRecord audioRecord;
    private int bufferSize;
    /**
     * volatile because the UI thread clears it to stop the write loop running on the recording
     * thread.
     */
    private volatile boolean isRecording = false;
    private Thread recordThread;
    private long startRecordTime;
    // 本次按住录音已经提交（超时自动提交后，抬手不再处理）
    private boolean recordHandled = false;

    public static void launch(Activity activity, String accessToken) {
        Intent intent = new Intent(activity, RecordVoiceActivity.class);
        intent.putExtra("access_token", accessToken);
        activity.startActivity(intent);
    }

    /**
     * With tag "reset" the title and success dialog use the reset wording; any other tag behaves
     * like launch.
     */
    public static void launchWithTag(Activity activity, String tag, String accessToken) {
        Intent intent = new Intent(activity, RecordVoiceActivity.class);
        intent.putExtra("tag", tag);
        intent.putExtra("access_token", accessToken);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);

        tag = getIntent().getStringExtra("tag");
        accessToken = getIntent().getStringExtra("access_token");
        if (accessToken == null) {
            accessToken = "";
        }
        setTitleText("reset".equals(tag) ? "重置声音" : "声音预留");
        showBackButton();

        countText = (TextView) findViewById(R.id.tv_record_voice_count);
        recordText = (TextView) findViewById(R.id.tv_record_voice_text);
        errorText = (TextView) findViewById(R.id.tv_record_voice_error);
        speakLayout = (RelativeLayout) findViewById(R.id.rl_record_voice_button);
        waveView = (SiriWaveView) findViewById(R.id.siri_wave_view_record);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        // Before any upload the count is 0, so the label shows item 1 of 3.
        updateCountText();
        setupRecordTouchListener();

        // Without a usable recorder the screen closes at once and no text is requested.
        if (!initAudioRecord()) {
            Toast.makeText(this, AppConstant.recordInitErrorMessage, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        requestRecordText();
    }

    private boolean initAudioRecord() {
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports unsupported parameters or a failed query through these negative
        // codes; the same size is later the chunk size of each read.
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR) {
            return false;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The state check shows whether the microphone was actually opened.
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    private void setupRecordTouchListener() {
        speakLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Permission is checked on every touch; while it is missing, the press only
                // requests it and all events are consumed, so the user has to press again after
                // granting it.
                if (ContextCompat.checkSelfPermission(RecordVoiceActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ActivityCompat.requestPermissions(RecordVoiceActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                    }
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press before any text has arrived starts a new text request instead of
                        // recording.
                        if (TextUtils.isEmpty(recordBean.getRecordText())) {
                            // 还没有取得朗读文本
                            requestRecordText();
                            return true;
                        }
                        errorText.setText("");
                        // Reset for each press, so this press's release is handled unless the
                        // timeout has already submitted the take.
                        recordHandled = false;
                        startRecordTime = System.currentTimeMillis();
                        waveView.setVisibility(View.VISIBLE);
                        waveView.startWave();
                        startRecording();
                        // Queues the auto-stop; the release path removes it, so only one of the
                        // two submits the take.
                        recordTimeoutHandler.sendEmptyMessageDelayed(MSG_RECORD_TIMEOUT, MAX_RECORD_MILLIS);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Skips a release after a timeout submit, or after a press that never
                        // started recording.
                        if (!isRecording || recordHandled) {
                            break;
                        }
                        recordTimeoutHandler.removeMessages(MSG_RECORD_TIMEOUT);
                        // Measured before finishRecording, whose join can add up to one second.
                        long duration = System.currentTimeMillis() - startRecordTime;
                        finishRecording();
                        // The comparison is strict: a 1000 ms take is rejected as too short, while
                        // a 1001 ms take is checked.
                        if (duration > MIN_RECORD_MILLIS) {
                            checkAndUpload();
                        } else {
                            showRecordError(getString(R.string.record_voice_time_short));
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 录音到5秒自动停止并提交
     */
    private Handler recordTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Does nothing if the release has already stopped the recording and cleared
            // isRecording.
            if (msg.what == MSG_RECORD_TIMEOUT && isRecording) {
                finishRecording();
                checkAndUpload();
            }
        }
    };

    private void startRecording() {
        // Set before the thread starts so the write loop does not exit on its first check.
        isRecording = true;
        audioRecord.startRecording();
        // Reading runs on its own thread because AudioRecord.read blocks until data arrives.
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioToFile();
            }
        }, "AudioRecorder Thread");
        recordThread.start();
    }

    private void finishRecording() {
        // Marking the take handled here covers both the release path and the timeout path.
        recordHandled = true;
        // Clearing the flag first lets the write loop end after its current read; the join then
        // waits up to one second for the file to be closed before checkAndUpload reads it.
        isRecording = false;
        if (recordThread != null) {
            try {
                // 等待录音线程写完文件
                recordThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        // stop is called only while the recorder is still recording.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        waveView.stopWave();
        waveView.setVisibility(View.INVISIBLE);
    }

    private void writeAudioToFile() {
        byte[] data = new byte[bufferSize];
        FileOutputStream os = null;
        try {
            // MODE_PRIVATE without append truncates the file, so each take starts from an empty
            // file.
            os = openFileOutput(RECORD_FILE_NAME, Context.MODE_PRIVATE);
            while (isRecording) {
                int read = audioRecord.read(data, 0, bufferSize);
                // A negative read is an AudioRecord error code; it ends the take with whatever has
                // been written so far.
                if (read < 0) {
                    break;
                }
                os.write(data, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 本地检测录音质量，合格后上传
     */
    private void checkAndUpload() {
        // Reads the file the recording thread just closed; a missing or empty file is reported
        // with the init error message.
        File file = new File(getFilesDir(), RECORD_FILE_NAME);
        byte[] audioBytes = null;
        try {
            audioBytes = AudioFileUtil.readStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (audioBytes == null || audioBytes.length == 0) {
            showRecordError(AppConstant.recordInitErrorMessage);
            return;
        }
        // Only status 200 goes on to upload; 205 and 206 get their own volume messages, and every
        // other status gets the noise message.
        int status = VoiceDetector.checkVoice(audioBytes);
        if (status == 205) {
            showRecordError(VoiceErrorMessages.recordVolumeTooLow);
            return;
        } else if (status == 206) {
            showRecordError(VoiceErrorMessages.recordVolumeTooHigh);
            return;
        } else if (status != 200) {
            showRecordError(VoiceErrorMessages.recordNoiseTooLoud);
            return;
        }
        uploadWave(file);
    }

    private void showRecordError(String message) {
        errorText.setText(message);
        errorText.startAnimation(shakeAnimation);
    }

    private void updateCountText() {
        // The label never goes past RECORD_TIMES: 0 uploads show 1/3, 2 show 3/3, and 3 or more
        // still show 3/3.
        int current = Math.min(recordBean.getUploaded_count() + 1, RECORD_TIMES);
        countText.setText("请朗读下面的数字（第" + current + "/" + RECORD_TIMES + "条）");
    }

    private static void appendParam(StringBuilder params, String key, String value) {
        // Appends key#,#value#,# in call order and sends null as empty; key "a" with value "1"
        // adds "a#,#1#,#".
        params.append(key).append("#,#").append(value == null ? "" : value).append("#,#");
    }

    /**
     * 取得本条录音要朗读的文本
     */
    private void requestRecordText() {
        StringBuilder params = new StringBuilder();
        appendParam(params, "access_token", accessToken);
        appendParam(params, "voiceprint_id", loginModel.accountId);
        recordText.setText("");
        showLoadingDialogWithMessage("正在获取朗读文本");
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().secureAccessTextUrl(),
                params.toString(), new RecordTextCallback());
    }

    private void uploadWave(File file) {
        StringBuilder params = new StringBuilder();
        appendParam(params, "access_token", accessToken);
        // The upload carries the session id from the latest text request.
        appendParam(params, "session_id", recordBean.getSession_id());
        appendParam(params, "voiceprint_id", loginModel.accountId);
        appendParam(params, "fileName", RECORD_FILE_NAME);
        appendParam(params, "file", file.getAbsolutePath());
        appendParam(params, "platform", "Android");
        showLoadingDialogWithMessage("正在上传录音");
        new AsyncHttpRequest(this).uploadArray(ServerUrls.getInstance().secureUploadWaveUrl(),
                params.toString(), new UploadWaveCallback());
    }

    private void createVoiceprint() {
        StringBuilder params = new StringBuilder();
        appendParam(params, "access_token", accessToken);
        // Creation uses the session id returned by the last upload, not the one from the text
        // request.
        appendParam(params, "session_id", recordBean.getUpLoad_session_id());
        appendParam(params, "voiceprint_id", loginModel.accountId);
        showLoadingDialogWithMessage("正在保存声音");
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().secureCreateUrl(),
                params.toString(), new CreateCallback());
    }

    /**
     * Parses a voice server reply. Returns null (after showing the problem) for no reply, an
     * actionErrors reply or an errcode reply.
     */
    private JSONObject parseReply(String result) {
        // Any reply not starting with "{", including null, is treated as a broken network call.
        if (result == null || !result.startsWith("{")) {
            showRecordError(VoiceErrorMessages.recordNetworkInterrupted);
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Both error shapes return null so the caller stops; actionErrors shows the server's
            // message as a toast, and errcode shows a mapped record error.
            if (jsonObject.has("actionErrors")) {
                showToast(jsonObject.optString("message"));
                return null;
            }
            if (jsonObject.has("errcode")) {
                showRecordError(getErrcodeMessage(jsonObject.optInt("errcode")));
                return null;
            }
            return jsonObject;
        } catch (JSONException e) {
            // A body that starts with "{" but is not valid JSON is reported as invalid voice info.
            e.printStackTrace();
            showRecordError(VoiceErrorMessages.voiceInfoInvalid);
            return null;
        }
    }

    private String getErrcodeMessage(int errcode) {
        // Several codes share one message; -205, 20014 and 21023 all give the digits-mismatch
        // text.
        switch (errcode) {
            case -205:
            case 20014:
            case 21023:
                return VoiceErrorMessages.recordDigitsMismatch;
            case -204:
            case 20009:
                return VoiceErrorMessages.recordNoiseTooLoud;
            case -203:
            case 20008:
                return VoiceErrorMessages.recordVolumeTooLow;
            case 20007:
                return VoiceErrorMessages.recordVolumeTooHigh;
            case -210:
            case 20012:
                return VoiceErrorMessages.textTimeoutRetry;
            default:
                // Codes not listed use the shared lookup: a known code gets the retry suffix
                // appended, and an unknown one falls back to the invalid-info message.
                String message = VoiceErrorMessages.getErrorMessage(errcode);
                return message == null ? VoiceErrorMessages.voiceInfoInvalid
                        : message + VoiceErrorMessages.pleaseRetrySuffix;
        }
    }

    class RecordTextCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            JSONObject jsonObject = parseReply(result);
            if (jsonObject == null) {
                return;
            }
            // optString and optInt give "" and 0 for missing keys, so the stored text is never
            // null.
            recordBean.setSession_id(jsonObject.optString("session_id"));
            recordBean.setInterval(jsonObject.optInt("interval"));
            recordBean.setRecordText(jsonObject.optString("text"));
            String text = recordBean.getRecordText();
            // 8位数字分成两组显示
            if (text.length() == 8) {
                // For example, "12345678" shows as "1234 5678"; texts of other lengths are shown
                // unchanged.
                recordText.setText(text.substring(0, 4) + " " + text.substring(4, 8));
            } else {
                recordText.setText(text);
            }
        }
    }

    class UploadWaveCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            JSONObject jsonObject = parseReply(result);
            if (jsonObject == null) {
                // 录音失败后换一条文本重录
                requestRecordText();
                return;
            }
            // The count comes from the server reply rather than being counted locally.
            recordBean.setUpLoad_session_id(jsonObject.optString("session_id"));
            recordBean.setUploaded_count(jsonObject.optInt("uploaded_count"));
            updateCountText();
            // Once the server reports RECORD_TIMES uploads, the voiceprint is created; otherwise
            // new digits are fetched for the next take.
            if (recordBean.getUploaded_count() >= RECORD_TIMES) {
                createVoiceprint();
            } else {
                requestRecordText();
            }
        }
    }

    class CreateCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            JSONObject jsonObject = parseReply(result);
            if (jsonObject == null) {
                return;
            }
            recordBean.setVoiceprint_id(jsonObject.optString("voiceprint_id"));
            String message = "reset".equals(tag) ? "声音重置成功" : "声音预留成功";
            showSimpleDialog("", message, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial is reported; after a grant, the user must press the button again to
        // record.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showToast("录音权限被关闭，请开启权限后重试");
        }
    }

    @Override
    protected void onDestroy() {
        // The pending auto-stop is removed so it cannot run against the recorder released below.
        recordTimeoutHandler.removeMessages(MSG_RECORD_TIMEOUT);
        isRecording = false;
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        super.onDestroy();
        // 删除录音临时文件
        new File(getFilesDir(), RECORD_FILE_NAME).delete();
    }
}
