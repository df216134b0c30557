/*
 * Shows a portrait camera preview and hands each preview frame to a background thread, which runs
 * a ZBar scanner over the greyscale frame. On a hit it vibrates, plays a beep where enabled,
 * returns the decoded text under the "Code" extra with RESULT_OK and closes the screen. onCreate
 * opens and configures the camera, builds the scanner and starts the scan thread and preview. The
 * surface callbacks attach the preview to the SurfaceView and start a repeating autofocus loop. A
 * photo-picker path decodes a chosen image with its own scanner and returns the same result. The
 * camera, the scanning flag and the volatile released flag are shared with the scan thread, and
 * releaseCamera sets released so that thread exits.
 */
package com.elvitor.easylife.zbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.photo.PhotoPickerActivity;
import com.elvitor.easylife.qrcode.Capture;

import java.io.IOException;
import java.util.ArrayList;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * 二维码
 */
public class CameraTestActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Null when openCamera failed or after releaseCamera has run; most handlers below check for
     * null before touching it.
     */
    private Camera camera;
    /**
     * Cleared in onCreate when the ringer is in silent or vibrate mode, which also keeps initBeep
     * from creating the player.
     */
    private boolean beepEnabled = true;
    /**
     * MediaPlayer volume scale from 0 to 1, applied to both the left and right channels.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION_MS = 200L;
    private MediaPlayer beepPlayer;
    private SurfaceHolder surfaceHolder;
    /**
     * Built in onCreate and then used by the scan thread for every camera frame.
     */
    ImageScanner scanner;
    private Handler handler;
    private ScanThread scanThread;
    /**
     * True while frames should be handled; once it is false, the autofocus runnable stops
     * re-arming itself.
     */
    private boolean scanning = true;
    /**
     * Remembers the torch state so each press of the flash button flips it.
     */
    private boolean flashOn = false;
    Button manualButton;// 手输
    Button cancelButton;// 取消
    Button flashButton;// 闪光灯
    Button spareButton;// 预留
    /**
     * Volatile because releaseCamera writes it on the UI thread and the scan thread reads it; once
     * it is true, the thread leaves its loop before querying a released camera.
     */
    private volatile boolean released = false;
    /**
     * Matched in onActivityResult to pick out the photo picker's reply.
     */
    private final int photoRequestCode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zbar_capture);
        //设置为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Created on the UI thread, so the delayed autofocus runnables run there too.
        handler = new Handler();
        // 创建摄像头对象
        camera = openCamera();
        //获取屏幕宽高
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Width and height are swapped because the camera delivers landscape frames while the
            // screen is locked to portrait, so a 1080x1920 display asks for a 1920x1080 preview.
            // The size is applied only when the camera lists it as supported.
            Camera.Size previewSize = camera.new Size(display.getHeight(), display.getWidth());
            if (parameters.getSupportedPreviewSizes().contains(previewSize)) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            camera.setParameters(parameters);
            // Rotates only the on-screen preview to fit portrait; the frames passed to
            // previewCallback stay landscape.
            camera.setDisplayOrientation(90);
        }
        // 创建扫描对象
        scanner = new ImageScanner();
        // In ZBar, a density of 3 scans every third pixel column and every third row, trading some
        // detection for speed on each frame.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // Started before any frame exists; it loops without pause until previewCallback supplies
        // the first buffer.
        scanThread = new ScanThread();// 后台扫描线程
        scanThread.start();

        if (camera != null) {
            try {
                camera.setPreviewCallback(previewCallback);
                camera.startPreview(); // 开启扫描
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        scanning = true;// 标识开关设为打开状态
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only the beep is switched off; playBeepAndVibrate still vibrates in silent or vibrate
        // mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            beepEnabled = false;
        }
        initBeep(); // 初始化声音资源
        manualButton = (Button) this.findViewById(R.id.but_shoushu);
        flashButton = (Button) this.findViewById(R.id.but_deng);
        flashButton.setOnClickListener(new ButtonClickListener());// 注册按钮事件
        manualButton.setOnClickListener(new ButtonClickListener());// 注册按钮事件

        cancelButton = (Button) this.findViewById(R.id.but_quxiao);
        cancelButton.setOnClickListener(new ButtonClickListener());// 注册按钮事件
        flashButton.setTag("1");// 打开第一次标识
        setTitle(com.elvitor.easylife.R.string.qrcode_barcode);
        // Releasing before finish sets released, so the scan thread stops instead of scanning on a
        // dead camera.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseCamera();
                finish();
            }
        });
        //设置标题栏右侧相册按钮
        ImageView rightImg = (ImageView) findViewById(R.id.right_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightImg.getLayoutParams();
        // Resizes the title bar's right image to the shared dimension before the album icon is put
        // into it.
        params.width = (int) getResources().getDimension(R.dimen.title_right_img_size);
        params.height = (int) getResources().getDimension(R.dimen.title_right_img_size);
        setRightImage(R.drawable.icon_qrcode_photo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CameraTestActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", true);
                intent.putExtra("select_mode", 0);
                // The picker's reply arrives in onActivityResult under photoRequestCode.
                startActivityForResult(intent, photoRequestCode);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering the callback lets the surface's creation and size change drive
        // surfaceCreated and surfaceChanged, which attach the preview and start autofocus.
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.zbar_preview_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers is the surface type that camera previews need on older API levels; later
        // levels set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onDestroy() {
        // 停止扫描线程
        scanThread.stopScanning();
        releaseCamera();// 释放摄像头
        super.onDestroy();
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            // Opens the first back-facing camera; any exception, such as the camera being busy or
            // permission being denied, makes the method return null.
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private void releaseCamera() {
        try {
            // Set before the null check, so the scan thread stops even when the camera was already
            // released.
            released = true;
            if (camera != null) {
                // The preview callback is removed before release, so no frame is delivered for a
                // freed camera.
                scanning = false;
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBeep() {
        // The player is created at most once, and only while the beep is enabled.
        if (beepEnabled && beepPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            // From API 21 the stream is chosen through AudioAttributes; older levels use the
            // stream type setter instead.
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
                beepPlayer.setAudioAttributes(audioAttributes);
            } else {
                // deprecated in API 21
                beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            beepPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has taken the data.
                file.close();
                beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                beepPlayer.prepare();
            } catch (IOException e) {
                // A failed load leaves the player null, so a successful scan only vibrates.
                beepPlayer = null;
            }
        }
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Each finished focus pass schedules the next one 1000 ms later, which gives a
            // continuous focus loop that starts in surfaceChanged.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    private Runnable autoFocusRunnable = new Runnable() {
        public void run() {
            // The loop ends once a result stops scanning or the camera has been released.
            if (scanning && camera != null)
                camera.autoFocus(autoFocusCallback);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener
            = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start() plays the clip from its beginning.
            mediaPlayer.seekTo(0);
        }
    };

    private void playBeepAndVibrate() {
        if (beepEnabled && beepPlayer != null) {
            beepPlayer.start();
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms whether or not the beep played.
        vibrator.vibrate(VIBRATE_DURATION_MS);
    }

    /**
     * Passes only the newest buffer to the scan thread; each frame overwrites the last one, so
     * frames that arrive during a scan are skipped.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // 扫描的帧数据Camera
            scanThread.setFrame(data, camera);
        }
    };

    // 扫描线程
    class ScanThread extends Thread {
        /**
         * Volatile so the scan thread sees each buffer written from the camera callback.
         */
        private volatile byte[] frameData;
        private Camera camera;
        private boolean running = true;

        // 帧循环数据传入
        public void setFrame(byte[] frameData, Camera camera) {
            this.frameData = frameData;
            this.camera = camera;
        }

        public void stopScanning() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                // Until a new frame arrives, the same buffer is scanned again; before the first
                // frame the loop simply spins.
                if (frameData != null && camera != null) {// 防御空值
                    if (released) {// 防止停止扫描后异步里还继续扫描
                        stopScanning();
                        break;
                    }
                    Camera.Size size;
                    try {
                        // getParameters throws a RuntimeException once the camera is released, and
                        // that is treated as the signal to stop.
                        size = camera.getParameters().getPreviewSize();
                    } catch (RuntimeException e) {// 摄像头已释放
                        stopScanning();
                        break;
                    }
                    // Y800 is ZBar's 8-bit greyscale format; the default NV21 preview begins with
                    // a full-size luminance plane, so a 1920x1080 frame of 3,110,400 bytes offers
                    // its first 2,073,600 bytes as the greyscale image.
                    Image barcode = new Image(size.width, size.height, "Y800");
                    barcode.setData(frameData);
                    // Returns the number of symbols found; 0 means no code in this frame.
                    int result = scanner.scanImage(barcode);
                    if (result != 0) {
                        // Frames are stopped before the results are read, so no later frame
                        // replaces the scanner's results.
                        scanning = false;
                        if (camera != null) {
                            camera.setPreviewCallback(null);
                            camera.stopPreview();
                        }
                        SymbolSet syms = scanner.getResults();
                        playBeepAndVibrate();
                        // Each symbol sets a result and calls finish; when a frame holds several
                        // codes, the data of the last one is the result that stays.
                        for (Symbol sym : syms) {
                            stopScanning();// 停止扫描线程
                            Intent intent = new Intent();
                            intent.putExtra("Code", sym.getData());
                            setResult(RESULT_OK, intent);
                            releaseCamera();// 释放摄像头
                            finish();// 关闭本界面
                        }
                    }
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Attaches the preview to the new surface so the frames become visible.
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceHolder.getSurface() == null) {// 防御空值
            return;
        }
        try {
            // The preview is stopped before its display and callback are reset; the exception when
            // it is not running is ignored.
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Starts the autofocus loop, which autoFocusCallback then re-arms every second.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Handles the three buttons with one listener and tells them apart by view id.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.but_shoushu:
                    // Released before the Capture screen opens so that screen can take the camera.
                    releaseCamera();// 释放摄像头以共享给输入码界面
                    Intent intent = new Intent();
                    intent.setClass(CameraTestActivity.this, Capture.class);
                    startActivity(intent);
                    finish();// 关闭本界面
                    break;
                case R.id.but_deng:
                    try {
                        if (camera != null) {
                            // flashOn changes only after setParameters succeeds, so if a torch
                            // change throws, the state stays as it was.
                            if (!flashOn) {
                                Camera.Parameters params = camera
                                        .getParameters();
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(params);
                                flashOn = true;
                            } else {
                                Camera.Parameters params = camera
                                        .getParameters();
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(params);
                                flashOn = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.but_quxiao:// 取消
                    // Leaves without calling setResult, so the caller receives the default
                    // cancelled result.
                    releaseCamera();// 释放摄像头
                    finish();// 关闭本界面
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back key release frees the camera and stops the scan thread before the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            releaseCamera();// 释放摄像头
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == photoRequestCode) {
            if (data == null) {
                return;
            }
            // An empty default means a reply that is not RESULT_OK ends at the failure toast.
            String photoPath = "";
            try {
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> photoPaths = data.getStringArrayListExtra("picker_result");
                    // Only the first selected path is used.
                    photoPath = photoPaths.get(0);
                }
                if (photoPath == null || photoPath.equals("")) {
                    showToast("图片选择失败，请重试");
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                if (bitmap == null) {
                    showToastResource(R.string.identify_fail);
                    return;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // One int per pixel; a 3000x4000 photo needs 12,000,000 ints, or about 48 MB, and
                // an OutOfMemoryError there shows the too-large toast.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // 释放bitmap内存资源
                bitmap.recycle();
                // RGB4 is ZBar's packed 32-bit pixel format, matching the ints from getPixels; the
                // image is converted to Y800 greyscale before scanning.
                Image image = new Image(width, height, "RGB4");
                image.setData(pixels);
                // A fresh scanner with ZBar's default density, separate from the scanner that the
                // scan thread uses for camera frames.
                ImageScanner photoScanner = new ImageScanner();
                int result = photoScanner.scanImage(image.convert("Y800"));
                if (result == 0) {
                    showToastResource(R.string.identify_fail);
                } else {
                    SymbolSet syms = photoScanner.getResults();
                    // Stops the preview the same way the scan thread does before it returns the
                    // result.
                    scanning = false;
                    if (camera != null) {
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                    }
                    for (Symbol sym : syms) {
                        scanThread.stopScanning();
                        Intent intent = new Intent();
                        intent.putExtra("Code", sym.getData());
                        setResult(RESULT_OK, intent);
                        releaseCamera();// 释放摄像头
                        finish();// 关闭本界面
                    }
                }
            } catch (OutOfMemoryError oomEr) {
                // The camera screen stays open, so the user can keep scanning or pick another
                // photo.
                showToastResource(R.string.photo_img_to_large);
                oomEr.printStackTrace();
            }
        }
    }
}
