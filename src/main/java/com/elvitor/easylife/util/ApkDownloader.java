/*
 * Downloads a file from a URL into the public Downloads directory as easy.apk and reports
 * progress, failure or completion to a listener. The request runs asynchronously through OkHttp.
 * The response body is copied to disk in 2048-byte chunks. Each listener call is posted through a
 * main-looper handler, so it runs on the UI thread. One lazily created instance shares a single
 * OkHttpClient and handler across downloads, and every download writes to the same file path.
 */
package com.elvitor.easylife.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkDownloader {
    private final OkHttpClient httpClient = new OkHttpClient();
    // the listeners show toasts and dialogs: they are called on the main thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ApkDownloader instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ApkDownloader getInstance() {
        if (instance == null) {
            instance = new ApkDownloader();
        }
        return instance;
    }

    private ApkDownloader() {
    }

    public void downloadApk(String apkUrl, final DownloadListener listener) {
        // The target name is fixed, so a later download overwrites the file written by an earlier
        // one.
        File apkfile = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "easy" + ".apk");
        final String absolutePath = apkfile.getAbsolutePath();
        Request request = new Request.Builder()
                .url(apkUrl)
                .build();
        httpClient.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // 下载失败
                        mainHandler.post(new Runnable() { public void run() { listener.onFailure(); } });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // 收到响应，获取输入流并写入文件
                        if (!response.isSuccessful()) {
                            // The body is closed before reporting, so the connection is released
                            // and a non-2xx status never touches the file.
                            response.body().close();
                            mainHandler.post(new Runnable() { public void run() { listener.onFailure(); } });
                            return;
                        }
                        InputStream inputStream = response.body().byteStream();
                        byte[] bytes = new byte[2048];
                        final File file = new File(absolutePath);
                        FileOutputStream fileOutputStream;
                        try {
                            // Opening the stream creates or truncates the target file; if that
                            // throws, the download ends as a failure.
                            fileOutputStream = new FileOutputStream(file);
                        } catch (IOException e) {
                            response.body().close();
                            mainHandler.post(new Runnable() { public void run() { listener.onFailure(); } });
                            return;
                        }
                        int sum = 0;
                        int len;
                        // contentLength is -1 when the server sends no length, and the progress
                        // and completion checks below allow for that.
                        int total = (int) response.body().contentLength();
                        boolean finished = false;
                        try {
                            while ((len = inputStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, len);
                                sum += len;
                                if (total > 0) {
                                    // Float math keeps the fraction before scaling: 1024 of 4096
                                    // bytes gives 0.25 * 100 = 25, where integer division would
                                    // give 0 until the last chunk.
                                    final int downloadPercent = (int) (sum * 1.0f / total * 100);
                                    // Copied into a final local so the posted Runnable can read
                                    // it; one progress post is made per chunk read.
                                    mainHandler.post(new Runnable() { public void run() { listener.onProgress(downloadPercent); } });
                                }
                            }
                            finished = true;
                        } catch (Exception e) {
                            mainHandler.post(new Runnable() { public void run() { listener.onFailure(); } });
                            e.printStackTrace();
                        } finally {
                            // Both streams are closed whether the copy finished or threw, and
                            // errors from close are ignored.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                            }
                        }
                        // Completion is reported only when the loop reached end of stream and, if
                        // a length was sent, the bytes written equal it; an unknown length (-1)
                        // skips the size check.
                        if (finished && (response.body().contentLength() < 0 || sum == response.body().contentLength())) {
                            mainHandler.post(new Runnable() { public void run() { listener.onComplete(file); } });
                        }
                    }
                });
    }

    /**
     * All three callbacks run on the main thread; progress is a percentage from 0 to 100 and is
     * sent only when the length is known.
     */
    public interface DownloadListener {
        void onProgress(int progress);

        void onFailure();

        void onComplete(File file);
    }
}
