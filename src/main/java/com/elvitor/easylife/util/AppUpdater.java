/*
 * Shows an update prompt, downloads an APK on a background thread while reporting percentage
 * progress, and hands the finished file to the system installer. show() builds the dialog, and the
 * start button spawns the download thread. That thread writes to a fixed file on external storage
 * and posts MSG_PROGRESS, MSG_DONE or MSG_FAILED to a Handler, which updates the views, dismisses
 * the dialog and calls installApk(). The worker and the UI share the progress and cancelled
 * fields; cancelling only sets a flag that the copy loop checks after each chunk.
 */
package com.elvitor.easylife.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvitor.easylife.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppUpdater {
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_DONE = 2;
    private static final int MSG_FAILED = 3;
    /**
     * The APK path below sits in this directory, so every download overwrites the same file.
     */
    private static final String SAVE_DIR = Environment.getExternalStorageDirectory()
            + "/eks/";
    private static final String APK_PATH = SAVE_DIR + "eks.apk";

    private Context context;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView infoText;
    private TextView progressText;
    private Button startButton;
    private Button cancelButton;
    /**
     * Percentage from 0 to 100, written by the download thread and read by the handler on
     * MSG_PROGRESS.
     */
    private int progress;
    private Thread downloadThread;
    private String updateInfo = "";
    private String downloadUrl = "";
    /**
     * Set from the UI on stop or cancel and polled by the copy loop, which then ends after the
     * current chunk without posting MSG_DONE and leaves the partly written file behind.
     */
    private boolean cancelled = false;
    /**
     * Decides whether the start button begins a download or stops the running one.
     */
    private boolean downloading = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AppUpdater, so
     * construction must happen on the main thread for handleMessage to touch the dialog's views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    progressBar.setProgress(progress);
                    progressText.setText(String.format("下载进度        %d %%",
                            progress));
                    break;

                case MSG_DONE:
                    progressBar.setProgress(100);
                    progressText.setText(String.format("下载进度        100 %%",
                            progress));
                    dialog.dismiss();
                    installApk();
                    break;
                // Replaces the progress dialog with a new dialog from DialogFactory that reports
                // the failure.
                case MSG_FAILED:
                    dialog.dismiss();
                    Dialog dia = DialogFactory.createDialog(context);
                    dia.setTitle("下载失败，请稍后重试");
                    dia.show();
                default:
                    break;
            }
        }
    };

    public AppUpdater(Context context, String versionName) {
        this.context = context;
        // The current version comes from the caller; the latest version shown in the prompt is
        // fixed text.
        updateInfo = String.format("当前版本：%s\n最新版本：1.0.1\n是否更新？\n", versionName);
    }

    public void show() {
        showDialog();
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新                                                                                                                                                                                                                                                                                             ");
        View view = LayoutInflater.from(context).inflate(R.layout.progress,
                null);

        infoText = (TextView) view.findViewById(R.id.txt_update_info);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressText = (TextView) view.findViewById(R.id.txt_progress);
        startButton = (Button) view.findViewById(R.id.btn_start);
        cancelButton = (Button) view.findViewById(R.id.btn_cancle);
        infoText.setText(updateInfo);

        // The same button toggles: the first tap starts the worker and relabels itself as stop,
        // and the second tap sets cancelled and closes the dialog.
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!downloading) {
                    startDownload();
                    cancelled = false;
                    downloading = true;
                    startButton.setText(context.getString(R.string.btn_stop));
                } else {
                    cancelled = true;
                    downloading = false;
                    startButton.setText(context.getString(R.string.btn_start));
                    dialog.dismiss();
                }
            }
        });

        // Closing also sets cancelled, so a running download stops after its current chunk.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                cancelled = true;
            }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Each start creates a new thread; nothing here joins or interrupts it, so stopping relies on
     * the cancelled flag.
     */
    private void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    private Runnable downloadTask = new Runnable() {
        public void run() {
            try {
                downloadUrl = "";
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.connect();
                // Total size from the Content-Length header, used below as the divisor for the
                // percentage.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                // mkdir creates only the last level, so the external storage root must already
                // exist.
                File file = new File(SAVE_DIR);
                if (!file.exists()) {
                    file.mkdir();
                }

                String apkFile = APK_PATH;
                File ApkFile = new File(apkFile);
                FileOutputStream fos = new FileOutputStream(ApkFile);

                int count = 0;
                byte[] buf = new byte[1024];

                // Copies in 1 KB chunks and posts a progress update on each pass before it checks
                // for the end.
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Float division followed by scaling: 512 of 2048 bytes gives 0.25 * 100 = 25.
                    progress = (int) (((float) count / length) * 100);

                    // 更新进度
                    handler.sendEmptyMessage(MSG_PROGRESS);

                    // A read of zero or fewer bytes ends the stream, so MSG_DONE is posted and the
                    // loop exits without writing.
                    if (numread <= 0) {
                        // 下载完成通知安装
                        handler.sendEmptyMessage(MSG_DONE);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!cancelled); // 点击取消就停止下载.

                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_FAILED);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_FAILED);
            }
        }

    };

    private void installApk() {
        File apkfile = new File(APK_PATH);
        if (!apkfile.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
