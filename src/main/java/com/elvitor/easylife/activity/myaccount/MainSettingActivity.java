/*
 * Runs the settings screen: taps open the about, password, gesture and voice screens, clear chat
 * records after a confirm dialog, or log out. The logout button starts an SSO session check with
 * LogoutCallback. On a JSON reply it wipes the stored session, flags, default card and login model
 * fields. A background thread then waits for AppConstant.locationEnabled to become false before
 * releasing IM, closing the chat database and restarting at UnionLogin in a cleared task.
 * VersionCheckCallback closes any progress dialog and shows an AppUpdater built from appVersion.
 */
package com.elvitor.easylife.activity.myaccount;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.guesture.GesturePwdManageActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.ForgetPsdFirst;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.voice.VoiceLockActivity;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.UmengPushManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUpdater;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.UnionHttpConnection;

/**
 * 我的设置主界面
 */
public class MainSettingActivity extends BaseActivity {
	// 注销账号
	private TextView logoutButton;
	private LinearLayout voiceSettingLayout;// 声音设置
	GesPwdBean gesturePwd;
	// 进度条
	ProgressDialog progressDialog = null;
	int maxRetries = 100;
	
	// 获取到的版本号
	String appVersion = "1.0.0";
	
	/**
	 * The handler is created while the activity's fields are set up, so its messages are handled
	 * on the main thread and it can touch the dialog and toast. The message content is not read.
	 * It rescans media and sends two broadcasts so listeners can refresh offline messages and hide
	 * unread counts.
	 */
	private Handler chatClearHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyIMManager.getInstance(MainSettingActivity.this).rescanMediaFiles();
			Intent intent = new Intent("update_offline_message_acion");
			sendBroadcast(intent);
			Intent intent2 = new Intent("friend_hide_unread_msg_num_action");
			sendBroadcast(intent2);
			dismissLoadingDialog();
			showToast("清空聊天记录成功");
		};
	};
	
	private AppUpdater updateChecker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_setting);
		ViewUtils.inject(this);
		initViews();
	}

	/**
	 * 初始化ui
	 */
	private void initViews() {
		setTitleText("系统设置");
		showBackButton();
		logoutButton = (TextView) findViewById(R.id.logout_btn);
		voiceSettingLayout = (LinearLayout) findViewById(R.id.setting_voice);
		voiceSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				VoiceLockActivity.launch(MainSettingActivity.this);
			}
		});
		// The loading dialog is shown after the request starts; if checkSsoSession throws, no
		// dialog appears. On failure, showMessageDialog closes the dialog; on success, the logout
		// thread does.
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					UnionLoginManager.getInstance(MainSettingActivity.this).checkSsoSession(
							new LogoutCallback());
					showLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.returntv:
			//点击过快判断
    		 if(AppUtil.isFastClick()) return;
			finish();
			break;
		case R.id.setting_about:
			//点击过快判断
    		 if(AppUtil.isFastClick()) return;
			Intent toabout = new Intent(this, AboutActivity.class);
			startActivity(toabout);
			break;
		case R.id.change_pwd_ll:
			//点击过快判断
    		 if(AppUtil.isFastClick()) return;
			// 修改登录密码
			Intent tochangepwd = new Intent(this, ForgetPsdFirst.class);
			// ForgetPsdFirst is reused here for changing the login password, with extra "flag" set
			// to "1".
			tochangepwd.putExtra("flag", "1");
			startActivity(tochangepwd);
			break;

		case R.id.change_payment_pwd_ll:
			//点击过快判断
    		 if(AppUtil.isFastClick()) return;
			// 修改支付密码
			Intent tochangepwd1 = new Intent(this, ResetPayPwdActivity.class);
			startActivity(tochangepwd1);
			break;
		case R.id.ll_clear_chat_record:
			// 清空聊天记录
			showConfirmDialog("清空聊天记录", "将清空所有个人和群的聊天记录", "清空", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Sending a message queues the clearing work on the main looper, so it runs
					// after this click returns and the loading dialog can appear first.
					showLoadingDialog();
					chatClearHandler.sendEmptyMessage(0);
					arg0.dismiss();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			break;
		case R.id.setting_gesture:
			//点击过快判断
    		 if(AppUtil.isFastClick()) return;
			Intent intent = new Intent(this, GesturePwdManageActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 退出弹框
	 * 
	 * @param msg
	 */
	private void showMessageDialog(String msg) {
		// The loading dialog is closed first, so a failed logout leaves only this dialog, which
		// has an empty title and a single OK button.
		dismissLoadingDialog();
		showSimpleDialog("", msg, "确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 退出回调
	 * 
	 */
	class LogoutCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			// Any result starting with "{" counts as a successful logout; its content is not
			// examined.
			if (null != result && result.startsWith("{")) {
				if (loginModel != null) {
					// The gesture password record is marked not logged in only when a model and a
					// record for the current accountId both exist.
					gesturePwd = GesPwdDao.getInstance().findByAccId(
							MainSettingActivity.this, loginModel.accountId);
					if (gesturePwd != null) {
						gesturePwd.isLoging = false;
						GesPwdDao.getInstance().saveOrUpdate(MainSettingActivity.this,
								gesturePwd);
					}
				}
				// The default card is overwritten with an all-empty bean rather than removed from
				// the cache.
				HosCardBean cardBean = new HosCardBean();
				cardBean.cardId = "";
				cardBean.cardNo = "";
				cardBean.cardOwner = "";
				cardBean.isDefault = "";
				cardBean.phone = "";
				cardBean.mzhm = "";
				CacheManager.getInstance(MainSettingActivity.this).putSerializable(
						AppConstant.DEFAULT_CARD, cardBean);
				// The four session values in "pkinfo" are blanked and has_umeng_disable is set to
				// true. commit() writes them synchronously before push is disabled.
				SharedPreferences sharepreferences = MainSettingActivity.this
						.getSharedPreferences("pkinfo", MODE_PRIVATE);
				SharedPreferences.Editor edit = sharepreferences.edit();
				edit.putString("ssosessionid", "");
				edit.putString("easy_session", "");
				edit.putString("sso_cookie", "");
				edit.putString("union_session", "");
				// 设置没有初始化友盟
				edit.putBoolean("has_umeng_disable", true);
				edit.commit();
				// 注销友盟推送
				UmengPushManager.getInstance(MainSettingActivity.this).disable();
				CacheManager.getInstance(MainSettingActivity.this).putObject(
						"IS_EASYLIFE_LOGIN", false);
				CacheManager.getInstance(MainSettingActivity.this).putObject(
						"IS_UNION_LOGIN", false);
				CacheManager.getInstance(MainSettingActivity.this).putObject(
						"IS_BIND_EASYLIFE", false);
				CacheManager.getInstance(MainSettingActivity.this).putObject(
						"IS_BIND_UNION", false);
				CacheManager.getInstance(MainSettingActivity.this).putObject(
						"RED_ENVELOPE_COUNT", 0);
				((AppConstant) getApplication()).resetState();
				// The cached model is kept with its fields blanked and written back, so later
				// readers get an emptied object rather than nothing.
				loginModel = (LoginModel) CacheManager.getInstance(MainSettingActivity.this)
						.getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
				loginModel.accHead = "";
				loginModel.accInfo = "";
				loginModel.accNick = "";
				loginModel.accountAmount = "";
				loginModel.accountEmail = "";
				loginModel.accountId = "";
				loginModel.accountLevel = "";
				loginModel.accountName = "";
				loginModel.checkId = "";
				loginModel.checkPhone = "";
				loginModel.error = "";
				loginModel.errorCode = "";
				loginModel.errorMsg = "";
				loginModel.transferMax = "";
				loginModel.transferMin = "";
				CacheManager.getInstance(MainSettingActivity.this).putSerializable(
						AppConstant.PRE_LOGIN_MODEL_KEY, loginModel);
				// The thread polls every 100 ms until AppConstant.locationEnabled is false. If the
				// flag is already false, it proceeds after the first sleep. It then prepares a
				// Looper on itself, releases IM, sets networkEnabled to true and closes the chat
				// database before switching screens.
				final Thread thread = new Thread() {
					public void run() {
						boolean sleep = true;
						while (sleep) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (AppConstant.locationEnabled == false) {
								sleep = false;

								Looper.prepare();
								// 关闭消息
								MyIMManager.getInstance(MainSettingActivity.this).release();
								AppConstant.networkEnabled = true;
								ChatDataManager.getInstance(MainSettingActivity.this)
										.close2();
								dismissLoadingDialog();

								Intent exitIntent = new Intent(MainSettingActivity.this,
										UnionLogin.class);
								// NEW_TASK with CLEAR_TASK removes every activity in the task, so
								// Back cannot return to signed-in screens.
								exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(exitIntent);
								finish();
								// loop() blocks this worker thread to process its message queue
								// and does not return unless that looper quits.
								Looper.loop();
							}
						}
					};
				};
				thread.start();
			} else {
				// "timeout" gets a network hint; "none", null and any other non-JSON result get
				// the plain failure message.
				if (null != result && "none".equals(result)) {
					showMessageDialog("注销失败！");
				} else if (null != result && "timeout".equals(result)) {
					showMessageDialog("注销失败，请检查您的网络！");
				} else {
					showMessageDialog("注销失败！");
				}
			}
		}
	}

	/**
	 * 版本检查回调类
	 * 
	 */
	class VersionCheckCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			// The result string is not read; an AppUpdater is always built from appVersion and
			// shown.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// 是否有更新
			updateChecker= new AppUpdater(MainSettingActivity.this,appVersion);
			updateChecker.show();
		}

	}

}
