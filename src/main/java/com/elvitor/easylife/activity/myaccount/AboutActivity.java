/*
 * Shows the app's version name and, from the update row, runs a chain that ends in installing a
 * newer APK. The chain is a storage permission check, an update query through PgyUpdateManager, a
 * confirm dialog, and a download with a horizontal progress dialog. Before the system installer
 * opens, the download's package name and signatures are compared with the installed app. The
 * permission step can finish later, so checkForUpdate is reached either directly or from
 * onPermissionsGranted. The progressDialog field is shared between showDownloadProgress and the
 * download callbacks, which dismiss it and set it back to null when the download ends.
 */
package com.elvitor.easylife.activity.myaccount;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.util.ApkDownloader;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 关于 关于页面
 */
public class AboutActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Request code tagged on the storage permission request; onPermissionsGranted continues to the
	 * update check only when the returned code equals it.
	 */
	private int updateRequestCode = 998;
	/**
	 * Created or reused by showDownloadProgress and cleared by the download callbacks; null means
	 * no download dialog is showing.
	 */
	private ProgressDialog progressDialog;

	@ViewInject(R.id.tv_version)
	TextView tvVersion;
	@ViewInject(R.id.tv_versioncode)
	TextView tvVersionCode;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		setContentView(R.layout.about);
		// Injection has to run after setContentView and before initViews, because the @ViewInject
		// fields stay unset until then and initViews writes to tvVersion.
		ViewUtils.inject(this);
		initViews();
	}

	public void initViews() {
		showBackButton();
		setTitleText("关于");
		tvVersion.setText("Android " + SignVerifier.getVersionName(this) + " 版");
	}

	public void onClick(View v) {
		switch (v.getId()) {
			// 版本更新
			case R.id.rl_setting_update:
				// Both rows are guarded by AppUtil.isFastClick, so a quick repeated tap is dropped
				// instead of starting a second permission request or opening the screen twice.
				if (AppUtil.isFastClick())
					return;
				checkStoragePermission();
				break;
			// 版本说明
			case R.id.rl_version_instruction:
				if (AppUtil.isFastClick())
					return;
				Intent toversionins = new Intent(this,
						VersionInstructionActivity.class);
				startActivity(toversionins);
				break;

			default:
				break;
		}
	}



	private void checkStoragePermission() {
		// Runtime permissions exist only from API 23; on older devices the install-time grant is
		// enough, so the update check starts at once.
		if (Build.VERSION.SDK_INT >= 23) {
			String[] perms={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
			if (EasyPermissions.hasPermissions(this, perms)) {
				checkForUpdate();
			} else {
				// The user's answer arrives later through onRequestPermissionsResult, which hands
				// it to EasyPermissions so that one of the two callbacks below runs.
				EasyPermissions.requestPermissions(this, "", updateRequestCode, perms);
			}
		} else {
			checkForUpdate();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		if (updateRequestCode == requestCode) {
			checkForUpdate();
		}
	}

	/**
	 * Shows the toast for any denied request, without checking the request code.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		Toast.makeText(this, "无法获得相关权限，此功能无法正常使用!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Without this forwarding EasyPermissions never learns the result, and neither
		// onPermissionsGranted nor onPermissionsDenied is called.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private void checkForUpdate() {
		// Builds and registers the update check in one go; each listener method ends the flow with
		// a toast, or with the update dialog and its download URL when a newer build exists.
		new com.pgyersdk.update.PgyUpdateManager.Builder().setDeleteHistroyApk(false).setUpdateManagerListener(new com.pgyersdk.update.UpdateManagerListener() {
			@Override
			public void onNoUpdateAvailable() {
				Toast.makeText(AboutActivity.this, "没有可更新版本", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onUpdateAvailable(com.pgyersdk.update.javabean.AppBean appBean) {
				showUpdateDialog(appBean.getDownloadURL());
			}

			@Override
			public void checkUpdateFailed(Exception e) {
				Toast.makeText(AboutActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
			}
		}).register();
	}

	private void showUpdateDialog(final String downUrl) {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("发现新版是否更新？")
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog is put up before the download starts, so onProgress
						// and the completion callbacks find a non-null field to update and
						// dismiss.
						showDownloadProgress();
						ApkDownloader.getInstance().downloadApk(downUrl, new ApkDownloader.DownloadListener() {
							@Override
							public void onComplete(File loadFile) {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}

								// The downloaded file is installed only when it carries this app's
								// package name and signatures; otherwise the user gets a toast and
								// installation is skipped.
								if (!isSignedLikeThisApp(loadFile)) {
									Toast.makeText(AboutActivity.this, "安装包校验失败", Toast.LENGTH_SHORT).show();
									return;
								}
								installApk(loadFile);
							}

							@Override
							public void onProgress(int progress) {
								// Progress is shown against the maximum of 100 set in
								// showDownloadProgress, so the value is treated as a percentage.
								Log.e("pgy", "下载进度：" + progress);
								if (progressDialog != null) {
									progressDialog.setProgress(progress);
								}
							}

							@Override
							public void onFailure() {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}

								Toast.makeText(AboutActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				})
				.show();
	}

	private void showDownloadProgress() {
		// A leftover dialog instance is reused, but every setting is applied again and the bar is
		// reset to 0 before showing.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.progress_dialog));
		// It cannot be cancelled by back press or outside touch, so it stays up until onComplete
		// or onFailure dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setMessage("正在下载中...");
		progressDialog.show();
	}

	/**
	 * Returns true only when the archive can be parsed, both sides report at least one signature,
	 * the package names match and the signature arrays are equal element by element in order. For
	 * example, an APK with this package name and one signature, where the installed app has two,
	 * gives arrays of different length, so the result is false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Reading the app's own package is expected to succeed; if it throws
			// NameNotFoundException, the catch below maps that to false.
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri apkUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			apkUri = FileProvider.getUriForFile(this, "com.elvitor.easylife.easylifefileprovider", file);
		} else {
			apkUri = Uri.fromFile(file);
		}
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
