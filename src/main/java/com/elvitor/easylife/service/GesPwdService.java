/*
 * Keeps the keyguard disabled while the service runs, and listens for two system broadcasts to set
 * app-wide flags in AppConstant. When the screen turns off, it reloads the stored account name,
 * that account's gesture-password record and two voice settings. It then sets loginFlag only if
 * the app is in front on a screen other than the three verification and login screens. Pressing
 * home or opening recent apps sets unionBindFlag. onCreate takes the keyguard lock and registers
 * the receiver, and onDestroy releases both.
 */
package com.elvitor.easylife.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.util.GesPwdDao;

public class GesPwdService extends Service {

	private KeyguardManager keyguardManager = null;
	private KeyguardLock keyguardLock = null;
	private BroadcastReceiver screenReceiver;
	/**
	 * These fields are overwritten on every screen-off broadcast, so they hold the stored state
	 * from when the screen last went off, not from creation.
	 */
	private GesPwdBean gesPwdInfo;
	private SharedPreferences unionUserPrefs;
	private SharedPreferences voicePrefs;
	private boolean voiceVerifyEnabled;
	private boolean openButtonEnabled;
	private int checkCount;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The keyguard is disabled once when the service is created and is re-enabled in
		// onDestroy.
		keyguardLock = keyguardManager.newKeyguardLock("");
		keyguardLock.disableKeyguard();
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					// getRunningTasks(1) yields at most the top task and get(0) takes it, so
					// component is the activity in front when the screen turned off.
					RunningTaskInfo cinfo = manager.getRunningTasks(1).get(0);
					ComponentName component = cinfo.topActivity;
					unionUserPrefs = getSharedPreferences("unionuserinfo", Context.MODE_PRIVATE);
					gesPwdInfo = GesPwdDao.getInstance().findByAccId(GesPwdService.this,
							unionUserPrefs.getString("name", ""));
					voicePrefs = getSharedPreferences("voice", Context.MODE_PRIVATE);
					voiceVerifyEnabled = voicePrefs.getBoolean("voiceVerify", false);
					openButtonEnabled = voicePrefs.getBoolean("openButton",false);
					// The voice branch is tried only when this gesture check fails, for example
					// when no record exists for the stored name. Both branches apply the same
					// screen exclusion and package test.
					if (gesPwdInfo != null && gesPwdInfo.isGes && gesPwdInfo.isLoging) {
						// Leaves the flag alone when a verification or login screen is already in
						// front, so turning the screen off there does not ask for another check.
						if (!"com.elvitor.easylife.activity.GestureVerifyActivity".equals(component.getClassName())
								&& !"com.elvitor.easylife.activity.voice.VerifyVoiceActivity"
										.equals(component.getClassName())
								&& !"com.elvitor.easylife.activity.login.UnionLogin"
										.equals(component.getClassName())) {
							ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
							ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
							String packageName = cn.getPackageName();
							// Ties the flag to this app being in front, so screens of other apps
							// never set it.
							if (packageName != null && packageName.equals("com.elvitor.easylife")) {
								AppConstant.loginFlag = true;
							}
						}
					}else if(voiceVerifyEnabled && openButtonEnabled){
						if(!"com.elvitor.easylife.activity.GestureVerifyActivity".equals(component.getClassName())
								&& !"com.elvitor.easylife.activity.voice.VerifyVoiceActivity"
								.equals(component.getClassName())
								&& !"com.elvitor.easylife.activity.login.UnionLogin"
								.equals(component.getClassName())){
							ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
							ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
							String packageName = cn.getPackageName();
							if (packageName != null && packageName.equals("com.elvitor.easylife")) {
								AppConstant.loginFlag = true;
							}
						}
					}
					

				} else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					// The cause of the dismissal arrives in the "reason" extra and may be absent.
					// Reasons other than the two checked leave the flag unchanged.
					String reason = intent.getStringExtra("reason");
					if (reason != null) {
						if (reason.equals("homekey")) {
							//点击home键
							AppConstant.unionBindFlag = true;
						}else if(reason.equals("recentapps")){
							//打开多任务界面
							AppConstant.unionBindFlag = true;
						}
					}
				}
			}
		};
		// 注册屏幕状态广播
		IntentFilter intentFiler = new IntentFilter();
		intentFiler.addAction(Intent.ACTION_SCREEN_OFF);
		intentFiler.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(screenReceiver, intentFiler);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		// Undoes the disableKeyguard from onCreate once the receiver is removed.
		keyguardLock.reenableKeyguard();
		super.onDestroy();
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
	}
}
