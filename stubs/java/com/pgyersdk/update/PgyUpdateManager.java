// Stand-in for the Pgyer SDK (com.pgyersdk) update.PgyUpdateManager. The check that Builder.register() starts
// asks the Pgyer server's app check (apiv2/app/check, with the installed buildVersionNo) on a worker thread and
// answers on the main thread: onUpdateAvailable with the newer build's download URL, onNoUpdateAvailable, or
// checkUpdateFailed when the server can't be asked. The server is the one -Deasylife.server names; without it
// there is none to ask and no newer build is found.
package com.pgyersdk.update;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pgyersdk.update.javabean.AppBean;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PgyUpdateManager {

    private PgyUpdateManager() {
    }

    public static class Builder {

        private boolean deleteHistroyApk = true;
        private UpdateManagerListener updateManagerListener;

        public Builder() {
        }

        /**
         * This stub stores the flag but never reads it, while in the Pgyer SDK it decides whether
         * APK files downloaded earlier are deleted.
         */
        public Builder setDeleteHistroyApk(boolean deleteHistroyApk) {
            this.deleteHistroyApk = deleteHistroyApk;
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            this.updateManagerListener = listener;
            return this;
        }

        public void register() {
            final UpdateManagerListener listener = updateManagerListener;
            if (listener == null) {
                return;
            }
            final String server = System.getProperty("easylife.server");
            if (server == null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNoUpdateAvailable();
                    }
                });
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Application app = ActivityThread.currentApplication();
                        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
                        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/apiv2/app/check").openConnection();
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(("buildVersionNo=" + versionCode).getBytes("UTF-8"));
                        }
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                body.write(buffer, 0, n);
                            }
                        }
                        final JSONObject data = new JSONObject(body.toString("UTF-8")).getJSONObject("data");
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (data.optBoolean("buildHaveNewVersion")) {
                                    listener.onUpdateAvailable(new AppBean(data.optString("downloadURL")));
                                } else {
                                    listener.onNoUpdateAvailable();
                                }
                            }
                        });
                    } catch (final Exception e) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.checkUpdateFailed(e);
                            }
                        });
                    }
                }
            }).start();
        }

        private static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
