/*
 * Runs the second step of a code-verification flow. It shows where the code was sent, either an
 * email address or a masked phone number, lets the user ask for a resend, and submits the code
 * they type. The submitted code is put in JSON and encrypted with a fresh 16-character AES key,
 * and that key is RSA-encrypted with the stored public key. Each server reply has its signature
 * checked with the public key kept in the "pkinfo" preferences before any field is trusted. On
 * success, the incoming flag picks the next screen, and the code, flag, target code and public key
 * are forwarded to it.
 */
package com.elvitor.easylife.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.myaccount.ChangeLoginPwdActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgetPsdSecond extends BaseActivity {
	
	@ViewInject(R.id.tv_phonenumber)
	private TextView phoneTextView;
	@ViewInject(R.id.sendsmg_btn)
	private Button sendSmsButton;
	@ViewInject(R.id.btn_nextstep)
	private Button nextStepButton;
	
	/**
	 * These values come from the launching intent, except smsCode, which the next-step click
	 * handler fills in just before validateCode runs; ValidateCodeCallback later forwards that
	 * same value.
	 */
	String username, captchaImage, smsCode, publicKey;
	@ViewInject(R.id.smgcode_edit)
	private EditText smsCodeEdit;
	@ViewInject(R.id.tv_phonenumber)
	private TextView tipTextView;
	/**
	 * Flags "1" and "3" lead to ChangeLoginPwdActivity, while "4" and any other value lead to
	 * ForgetPsdthird; the flag also picks the screen title.
	 */
	String flag = "0";
	@ViewInject(R.id.rl_tip_phone) LinearLayout phoneTipLayout;
	@ViewInject(R.id.rl_tip_email) LinearLayout emailTipLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unregister_steptwo);
		ViewUtils.inject(this);
		username = getIntent().getStringExtra("username");
		captchaImage = getIntent().getStringExtra("imgstr");
		publicKey = getIntent().getStringExtra("publicKey");
		// A missing extra falls back to "0", so the later flag.equals calls never run on null.
		if ((flag = getIntent().getStringExtra("flag")) == null) {
			flag = "0";
		}
		// Defaulting to an empty string keeps contains() from throwing; an empty name then takes
		// the phone branch below.
		if (username == null) {
			username = "";
		}
		if (username.contains("@")) {
			emailTipLayout.setVisibility(View.VISIBLE);
			phoneTipLayout.setVisibility(View.GONE);
			tipTextView.setText("请登录到" + username + "邮箱来获取验证码");
		} else {
			phoneTipLayout.setVisibility(View.VISIBLE);
			emailTipLayout.setVisibility(View.GONE);
			// The name must have at least 11 characters or substring throws; for "13812345678" the
			// prompt shows 138****5678.
			tipTextView.setText("请输入手机号" + username.substring(0, 3)
					+ "****" + username.substring(7, 11) + "的短信验证码");
		}
		initViews();
	}

	private void initViews() {
		if (flag.equals("1")) {
			setTitleText("修改登录密码");
		} else if (flag.equals("3")) {
			setTitleText("修改支付密码");
		} else if (flag.equals("4")) {
			setTitleText("重置支付密码");
		} else {
			setTitleText("重置登录密码");
		}
		showBackButton();
		sendSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isFastClick drops rapid repeat taps so a burst of clicks does not fire several
				// resend requests.
				if (AppUtil.isFastClick()) {
					return;
				}
				sendSmsCode();
			}
		});
		
		nextStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isFastClick()) {
					return;
				}
				// The text is read at click time, so the empty check and the forwarded extras see
				// the same value.
				smsCode = smsCodeEdit.getText().toString();
				validateCode();
			}
		});
	}
	
	@UnionPublicKey(errorLayoutCode="-1", hintType="toast")
	private void validateCode() {
		// An empty code is rejected locally, and focus returns to the field with no request sent.
		if (smsCode.equals("")) {
			Toast.makeText(this, "短信验证码不能为空，请输入！", Toast.LENGTH_SHORT).show();
			smsCodeEdit.requestFocus();
			return;
		}
		
		// The loading dialog stays up until ValidateCodeCallback dismisses it, or until the
		// fallback below runs when building the request throws.
		showLoadingDialog();
		try {
			// 加密数据
			JSONObject root = new JSONObject();
			root.put("code", smsCode);
			
			// A new random AES key is made for each request; only its RSA-encrypted form is sent
			// alongside the AES-encrypted payload.
			String aesKey = SecurityUtil.randomString(16);
			String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aesKey);
			String encryAesData = Base64.encodeToString(AesUtil.encrypt(root.toString(), aesKey), Base64.DEFAULT);
			
			// The body alternates names and values, each followed by "#,#", giving
			// rsaKey#,#<encrypted key>#,#rsaData#,#<encrypted data>#,#.
			StringBuilder str = new StringBuilder();
			str.append("rsaKey#,#");
			str.append(encryAesKey + "#,#");
			str.append("rsaData#,#");
			str.append(encryAesData + "#,#");
			UnionHttpConnection httpConnection = new UnionHttpConnection(this);
			httpConnection.execute(ServerUrls.getInstance().ecmSecurityValidateCodeUrl(), str.toString(),
					new ValidateCodeCallback());
			// Returning here skips the error toast; the callback takes over once the request is
			// handed off.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This point is reached only when encryption or JSON building threw.
		dismissLoadingDialog();
		showToast("请求出错");
	}

	class ValidateCodeCallback implements UnionHttpConnection.CallbackListener {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A null reply or one not starting with "{" is rejected before parsing, so the cast
			// below gets a JSON object.
			if (result == null || !result.startsWith("{")) {
				showToast("请求出错");
				return;
			}
			try {
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject jo = (JSONObject) jsonParser.nextValue();
				SharedPreferences preferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
				String publickey = preferences.getString("publickey", "");
				// The signature is checked over the whole raw reply string against its "sign"
				// field; if no key is stored, an empty string is passed to the verifier.
				if (!SignVerifier.verify(result, publickey, jo.optString("sign"))) {
					dismissLoadingDialog();
					showToastResource(R.string.check_sign_fail);
					return;
				}
				if (jo.has("error")) {
					dismissLoadingDialog();
					showToast(jo.optString("message").toString());
					// Only error code Verify004 closes this screen; other errors leave the user
					// here to try again.
					if (jo.optString("code").toString().equals("Verify004")) {
						finish();
					}
				} else {
					// 目标码
					String targetCode = jo.optString("targetCode").toString();
					// The four branches differ only in the target activity and in whether username
					// is added, which happens only for ForgetPsdthird.
					if (flag.equals("1")) {
						Intent intent = new Intent(ForgetPsdSecond.this,
								ChangeLoginPwdActivity.class);
						intent.putExtra("smgstr", smsCode);
						intent.putExtra("flag", flag);
						intent.putExtra("targetCode", targetCode);
						intent.putExtra("publickey", publicKey);
						startActivity(intent);
					} else if (flag.equals("3")) {
						Intent intent = new Intent(ForgetPsdSecond.this,
								ChangeLoginPwdActivity.class);
						intent.putExtra("smgstr", smsCode);
						intent.putExtra("flag", flag);
						intent.putExtra("targetCode", targetCode);
						intent.putExtra("publickey", publicKey);
						startActivity(intent);
					} else if (flag.equals("4")) {
						Intent intent = new Intent(ForgetPsdSecond.this,
								ForgetPsdthird.class);
						intent.putExtra("smgstr", smsCode);
						intent.putExtra("flag", flag);
						intent.putExtra("publickey", publicKey);
						intent.putExtra("username", username);
						intent.putExtra("targetCode", targetCode);
						startActivity(intent);
					} else {
						Intent intent = new Intent(ForgetPsdSecond.this,
								ForgetPsdthird.class);
						intent.putExtra("smgstr", smsCode);
						intent.putExtra("publickey", publicKey);
						intent.putExtra("username", username);
						intent.putExtra("targetCode", targetCode);
						intent.putExtra("flag", flag);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 再次发送短信
	public void sendSmsCode() {
		showLoadingDialog();
		UnionHttpConnection httpConnection = new UnionHttpConnection(this);
		// The resend call sends an empty parameter string.
		String param = "";
		httpConnection.execute(ServerUrls.getInstance().ecmSecurityResendUrl(),
				param, new SendCodeCallback());
	}

	class SendCodeCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			// Unlike ValidateCodeCallback there is no precheck here, so a null or non-object reply
			// is handled by the catch blocks below.
			dismissLoadingDialog();
			try {
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject jo = (JSONObject) jsonParser.nextValue();
				SharedPreferences preferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
				String publickey = preferences.getString("publickey", "");
				// 验证签名
				if (!SignVerifier.verify(result, publickey, jo.optString("sign"))) {
					// A failed signature and a server error both close this screen once their
					// dialog is dismissed; only the success dialog keeps the user here.
					showSimpleDialog("", getString(R.string.check_sign_fail), "确定", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface arg0, final int arg1) {
							arg0.dismiss();
							finish();
						}
					});
					return;
				}
				
				if (jo.has("error")) {
					showSimpleDialog("", jo.opt("message").toString(), "确定", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface arg0, final int arg1) {
							arg0.dismiss();
							finish();
						}
					});
				} else {
					showSimpleDialog("", "验证码已发送", "确定", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface arg0, final int arg1) {
							arg0.dismiss();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				showToast("e" + e);
			}
		}
	}
}
