/*
 * Downloads the app's APK through DownloadManager and, when the download completes, opens the
 * system installer for it. Each start command enqueues a download over mobile or Wi-Fi with a
 * visible notification and registers a completion receiver. On API 23 and below, the receiver
 * installs from DownloadManager's own file. Above 23, it first copies the download into apkFile
 * and installs that through a FileProvider URI. An installer is launched only when the APK's
 * package name and signatures match the installed app. The service then stops itself, and
 * onDestroy unregisters the receiver.
 */
package com.elvitor.easylife.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import com.elvitor.easylife.model.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UpdateService extends Service {

    DownloadManager downloadManager;

    DownloadCompleteReceiver downloadReceiver;

    /**
     * Target path for the copied APK. It is set in startDownload and read by the receiver, so a
     * completion broadcast is expected only after startDownload has run.
     */
    private File apkFile;

    private void startDownload() {
        downloadManager = (DownloadManager) getSystemService(Service.DOWNLOAD_SERVICE);
        downloadReceiver = new DownloadCompleteReceiver();
        String url = "http://openbox.mobilem.360.cn/index/d/sid/3056905";
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        if (Build.VERSION.SDK_INT >= 11) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setVisibleInDownloadsUi(true);
        File downloadDir = new File(ImageCache.getInstance(this).getCacheDirPath());
        // The non-short-circuit "|" is harmless here. The result is that mkdirs runs when the path
        // is missing or is not a directory.
        if (!downloadDir.exists() |
                (downloadDir.exists() && !downloadDir.isDirectory())) {
            downloadDir.mkdirs();
        }
        String apkName = "easylife.apk";
        // The path is joined without adding a separator, so the file lands inside the cache
        // directory only when getCacheDirPath() ends with one.
        apkFile = new File(ImageCache.getInstance(this).getCacheDirPath() + apkName);
        // A destination is set only up to API 23. Above that, DownloadManager chooses where to
        // store the file, and the receiver copies it into apkFile.
        if (Build.VERSION.SDK_INT <= 23) {
            request.setDestinationInExternalPublicDir(downloadDir.getAbsolutePath(), apkName);
        }
        downloadManager.enqueue(request);
        registerReceiver(downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDownload();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only when the archive parses, both signature lists are present, its package
     * name equals this app's, and Arrays.equals finds the signatures equal in the same order. A
     * null path, an unreadable archive or a missing package gives false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || installedInfo.signatures == null) {
                return false;
            }
            return getPackageName().equals(archiveInfo.packageName)
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Looks up the download by id and returns its local file name from the first row. It returns
     * null when there is no cursor or no row, and the cursor is always closed.
     */
    private String getDownloadedFilePath(long downloadId) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Defaults to -1 when the extra is missing.
                long downloadedApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Above API 23 the content is streamed from DownloadManager into apkFile in
                // 4096-byte chunks. FileOutputStream truncates any earlier copy first.
                if (Build.VERSION.SDK_INT > 23) {
                    try {
                        File apkDir = apkFile.getParentFile();
                        if (!apkDir.exists() |
                                (apkDir.exists() && !apkDir.isDirectory())) {
                            apkDir.mkdirs();
                        }
                        if (!apkFile.exists()) {
                            apkFile.createNewFile();
                        }
                        FileOutputStream apkFileStream = new FileOutputStream(apkFile);
                        InputStream apkInputStream = new ParcelFileDescriptor.AutoCloseInputStream(downloadManager.openDownloadedFile(downloadedApkId));
                        byte[] buffer = new byte[1024 * 4];
                        int readLen;
                        while ((readLen = apkInputStream.read(buffer)) != -1) {
                            apkFileStream.write(buffer, 0, readLen);
                        }
                        apkInputStream.close();
                        apkFileStream.flush();
                        apkFileStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // Here API 11 to 23 installs straight from DownloadManager's file. Every other
                // level, in practice above 23, checks and installs the copied apkFile.
                if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 23) {
                    Uri downloadFileUri = downloadManager
                            .getUriForDownloadedFile(downloadedApkId);
                    if (isSignedLikeThisApp(getDownloadedFilePath(downloadedApkId))) {
                        launchInstaller(downloadFileUri, null);
                    }
                } else {
                    if (isSignedLikeThisApp(apkFile.getAbsolutePath())) {
                        launchInstaller(null, apkFile);
                    }
                }
                // Runs whether or not an installer was launched. This triggers onDestroy, which
                // removes the receiver.
                stopSelf();
            }

        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a service context.
         * Above API 23, the file is shared as a content URI with read permission granted, so
         * apkFile must lie in a path that provider exposes.
         */
        protected void launchInstaller(Uri uriFile, File apkFile) {
            Intent install = new Intent();
            install.setAction(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT > 23) {
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(
                        UpdateService.this, "com.elvitor.easylife.easylifefileprovider", apkFile);
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                install.setDataAndType(uriFile, "application/vnd.android.package-archive");
            }
            try {
                // A failure to start the installer, for example when no activity handles the
                // intent, is only logged.
                startActivity(install);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver exists only after startDownload has run, so the service may be destroyed
        // without one.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }
}
