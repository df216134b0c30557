/*
 * Runs the first step of resetting a login or payment password: the user enters an account and the
 * image captcha, and on success the screen opens ForgetPsdSecond. A captcha image is fetched on
 * every resume and on tapping the refresh icon. Tapping Next first makes sure an RSA public key is
 * cached in the "pkinfo" preferences. In mode "0" it then checks the account with an encrypted
 * request before sending the code; other modes send the code directly. The flag, username and
 * imageCode fields are shared by the click handlers and the callbacks, and username must be set
 * before sendCode runs.
 */
package com.elvitor.easylife.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.NetworkClient;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 重置登录密码或者重置支付密码，输入图形验证码
 */
public class ForgetPsdFirst extends BaseActivity {
	Button nextButton;
	private EditText usernameEdit;
	private EditText imageCodeEdit;// 图形验证码输入框
	/**
	 * Read from the account box when Next is tapped and in isUser, then used by sendCode and
	 * forwarded to step two.
	 */
	String username;
	/**
	 * Captured in sendCode and forwarded to step two as "imgstr".
	 */
	String imageCode;
	/**
	 * Mode of the flow: "1", "3" and "4" lock the account to AppConstant.cardNo and are passed on
	 * to step two; any other value behaves like "0".
	 */
	String flag = "0";
	private ImageView imgRightView;
	ImageView codeImage;
	Handler handler = new Handler() {};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_psd_first);
		// A missing or empty "flag" extra falls back to mode "0", so flag is never null after
		// onCreate.
		if (getIntent().getStringExtra("flag") != null
				&& !"".equals(getIntent().getStringExtra("flag"))) {
			flag = getIntent().getStringExtra("flag");
		} else {
			flag = "0";
		}
		initViews();
	}

	private void initViews() {
		usernameEdit = (EditText) findViewById(R.id.username);
		imageCodeEdit = (EditText) findViewById(R.id.imagecode);
		imgRightView = (ImageView) findViewById(R.id.imgright);
		nextButton = (Button) findViewById(R.id.btn_nextstep);
		codeImage = (ImageView) findViewById(R.id.imgcode);
		// Modes "1", "3" and "4" prefill AppConstant.cardNo and disable editing, so the account
		// check in isUser is skipped for them.
		if (null != flag && flag.equals("1")) {
			setTitleText("重置登录密码");
			usernameEdit.setHint("");
			usernameEdit.setText(AppConstant.cardNo);
			usernameEdit.setEnabled(false);
		} else if (null != flag && flag.equals("3")) {
			setTitleText("修改支付密码");
			usernameEdit.setHint("");
			usernameEdit.setText(AppConstant.cardNo);
			usernameEdit.setEnabled(false);
		} else if (null != flag && flag.equals("4")) {
			setTitleText("重置支付密码");
			usernameEdit.setHint("");
			usernameEdit.setText(AppConstant.cardNo);
			usernameEdit.setEnabled(false);
		} else {
			usernameEdit.setText(username);
			setTitleText("重置登录密码");
		}
		showBackButton();
		imgRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores rapid repeat taps so several captcha requests are not queued.
				if (AppUtil.isFastClick()) {
					return;
				}
				new UnionHttpConnection(ForgetPsdFirst.this).execute(
						ServerUrls.getInstance().ecmSecurityImageCodeUrl(), "",
						new CaptchaRefreshCallback());
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isFastClick()) {
					return;
				}

				// An empty captcha stops here, before any key fetch or network request.
				if (imageCodeEdit.getText().toString().equals("")) {
					showToast("请输入图形验证码");
					return;
				}

				username = usernameEdit.getText().toString();

				// An empty stored key means no key is cached yet, so one is fetched before any
				// encrypted request is built.
				final String publickey = getSharedPreferences("pkinfo",
						MODE_PRIVATE).getString("publickey", "");
				if (null == publickey || publickey.equals("")) {
					// This dialog stays open through the chained isUser(false) or sendCode call
					// and is closed by their callbacks or error paths.
					showLoadingDialog();
					UnionLoginManager.getInstance(ForgetPsdFirst.this).requestPublicKey(
							new UnionHttpConnection.CallbackListener() {
								@Override
								public void callBack(String resultStr) {
									// Only a JSON object with a non-empty publicKey is stored; any
									// other reply, or an exception, falls through to the dismiss
									// and toast below.
									if (resultStr != null
											&& resultStr.startsWith("{")) {
										try {
											JSONObject jo = new JSONObject(
													resultStr);
											if (jo.has("publicKey")
													&& !jo.optString(
															"publicKey")
															.equals("")) {
												String publickey = jo
														.getString("publicKey");
												SharedPreferences sharepreferences = getSharedPreferences(
														"pkinfo", MODE_PRIVATE);
												SharedPreferences.Editor editor = sharepreferences
														.edit();// 获取编辑器
												editor.putString("publickey",
														publickey);
												// commit writes synchronously, so the key is stored
												// before the follow-up request is built.
												editor.commit();
												if (ForgetPsdFirst.this.flag != null
														&& ForgetPsdFirst.this.flag
																.equals("1")) {
													sendCode();
												} else if (ForgetPsdFirst.this.flag != null
														&& ForgetPsdFirst.this.flag
																.equals("3")) {
													sendCode();
												} else if (ForgetPsdFirst.this.flag != null
														&& ForgetPsdFirst.this.flag
																.equals("4")) {
													sendCode();
												} else {
													// 校验帐号是否合法
													isUser(false);
												}
												// Skips the error dismiss and toast below once a
												// request has been started.
												return;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
									dismissLoadingDialog();
									showToast("请求出错");
								}
							});
				} else {
					// With a cached key the dialog is shown here. In mode "0", isUser(true) shows
					// it only after the empty-account check passes.
					if (null != flag && flag.equals("1")) {
						// 直接发送验证码
						showLoadingDialog();
						sendCode();
					} else if (null != flag && flag.equals("3")) {
						// 直接发送验证码
						showLoadingDialog();
						sendCode();
					} else if (null != flag && flag.equals("4")) {
						// 直接发送验证码
						showLoadingDialog();
						sendCode();
					} else {
						// 校验帐号是否合法
						isUser(true);
					}
				}
			}
		});
	}

	@UnionPublicKey(errorLayoutCode = "-1", hintType="toast")
	public void isUser(boolean isShowLoadingDialog) {
		// An empty account stops here; a dialog opened before the key fetch is dismissed.
		username = usernameEdit.getText().toString();
		if (username.equals("")) {
			dismissLoadingDialog();
			Toast.makeText(this, "手机号/邮箱不能为空，请输入！",
					Toast.LENGTH_SHORT).show();
			usernameEdit.requestFocus();
			return;
		}
		if (isShowLoadingDialog) {
			showLoadingDialog();
		}
		try {
			JSONObject jo = new JSONObject();
			jo.put("accId", username);

			// Hybrid encryption: a random 16-character key is encrypted with the RSA public key,
			// and the JSON body is AES-encrypted with that same key, then Base64-encoded.
			String keystr = SecurityUtil.randomString(16);
			// 获取rsa加密公钥key
			String publicKeyRSA = UnionLoginManager.getInstance(this).getStoredPublicKey();
			String rsaKey = RsaUtil.encrypt(publicKeyRSA, keystr);
			// 使用AES加密
			byte[] dataStr = AesUtil.encrypt(jo.toString(), keystr);
			String rsaData = Base64.encodeToString(dataStr, Base64.DEFAULT);

			// The body becomes "rsaKey#,#" + key + "#,#" + "rsaData#,#" + data + "#,#", for
			// example "rsaKey#,#K#,#rsaData#,#D#,#".
			String rsaKeyStr = rsaKey + "#,#";
			String rsaDataStr = rsaData + "#,#";

			new UnionHttpConnection(ForgetPsdFirst.this).execute(
					ServerUrls.getInstance().ecmFindAccountUrl(), "rsaKey#,#"
							+ rsaKeyStr + "rsaData#,#" + rsaDataStr,
					new AccountCheckCallback());
			// Returning here means the dismiss and toast below run only when building or starting
			// the request threw.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissLoadingDialog();
		// 转换失败
		showToastResource(R.string.operation_fail);
	}

	@UnionPublicKey(errorLayoutCode = "-1", hintType="toast")
	public void sendCode() {
		try {
			// The captcha is read fresh at send time, and "target" uses the username set earlier,
			// from the Next click or isUser.
			imageCode = imageCodeEdit.getText().toString();
			JSONObject jo = new JSONObject();
			jo.put("imageCode", imageCode);
			jo.put("target", username);

			String keystr = SecurityUtil.randomString(16);
			// 获取rsa加密公钥key
			String publicKeyRSA = UnionLoginManager.getInstance(this).getStoredPublicKey();
			String rsaKey = RsaUtil.encrypt(publicKeyRSA, keystr);
			// 使用AES加密
			byte[] dataStr = AesUtil.encrypt(jo.toString(), keystr);
			String rsaData = Base64.encodeToString(dataStr, Base64.DEFAULT);
			String rsaKeyStr = rsaKey + "#,#";
			String rsaDataStr = rsaData + "#,#";

			new UnionHttpConnection(ForgetPsdFirst.this).execute(
					ServerUrls.getInstance().ecmSecuritySendCodeUrl(),
					"rsaKey#,#" + rsaKeyStr + "rsaData#,#" + rsaDataStr,
					new ImageCodeCallback());
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissLoadingDialog();
		showToast("请求出错");
	}

	/**
	 * A result of "ok" shows the image left in NetworkClient.lastBitmap; any other result keeps
	 * the previous image. The dialog is dismissed either way.
	 */
	class CaptchaRefreshCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if ("ok".equals(result)) {
				codeImage.setBackgroundDrawable(new BitmapDrawable(
						NetworkClient.lastBitmap));
			}
		}
	}

	/**
	 * The reply's "sign" is verified against the raw result with the cached key. A reply carrying
	 * "error" or "exception" shows its message. Otherwise sendCode is chained, and the loading
	 * dialog stays open until ImageCodeCallback closes it.
	 */
	class AccountCheckCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			JSONTokener jsonParser = new JSONTokener(result);
			try {
				JSONObject jo = (JSONObject) jsonParser.nextValue();
				SharedPreferences sharepreferences = getSharedPreferences(
						"pkinfo", MODE_PRIVATE);
				String pubKey = sharepreferences.getString("publickey", "");
				String sign = jo.optString("sign");
				if (SignVerifier.verify(result, pubKey, sign)) {
					if (jo.has("error") || jo.has("exception")) {
						dismissLoadingDialog();
						showToast(jo.opt("message").toString());
					} else {
						sendCode();
					}
				} else {
					dismissLoadingDialog();
					showToastResource(R.string.check_sign_fail);
				}
			} catch (JSONException e) {
				// Parse or cast failures are printed to the log, the loading dialog is closed and
				// a toast is shown.
				e.printStackTrace();
				dismissLoadingDialog();
				showToast("请求出错");
			} catch (Exception e) {
				e.printStackTrace();
				dismissLoadingDialog();
				showToast("请求出错");
			}
		}
	}

	/**
	 * Dismisses the dialog first, then shows a toast for a non-JSON reply, a failed signature
	 * check or an "error" reply. Otherwise it opens step two. Parse exceptions here are only
	 * logged, with no toast.
	 */
	class ImageCodeCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if (result != null && result.startsWith("{")) {
				JSONTokener jsonParser;
				try {
					jsonParser = new JSONTokener(result);
					JSONObject jo = (JSONObject) jsonParser.nextValue();
					final String publickey = getSharedPreferences("pkinfo",
							MODE_PRIVATE).getString("publickey", "");
					String signStr = jo.optString("sign");
					if (!SignVerifier.verify(result, publickey, signStr)) {
						showToastResource(R.string.check_sign_fail);
						return;
					}
					if (jo.has("error")) {
						showToast(jo.opt("message").toString());
					} else {
						Intent tosteptwo = new Intent(ForgetPsdFirst.this,
								ForgetPsdSecond.class);

						// Modes "1", "3" and "4" pass their flag on. In mode "0" no flag is put,
						// so step two receives none.
						if (flag.equals("1")) {
							tosteptwo.putExtra("username", username);
							tosteptwo.putExtra("flag", "1");// 重置登录密码
						} else if (flag.equals("3")) {
							tosteptwo.putExtra("username", username);
							tosteptwo.putExtra("flag", "3");// 修改支付密码
						} else if (flag.equals("4")) {
							tosteptwo.putExtra("username", username);
							tosteptwo.putExtra("flag", "4");// 重置支付密码
						} else {
							tosteptwo.putExtra("username", username);
						}

						tosteptwo.putExtra("imgstr", imageCode);
						// The cached public key is forwarded so step two can build encrypted
						// requests without fetching it again.
						tosteptwo.putExtra("publicKey", publickey);
						startActivity(tosteptwo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(ForgetPsdFirst.this.getApplicationContext(),
						"请求出错", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		// Each resume, including the return from step two, requests a new captcha, so a previously
		// used image code is never shown again.
		new UnionHttpConnection(this).execute(
				ServerUrls.getInstance().ecmSecurityImageCodeUrl(), "",
				new CaptchaRefreshCallback());
		super.onResume();
	}
}
