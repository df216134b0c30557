package com.elvitor.easylife.util;

import android.os.Environment;

import h.c0;
import h.e0;
import h.z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkDownloader {
    private final z httpClient = new z();
    private static ApkDownloader instance;

    public static ApkDownloader getInstance() {
        if (instance == null) {
            instance = new ApkDownloader();
        }
        return instance;
    }

    private ApkDownloader() {
    }

    public void downloadApk(String apkUrl, final DownloadListener listener) {
        File apkfile = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "easy" + ".apk");
        final String absolutePath = apkfile.getAbsolutePath();
        c0 request = new c0.a_2()
                .p(apkUrl)
                .b();
        httpClient.a(request)
                .n(new h.f_2() {
                    @Override
                    public void b(h.e_2 call, IOException e) {
                        // 下载失败
                        listener.onFailure();
                    }

                    @Override
                    public void a(h.e_2 call, e0 response) throws IOException {
                        // 收到响应，获取输入流并写入文件
                        InputStream inputStream = response.b().b();
                        byte[] bytes = new byte[2048];
                        File file = new File(absolutePath);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        int sum = 0;
                        int len;
                        int total = (int) response.b().E();
                        try {
                            while ((len = inputStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, len);
                                sum += len;
                                int downloadPercent = (int) (sum * 1.0f / total * 100);
                                listener.onProgress(downloadPercent);
                            }
                        } catch (Exception e) {
                            listener.onFailure();
                            e.printStackTrace();
                        } finally {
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
                        if (sum == response.b().E()) {
                            listener.onComplete(file);
                        }
                    }
                });
    }

    public interface DownloadListener {
        void onProgress(int progress);

        void onFailure();

        void onComplete(File file);
    }
}
