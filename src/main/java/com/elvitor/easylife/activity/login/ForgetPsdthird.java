/*
 * Runs the final step of the reset flow, where the user types a new password on a SecureKeyboard
 * shown in place of the system input method and can toggle whether it is visible. updatePsd packs
 * the account, new password, reset type, verification code and target code into JSON. It encrypts
 * that with a random AES key whose RSA-encrypted form travels with it, then posts it. The reply's
 * signature is checked with the public key in the "pkinfo" preferences. On success a dialog sends
 * the user to the settings screen for flag "4" and to the login screen otherwise, both with
 * CLEAR_TOP. Error code Verify004 returns to ForgetPsdFirst, and flag, code, target code and
 * username all come from the previous step's intent.
 */
package com.elvitor.easylife.activity.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.myaccount.MainSettingActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.SecureKeyboard;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgetPsdthird extends BaseActivity {
	
	@ViewInject(R.id.tv_userpwd)
	private EditText passwordEdit;
	@ViewInject(R.id.check) private ImageView checkImage;
	@ViewInject(R.id.ok_btn)
	private Button okButton;
	@ViewInject(R.id.del_psd_imv)
	private ImageView clearPsdImage;
	@ViewInject(R.id.tv_pwd_tip)
	private TextView pwdTipTextView;
	@ViewInject(R.id.show_linear) private LinearLayout showPwdLayout;
	
	String smsCode;
	/**
	 * These hold this activity so the anonymous listeners can build a SecureKeyboard from them.
	 */
	Context context3;
	Activity activity2;
	/**
	 * A new keyboard is built on every focus gain and every touch; onKeyDown and the focus-loss
	 * branch act on whichever was built last.
	 */
	private SecureKeyboard keyboard;
	String username;
	String targetCode;
	String yanzhengma;
	String flag;
	private TextView key;
	private LinearLayout showTv;
	/**
	 * This tracks the show-password toggle, so each tap on showPwdLayout flips between masked and
	 * visible input.
	 */
	boolean pwdVisible = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_psd_third);
		ViewUtils.inject(this);
		showTv = (LinearLayout) findViewById(R.id.showTv);
		key = (TextView) findViewById(R.id.tv_keyboard_hide);
		ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		context3 = this;
		activity2 = this;
		smsCode = getIntent().getStringExtra("smgstr");
		flag = getIntent().getStringExtra("flag");
		targetCode = getIntent().getStringExtra("targetCode");
		// A missing flag becomes "0", which takes the login-password path throughout.
		if (flag == null) {
			flag = "0";
		}
		setupViews();
		// Setting username after setupViews is fine because it is read only later, when updatePsd
		// builds the request.
		if ((username = getIntent().getStringExtra("username")) == null) {
			username = "";
		}
		
	}
	
	private void setupViews() {
		if (flag.equals("4")) {
			setTitleText("忘记支付密码");
		} else {
			setTitleText("忘记登录密码");
		}
		showBackButton();
		// The system soft keyboard is disabled up front, so only the secure keyboard appears for
		// this field.
		disableSoftInput(passwordEdit);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// On focus gain the system input method is hidden first, then the secure
					// keyboard is shown.
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
					}
					keyboard = new SecureKeyboard(activity, context, passwordEdit);
					passwordEdit.setSelection(passwordEdit.getText().toString().length());
					// The input type is saved and restored around disableSoftInput, so masked or
					// visible mode survives the switch.
					int inputback = passwordEdit.getInputType();
					disableSoftInput(passwordEdit);
					// 调用密码键盘显示的方法
					keyboard.show();
					passwordEdit.setInputType(inputback);
					// Focusing the field also resets the rule hint's color to gray after a failed
					// submit.
					pwdTipTextView.setTextColor(getResources().getColor(R.color.TextColorGray));
				} else {
					keyboard.hide();
				}
			}
		});
		passwordEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				keyboard = new SecureKeyboard(activity2, context3, passwordEdit);
				passwordEdit.setSelection(passwordEdit.getText().toString().length());
				int inputback = passwordEdit.getInputType();
				keyboard.show();
				disableSoftInput(passwordEdit);
				passwordEdit.setInputType(inputback);
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement keep working.
				return false;
			}
		});
		
		showPwdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdVisible) {
					checkImage.setImageResource(R.drawable.unchecked_fang);
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pwdVisible = false;
				} else {
					checkImage.setImageResource(R.drawable.checked_fang);
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					pwdVisible = true;
				}
				// Changing the input type moves the cursor, so it is put back at the end of the
				// text.
				passwordEdit.setSelection(passwordEdit.getText().toString().length());
			}
		});
		
		key.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTv.setVisibility(View.GONE);
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isFastClick()) {
					return;
				}
				String psdstr = passwordEdit.getText().toString();
				// 判断密码规则，必须符合要求才允许下一步操作
				if (!StringUtils.isValidPassword(psdstr)) {
					showToastResource(R.string.pwd_rule);
					Animation shakeAnimation = AnimationUtils.loadAnimation(
							ForgetPsdthird.this, R.anim.shake);
					pwdTipTextView.startAnimation(shakeAnimation);
					passwordEdit.requestFocus();
				} else {
					updatePsd(psdstr);
				}
			}
		});
		
		clearPsdImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEdit.setText("");
			}
		});
	}
	
	@UnionPublicKey(errorLayoutCode="-1", hintType="toast")
	void updatePsd(String psdstr) {
		StringBuilder str = new StringBuilder();
		JSONObject root = new JSONObject();
		try {
			// The account id sent is the username passed from the previous step.
			root.put("accId", username);
			// Flag "4" resets the payment password, type "seal", and every other flag resets the
			// login password, type "pwd".
			if (flag.equals("4")) {
				root.put("accPwd",  psdstr);
				root.put("type", "seal");
			} else {
				root.put("accPwd",  psdstr);
				root.put("type", "pwd");
			}
			root.put("code", smsCode);
			root.put("targetCode", targetCode);
			root.put("version", "ecm670710");
			
			// This is the same envelope as the code check: AES encrypts the JSON and RSA, using
			// the stored public key, encrypts the AES key.
			String aesKey = SecurityUtil.randomString(16);
			String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aesKey);
			String encryAesData = Base64.encodeToString(AesUtil.encrypt(root.toString(), aesKey), Base64.DEFAULT);
			
			str.append("rsaKey#,#");
			str.append(encryAesKey + "#,#");
			str.append("rsaData#,#");
			str.append(encryAesData + "#,#");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 密码重置
		UnionHttpConnection httpConnection = new UnionHttpConnection(this);
		// The request goes out, and the loading dialog is then shown until UpdatePsdCallback
		// dismisses it.
		httpConnection.execute(
				ServerUrls.getInstance().ecmResetPasswordByCodeUrl(),
				str.toString(), new UpdatePsdCallback());
		showLoadingDialog();
	}
	
	class UpdatePsdCallback implements UnionHttpConnection.CallbackListener {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A null or non-object reply is rejected before the JSONObject cast.
			if (result == null || !result.startsWith("{")) {
				showToast("请求出错");
				return;
			}
			try {
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject jo = (JSONObject) jsonParser.nextValue();
				SharedPreferences preferences = getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
				String publickey = preferences.getString("publickey", "");
				// The whole raw reply is verified against its "sign" field before the error or
				// success fields are read.
				if (!SignVerifier.verify(result, publickey, jo.optString("sign"))) {
					dismissLoadingDialog();
					showToastResource(R.string.check_sign_fail);
					return;
				}
				if (jo.has("error")) {
					dismissLoadingDialog();
					showToast(jo.opt("message").toString());
					// Verify004 sends the user back to the first step with the same flag, and
					// CLEAR_TOP drops the screens above it.
					if (jo.optString("code").toString().equals("Verify004")) {
						Intent intent = new Intent(ForgetPsdthird.this,
								ForgetPsdFirst.class);
						intent.putExtra("flag", flag);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} else {
					showSimpleDialog("提示", "修改成功", "确定", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							dialog.cancel();
							// After the success dialog, flag "4" goes to settings and every other
							// flag goes to the login screen.
							if (flag.equals("4")) {
								Intent intent = new Intent(ForgetPsdthird.this,
										MainSettingActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ForgetPsdthird.this,
										UnionLogin.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 在Activity 执行键盘退出 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first hides a visible secure keyboard and otherwise finishes the activity; other
		// keys are ignored, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 键盘是否处于显示状态
			if (keyboard != null && keyboard.isShowing()) {
				// 退出键盘
				keyboard.hide();
				// 结束本次操作，结束Activity不执行
			} else {
				finish();
			}
		}
		return false;
	}
}
