// Stand-in for the Pgyer SDK (com.pgyersdk) update.PgyUpdateManager. There is no Pgyer server to ask, so
// the check that Builder.register() starts finds no newer build: it answers onNoUpdateAvailable() on the
// main thread.
package com.pgyersdk.update;

import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {

    private PgyUpdateManager() {
    }

    public static class Builder {

        private boolean deleteHistroyApk = true;
        private UpdateManagerListener updateManagerListener;

        public Builder() {
        }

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
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onNoUpdateAvailable();
                }
            });
        }
    }
}
