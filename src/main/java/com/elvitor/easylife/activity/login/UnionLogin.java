/*
 * Runs the login screen for a unified account: the user types an account and a password, and the
 * password is entered through a SecureKeyboard instead of the system keyboard. Login is a chain of
 * asynchronous requests handled by LoginCallback ids in this order: password login (2), public key
 * request (5), RSA login (3), a session request answered by BindAccountsCallback, then optionally
 * an SSO login (7) and a user info request handled by TokenLoginCallback. The token field carries
 * the value from step 2 into step 5, and the "pkinfo" preferences hold the session id and the
 * public key that step 3 checks signatures with. Every branch of the chain ends in either
 * showErrorDialog or gotoNextPage followed by finish. A connectivity receiver copies the network
 * state into the "voice" preferences while the screen exists.
 */
package com.elvitor.easylife.activity.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.voice.KeyboardVisibilityDetector;
import com.elvitor.easylife.activity.voice.VerifyVoiceActivity;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UnionLogin extends BaseActivity {

	private boolean passwordVisible = false;// 密码是否可见
	private EditText userEdit;
	private EditText passwordEdit;
	private ImageView showPasswordImage;
	private RelativeLayout loginLayout;
	private RelativeLayout passwordLayout;
	private RelativeLayout rememberPwdLayout;
	private LinearLayout voiceLoginLayout;
	private Button voiceLoginButton;
	private Button registerButton;
	private TextView passwordLoginText;
	private TextView keyboardHideText;
	private LinearLayout showTvLayout;
	private TextView keyboardTitleText;
	private CheckBox rememberCheckBox;
	private Context context;
	private Activity activity;
	private SecureKeyboard secureKeyboard;
	/**
	 * This flag and the voiceVerify, wrongTimes and loginWrongTimes fields are only assigned in
	 * TokenLoginCallback, where they are reset to false or 0 and written into the "voice"
	 * preferences.
	 */
	private boolean openButtonValue;
	private boolean voiceVerify;
	private int wrongTimes;
	SharedPreferences userInfoPrefs;
	String channelCode = "ecm";
	/**
	 * Set from the password login response in callback case 2 and passed to loginWithRsa in case
	 * 5.
	 */
	private String token = "";
	/**
	 * Read from the intent. When true, the success paths close this screen without opening the
	 * next page, and the back key does not shut down the app.
	 */
	private boolean resetLogin = false;
	GesPwdBean gesPwdBean;
	String gesturePwd;
	private boolean voiceOpen;
	private SharedPreferences.Editor voicePrefsEditor;
	private SharedPreferences voicePrefs;
	// 网络状态监听
	private boolean unionHasNetWork = false;
	private int loginWrongTimes;
	private NetworkChangeReceiver networkReceiver;
	String sessionToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unionlogin);
		// context and activity both point to this screen, and the SecureKeyboard constructor needs
		// both.
		context = this;
		activity = this;
		userEdit = (EditText) findViewById(R.id.login_user_edit);
		passwordEdit = (EditText) findViewById(R.id.login_passwd_edit);
		showPasswordImage = (ImageView) findViewById(R.id.show_password_imv);
		voiceLoginLayout = (LinearLayout) findViewById(R.id.ll_voice_login);
		voiceLoginButton = (Button) findViewById(R.id.btn_voice_login);
		voiceLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens voice verification with the tag "check" and whatever account and password
				// are currently typed.
				VerifyVoiceActivity.startWithTagAccountPassword(UnionLogin.this, "check", userEdit.getText().toString(),
						passwordEdit.getText().toString());
			}
		});
		registerButton = (Button) findViewById(R.id.register_btn);
		passwordLoginText = (TextView) findViewById(R.id.tv_password_login);
		passwordLayout = (RelativeLayout) findViewById(R.id.rl_password);
		loginLayout = (RelativeLayout) findViewById(R.id.loginlayout);
		rememberPwdLayout = (RelativeLayout) findViewById(R.id.rememberpwd_btn);
		keyboardHideText = (TextView) findViewById(R.id.tv_keyboard_hide);
		showTvLayout = (LinearLayout) findViewById(R.id.showTv);
		keyboardTitleText = (TextView) findViewById(R.id.tv_keyboard_title);
		// The gesturePwd extra must be read before initListeners, because initListeners uses it to
		// decide how to prefill the account field.
		gesturePwd = getIntent().getStringExtra("gesturePwd");
		resetLogin = getIntent().getBooleanExtra("resetLogin", false);
		initListeners();
		// The editor is created before registerNetworkReceiver, because NetworkChangeReceiver
		// writes through voicePrefsEditor as soon as it receives a broadcast.
		voicePrefs = getSharedPreferences("voice", Context.MODE_PRIVATE);
		voicePrefsEditor = voicePrefs.edit();
		voiceOpen = voicePrefs.getBoolean("openButton", false);
		// 注册网络广播监听
		registerNetworkReceiver();
		unionHasNetWork = voicePrefs.getBoolean("unionHasNetWork", false);
		// The form is revealed only when the extra named "password" holds the string "password".
		// Otherwise the layout keeps its default visibility.
		String tag = getIntent().getStringExtra("password");
		if ("password".equals(tag)) {// 非语音输密码入口
			loginLayout.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility(View.VISIBLE);
			rememberPwdLayout.setVisibility(View.VISIBLE);
			voiceLoginLayout.setVisibility(View.GONE);
			registerButton.setVisibility(View.VISIBLE);
			userEdit.setFocusable(true);
			userEdit.setFocusableInTouchMode(true);
			userEdit.requestFocus();
			userEdit.setEnabled(true);
		}
	}

	/**
	 * Listens for connectivity change broadcasts. The receiver stays registered until onDestroy
	 * unregisters it.
	 */
	private void registerNetworkReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		networkReceiver = new NetworkChangeReceiver();
		registerReceiver(networkReceiver, iFilter);
	}

	private void unregisterNetworkReceiver() {
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
	}

	/**
	 * Prefills the account from the name saved in "unionuserinfo". When gesturePwd is not "1004",
	 * a non-null "uname" intent extra replaces that name. The password is cleared in every branch.
	 * The view listeners are attached afterwards.
	 */
	private void initListeners() {
		userInfoPrefs = getSharedPreferences("unionuserinfo", Context.MODE_PRIVATE);
		userInfoPrefs.getBoolean("checked", false);
		Intent intent = getIntent();
		if (gesturePwd != null && gesturePwd.equals("1004")) {
			userEdit.setText(userInfoPrefs.getString("name", ""));
			passwordEdit.setText("");
		} else {
			userEdit.setText(userInfoPrefs.getString("name", ""));
			passwordEdit.setText("");
			if (intent != null) {
				String temp = intent.getStringExtra("uname");
				if (temp != null) {
					userEdit.setText(temp);
					passwordEdit.setText("");
				}
			}
		}
		// Moves the cursor to the end of the prefilled account text.
		userEdit.setSelection(userEdit.getText().toString().length());
		userEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The register button hides while the soft keyboard is open, but only when the
				// account field gains focus with text in it. Each such focus gain registers a new
				// detector.
				if (hasFocus && !TextUtils.isEmpty(userEdit.getText().toString())) {
					KeyboardVisibilityDetector detector = new KeyboardVisibilityDetector(UnionLogin.this);
					// register KeyboardListener to listen event
					detector.registerListener(new KeyboardVisibilityDetector.KeyboardListener() {
						@Override
						public void onVisibilityChanged(boolean isOpened) {
							if (isOpened) {
								registerButton.setVisibility(View.GONE);
							} else {
								registerButton.setVisibility(View.VISIBLE);
							}
						}
					}, UnionLogin.this);
				} else {
					registerButton.setVisibility(View.VISIBLE);
				}
			}
		});
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, the system input method is closed and a new SecureKeyboard bound to
				// this field is shown in its place.
				if (hasFocus) {
					// 隐藏系统的软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
					}
					secureKeyboard = new SecureKeyboard(activity, context, passwordEdit);
					// The input type is saved before disableSoftInput and put back after it. This
					// way the field keeps the masked or visible password type it had before,
					// whatever that call changed.
					int inputback = passwordEdit.getInputType();
					disableSoftInput(passwordEdit);
					secureKeyboard.show();
					passwordEdit.setInputType(inputback);
				} else {
					secureKeyboard.hide();
				}
			}
		});
		passwordEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 隐藏系统的软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
				}
				// Every touch builds a new SecureKeyboard and places the cursor at the end of the
				// text.
				secureKeyboard = new SecureKeyboard(activity, context, passwordEdit);
				passwordEdit.setSelection(passwordEdit.getText().toString().length());
				int inputback = passwordEdit.getInputType();
				disableSoftInput(passwordEdit);
				secureKeyboard.show();
				passwordEdit.setInputType(inputback);
				// Returning false leaves the touch unconsumed, so the EditText still processes it
				// normally.
				return false;
			}
		});
		// 明文显示选中按钮
		showPasswordImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between the visible-password and masked-password input types. The
				// cursor is then put back at the end, and the flag is flipped.
				if (!passwordVisible) {
					showPasswordImage.setBackgroundResource(R.drawable.icon_eye_selected);
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					showPasswordImage.setBackgroundResource(R.drawable.icon_eye);
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				passwordEdit.setSelection(passwordEdit.getText().toString().length());
				passwordVisible = !passwordVisible;
			}
		});
		// 点击密码登录
		passwordLoginText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the same password form that onCreate shows when its "password" extra is
				// present.
				loginLayout.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.VISIBLE);
				rememberPwdLayout.setVisibility(View.VISIBLE);
				voiceLoginLayout.setVisibility(View.GONE);
				registerButton.setVisibility(View.VISIBLE);
				userEdit.setFocusable(true);
				userEdit.setFocusableInTouchMode(true);
				userEdit.requestFocus();
				userEdit.setEnabled(true);
			}
		});
		// 隐藏提示
		keyboardHideText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTvLayout.setVisibility(View.GONE);
			}
		});
		// 防止点击穿透
		keyboardTitleText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch event on the title, so nothing underneath it receives the
				// event.
				return true;
			}
		});
	}

	/**
	 * 统一平台登录
	 */
	public void login_mainecpay(View v) {
		// AppUtil.isFastClick filters out repeated taps, so only one login chain starts.
		if (AppUtil.isFastClick()) {
			return;
		}
		if ("".equals(userEdit.getText().toString()) || "".equals(passwordEdit.getText().toString())) {
			showErrorDialog("账号或者密码不能为空，\n请输入后再登录！");
			return;
		}
		if ("".equals(userEdit.getText().toString()) || "".equals(passwordEdit.getText().toString())) {
			showErrorDialog("账号或者密码不能为空，\n请输入后再登录！");
			return;
		} else {
			// Both bind flags are cleared before a new attempt. IS_BIND_UNION is set to true after
			// a successful RSA login, and IS_BIND_EASYLIFE only when a linked account is found.
			CacheManager.getInstance(this).putObject("IS_BIND_EASYLIFE", false);
			CacheManager.getInstance(this).putObject("IS_BIND_UNION", false);
			showLoadingDialogWithMessage("正在登录...");
			try {
				// Starts the chain with callback id 2. The catch only covers exceptions thrown
				// while starting the request, and it removes the loading dialog.
				UnionLoginManager.getInstance(this).loginWithPassword(sessionToken, "ecpay", userEdit.getText().toString(), passwordEdit.getText().toString(), new LoginCallback(2));
			} catch (Exception e) {
				dismissLoadingDialog();
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public void login_back(View v) {
		finish();
	}

	public void login_pw(View v) {
		// The typed account is passed to ForgetPsdFirst as the "username" extra.
		String username = userEdit.getText().toString(); // 在软键盘下，只能读取已输的数字
		Intent intent = new Intent(this, ForgetPsdFirst.class);
		intent.putExtra("username", username);
		this.startActivity(intent);
	}

	public void login_switch(View v) {
		Intent intent = new Intent();
		// Switches to the other login screen and passes the resetLogin flag along.
		intent.setClass(UnionLogin.this, Login.class);
		intent.putExtra("resetLogin", resetLogin);
		startActivity(intent);
		finish();
	}

	public void register(View v) {
		Intent intent = new Intent();
		intent.setClass(UnionLogin.this, UnionRegisterStepOne.class);
		startActivity(intent);
	}

	private void showErrorDialog(String msg) {
		// The loading dialog is dismissed first, so every error branch in the callbacks also stops
		// the progress display.
		dismissLoadingDialog();
		showSimpleDialog("", msg, "确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Handles several steps of the chain in one class, choosing the step by callbackId. A result
	 * that does not start with "{" ends the chain with an error dialog: "timeout" gets the network
	 * message, and "none" or anything else gets the retry message.
	 */
	class LoginCallback implements UnionHttpConnection.CallbackListener {
		private int callbackId = -1;

		public LoginCallback(int callbackid) {
			this.callbackId = callbackid;
		}

		@Override
		public void callBack(String result) {
			if (result != null && result.startsWith("{")) {
				switch (callbackId) {
					case 2:// 登录
						try {
							JSONObject jsonObject = new JSONObject(result);
							// sso_error is compared as the string "true", not as a JSON boolean.
							if (jsonObject.has("sso_error") && "true".equals(jsonObject.getString("sso_error"))) {
								showErrorDialog(jsonObject.getString("sso_message"));
							} else {
								// The token is kept in the outer field for case 5. The session id
								// is stored in "pkinfo".
								token = jsonObject.getString("token");
								userInfoPrefs = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = userInfoPrefs.edit();
								editor.putString("ssosessionid", jsonObject.getString("sessionId"));
								editor.commit();
								UnionLoginManager.getInstance(UnionLogin.this).requestPublicKey(new LoginCallback(5));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showErrorDialog("登录失败，数据错误！");
						}
						break;
					case 3: // RSA登录
						if (result != null && result.startsWith("{")) {
							JSONTokener jsonParser = new JSONTokener(result);
							try {
								JSONObject body = (JSONObject) jsonParser.nextValue();
								userInfoPrefs = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
								// The key read here is the one case 5 stored. If it is missing,
								// the empty default is used.
								String publickey = userInfoPrefs.getString("publickey", "");

								// The whole raw response is checked against its "sign" field. If
								// the check fails, the chain stops before any login state is
								// saved.
								if (!SignVerifier.verify(result, publickey, body.optString("sign"))) {
									showErrorDialog(getString(R.string.check_sign_fail));
									return;
								}
								if (body.has("error")) {
									// 登录失败
									showErrorDialog(body.opt("message").toString());
								} else {
									// 登录成功
									LoginModel loginmodel = ResponseParser.parseLogin(result);
									// 保存登录用户名
									userInfoPrefs = getSharedPreferences("unionuserinfo", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = userInfoPrefs.edit();
									// The account name is saved, and saveUserMold is called with
									// "uion", only when both fields are non-empty.
									if (!"".equals(userEdit.getText().toString()) && !"".equals(passwordEdit.getText().toString())) {
										editor.putString("name", userEdit.getText().toString());
										editor.commit();
										UnionLoginManager.getInstance(UnionLogin.this).saveUserMold(userEdit.getText().toString(), "uion");
									}
									// The stored gesture record for this account is looked up
									// before the model is handled, so that it can be updated or
									// created below.
									gesPwdBean = GesPwdDao.getInstance().findByAccId(UnionLogin.this, userEdit.getText().toString());
									if (loginmodel != null) {
										// If the model cannot be cached, the chain stops with an
										// error and none of the static fields below are set.
										boolean isLoginmodelSave = CacheManager.getInstance(UnionLogin.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginmodel);
										if (!isLoginmodelSave) {
											showErrorDialog("登录失败，保存失败！");
											return;
										} else {
											// Copies model values into the static AppConstant
											// fields exactly as assigned here. Both cardNo and
											// userId receive accountId.
											AppConstant.cardNo = loginmodel.accountId;
											AppConstant.userPhone = loginmodel.transferMin;
											AppConstant.userAvatar = loginmodel.transferMax;
											CacheManager.getInstance(UnionLogin.this).putObject("IS_UNION_LOGIN", true);
											AppConstant.userId = loginmodel.accountId;
											AppConstant.userToken = loginmodel.accountName;
											// A new record starts with isGes set to false. An
											// existing record keeps its isGes value and only gets
											// its login flag and avatar updated.
											if (null == gesPwdBean) {
												gesPwdBean = new GesPwdBean();
												gesPwdBean.accId = userEdit.getText().toString();
												gesPwdBean.isGes = false;
												gesPwdBean.avator = loginmodel.accHead;
												gesPwdBean.isLoging = true;
												GesPwdDao.getInstance().saveOrUpdate(UnionLogin.this, gesPwdBean);
											} else {
												gesPwdBean.isLoging = true;
												gesPwdBean.avator = loginmodel.accHead;
												GesPwdDao.getInstance().saveOrUpdate(UnionLogin.this, gesPwdBean);
											}
										}
									}

									// This runs even when loginmodel is null, as long as the
									// response had no "error" key.
									CacheManager.getInstance(UnionLogin.this).putObject("IS_BIND_UNION", true);

									//关联易生活账户校验
									try {
										// The response goes to BindAccountsCallback, which decides
										// whether an SSO login follows.
										SsoSessionManager.getInstance(UnionLogin.this).requestSession(new BindAccountsCallback());
									} catch (Exception e) {
										e.printStackTrace();
										showErrorDialog("登录失败，数据错误！");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showErrorDialog("登录失败，数据错误！");
							}
						} else {
							showErrorDialog("登录失败，数据错误！");
						}
						break;
					case 5:// 获取RSA公钥
						try {
							JSONObject jsonObject = new JSONObject(result);
							// The key must be present and non-empty. It is stored in "pkinfo" for
							// the signature check in case 3, then RSA login runs with the token
							// saved in case 2.
							if (jsonObject.has("publicKey") && !jsonObject.optString("publicKey").equals("")) {
								String publicKey = jsonObject.getString("publicKey");
								userInfoPrefs = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = userInfoPrefs.edit();
								editor.putString("publickey", publicKey);
								editor.commit();
								UnionLoginManager.getInstance(UnionLogin.this).loginWithRsa(publicKey, token, new LoginCallback(3));
								// This return, like the one in the else branch, skips the generic
								// error below. That error is reached only when parsing throws.
								return;
							} else {
								if (jsonObject.has("errorMsg")) {
									showErrorDialog(jsonObject.getString("errorMsg"));
								} else {
									showErrorDialog(getResources().getString(R.string.network_error));
								}
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						showErrorDialog("登录失败，数据错误！");
						break;
					case 7: {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// An sso_error of "true" means there is no linked account, so the flow
							// continues to the next page without the extra login.
							if (jsonObject.has("sso_error") && "true".equals(jsonObject.getString("sso_error"))) {
								//没有关联易生活账户
								dismissLoadingDialog();
								if (!resetLogin) {
									gotoNextPage();
								}
								finish();
							} else {
								//有关联易生活账户直接登录
								String token = jsonObject.getString("token");
								UnionLoginManager.getInstance(UnionLogin.this).requestUserInfo(token, new TokenLoginCallback());
							}
						} catch (Exception e) {
							// Any parsing failure is handled the same way as having no linked
							// account.
							e.printStackTrace();
							dismissLoadingDialog();
							if (!resetLogin) {
								gotoNextPage();
							}
							finish();
						}
						break;
					}
				}
			} else {
				if (result != null && "none".equals(result)) {
					showErrorDialog("登录失败,请稍后登录！");
				} else if (result != null && "timeout".equals(result)) {
					showErrorDialog("登录超时，请检查您的网络！");
				} else {
					showErrorDialog("登录失败,请稍后登录！");
				}
			}
		}
	}

	/**
	 * 关联易生活账户接口
	 */
	class BindAccountsCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			// Looks for the first entry in "accounts" whose systemId is "ysh". On a match, it sets
			// IS_BIND_EASYLIFE and runs ssoLogin with callback id 7, returning so that this screen
			// stays open.
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (!jsonObject.has("sso_error")) {
						JSONArray jsonArray = jsonObject.getJSONArray("accounts");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							if ("ysh".equals(json.getString("systemId"))) {
								//用统一票据登录易生活
								CacheManager.getInstance(UnionLogin.this).putObject("IS_BIND_EASYLIFE", true);
								UnionLoginManager.getInstance(UnionLogin.this).ssoLogin("ysh", new LoginCallback(7));
								return;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached when the result is not JSON, contains sso_error, has no matching entry, or
			// fails to parse. In all these cases the login ends without the linked account.
			dismissLoadingDialog();
			if (!resetLogin) {
				gotoNextPage();
			}
			finish();
		}
	}

	/**
	 * 根据登陆返回的token获取用户信息
	 */
	class TokenLoginCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			// A result starting with "succ" counts as success. It records the account type
			// "union_elife" and overwrites AppConstant.userId with the typed account.
			if (result != null && result.startsWith("succ")) {
				String name = userEdit.getText().toString();
				String whoUserName = "union_elife";
				UnionLoginManager.getInstance(UnionLogin.this).saveUserMold(name, whoUserName);
				CacheManager.getInstance(UnionLogin.this).putObject("IS_EASYLIFE_LOGIN", true);
				AppConstant.userId = userEdit.getText().toString();
				dismissLoadingDialog();
				if (!resetLogin) {
					gotoNextPage();
				}
				finish();
				// These resets run after finish() is called, because finish does not stop the rest
				// of this method. They clear the voice settings and error counters stored in the
				// "voice" preferences.
				loginWrongTimes = 0;// 登录错误次数
				wrongTimes = 0;// 错误次数
				openButtonValue = false;
				voiceVerify = false;
				voicePrefsEditor.putBoolean("openButton", openButtonValue);
				voicePrefsEditor.putBoolean("voiceVerify", voiceVerify);
				voicePrefsEditor.putInt("loginWrongTimes", loginWrongTimes);
				voicePrefsEditor.putInt("wrongTimes", wrongTimes);
				voicePrefsEditor.commit();
			} else if (result != null && result.startsWith("{")) {
				dismissLoadingDialog();
				if (!resetLogin) {
					gotoNextPage();
				}
				finish();
			} else if (result != null && "none".equals(result)) {
				// For "none", gotoNextPage runs without checking resetLogin. gotoNextPage itself
				// finishes this screen.
				gotoNextPage();
			} else if (result != null && "timeout".equals(result)) {
				showErrorDialog("登录超时，请检查您的网络！");
			} else {
				showErrorDialog("登录失败,请稍后登录！");
			}
		}
	}

	private void gotoNextPage() {
		Intent intent = null;
		// The "fristload" flag defaults to true, so Whatsnew opens instead of MainActivity until
		// that flag is stored as false.
		SharedPreferences prefs = getSharedPreferences("checkFirstLog", Context.MODE_PRIVATE);// 检测第一次登录
		boolean first = prefs.getBoolean("fristload", true);
		if (!first) {
			intent = new Intent(UnionLogin.this, MainActivity.class);
		} else {
			intent = new Intent(UnionLogin.this, Whatsnew.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes a showing SecureKeyboard and consumes the key. Otherwise this screen
		// finishes. When resetLogin is false, it also finishes MainActivity.instance, calls
		// exitApp and ends the process with System.exit(0).
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			if (null != secureKeyboard && secureKeyboard.isShowing()) {
				secureKeyboard.hide();
				return true;
			} else {
				finish();
				if (!resetLogin) {
					if (null != MainActivity.instance) {
						MainActivity.instance.finish();
					}
					exitApp();
					System.exit(0);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called after super.onDestroy. networkReceiver is null if onCreate never reached
		// registration.
		unregisterNetworkReceiver();
	}

	/**
	 * Copies the current connectivity into unionHasNetWork and into the "voice" preferences, which
	 * onCreate reads back at startup. Any Throwable is only logged.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean isConnected = SignVerifier.isNetworkConnected(context);
				if (isConnected) {

					// 网络打开
					unionHasNetWork = true;
					voicePrefsEditor.putBoolean("unionHasNetWork", unionHasNetWork);
					voicePrefsEditor.commit();

				} else {
					unionHasNetWork = false;
					voicePrefsEditor.putBoolean("unionHasNetWork", unionHasNetWork);
					voicePrefsEditor.commit();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
