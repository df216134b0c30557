/*
 * Lets a user change the login password, or the payment password when the "flag" extra is "3", by
 * typing the old, new and confirmation passwords on a custom SecureKeyboard instead of the system
 * soft keyboard. Focus and touch listeners on each field hide the system IME and show a new
 * SecureKeyboard bound to that field, while eye icons switch each field between masked and visible
 * text. The next button checks the input, then updatePsd encrypts a JSON payload with a random AES
 * key wrapped by RSA and posts it. PwdChangeCallback checks the response signature and then either
 * shows the server error or confirms success and returns to settings.
 */
package com.elvitor.easylife.activity.myaccount;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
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
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.ForgetPsdFirst;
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

public class ChangeLoginPwdActivity extends BaseActivity {

	EditText oldPwdEdit;//原密码
	EditText newPwdEdit;//新密码
	EditText confirmPwdEdit;//确认密码
	Button nextBtn;

	/**
	 * Show-password state per field, flipped by the matching eye icon; false means the field is
	 * masked.
	 */
	boolean oldPwdVisible = false;
	boolean newPwdVisible = false;
	boolean confirmPwdVisible = false;

	ImageView showOldImv, showNewImv, showConfirmImv;
	Context mContext;
	Activity mActivity;
	/**
	 * Shared by all three fields and replaced with a new instance on every focus gain or touch, so
	 * hideKeyboard on focus loss acts on whichever keyboard was created last.
	 */
	SecureKeyboard keyboard;//定义控件
	/**
	 * smsCode comes from the "smgstr" extra and is not sent by updatePsd; targetCode is sent
	 * as-is, even when the extra is absent.
	 */
	String smsCode;
	String targetCode;
	String username;
	String flag;
	TextView pwdTipView;
	private TextView hideKeyboardView;
	private LinearLayout keyboardTipLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login_pwd);
		newPwdEdit = (EditText)findViewById(R.id.et_new_loginpwd);
		confirmPwdEdit = (EditText)findViewById(R.id.et_new_loginpwd_sure);
		oldPwdEdit = (EditText)findViewById(R.id.et_old_loginpwd);
		nextBtn = (Button)findViewById(R.id.next_btn);
		pwdTipView = (TextView)findViewById(R.id.tv_pwd_tip);
		showConfirmImv = (ImageView)findViewById(R.id.show_affirm_imv);
		showNewImv = (ImageView)findViewById(R.id.show_new_imv);
		showOldImv = (ImageView)findViewById(R.id.show_old_imv);
		keyboardTipLayout = (LinearLayout)findViewById(R.id.showTv);
		hideKeyboardView = (TextView)findViewById(R.id.tv_keyboard_hide);
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mContext = this;
		mActivity = this;
		showBackButton();

		username = this.getIntent().getStringExtra("username");
		smsCode = getIntent().getStringExtra("smgstr");
		targetCode = getIntent().getStringExtra("targetCode");
		flag = getIntent().getStringExtra("flag");

		// Normalising a missing extra to "" lets the later flag.equals("3") checks in onCreate and
		// updatePsd run without a null check.
		if(flag==null){
			flag ="";
		}

		if(flag.equals("3"))//修改支付密码
		{
			setTitleText("修改支付密码");
		}else//修改登录密码
		{
			setTitleText("修改登录密码");
		}

		//确认密码
		confirmPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		// Each field pairs a focus listener with a touch listener: focus covers moving in from
		// another field, while touch covers tapping a field that already has focus, where no focus
		// change fires.
		confirmPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){

					InputMethodManager imm = (InputMethodManager) ChangeLoginPwdActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					if(imm!=null){
						imm.hideSoftInputFromWindow(confirmPwdEdit.getWindowToken(), 0);
					}
					// The keyboard is bound to this field so its key presses go into
					// confirmPwdEdit; the cursor is then put at the end so typed characters
					// append.
					keyboard = new SecureKeyboard(activity,context, confirmPwdEdit);

					int index = confirmPwdEdit.getText().toString().length();
					confirmPwdEdit.setSelection(index);

					int inputback = confirmPwdEdit.getInputType();

					//设置EditText不能输入
					disableSoftInput(confirmPwdEdit);
					keyboard.showKeyboard();
					// Resets the rule tip to gray; the next button may have shaken it as a
					// warning.
					pwdTipView.setTextColor(getResources().getColor(R.color.TextColorGray));
				}else{
					keyboard.hideKeyboard();
				}

			}
		});

		// Returning false lets the EditText still handle the touch itself, so it gains focus and
		// the focus listener above can also run.
		confirmPwdEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) ChangeLoginPwdActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				if(imm!=null){
					imm.hideSoftInputFromWindow(confirmPwdEdit.getWindowToken(), 0);
				}
				keyboard = new SecureKeyboard(activity,context, confirmPwdEdit);

				// 设置光标在最后
				int indext = confirmPwdEdit.getText().toString().length();
				confirmPwdEdit.setSelection(indext);

				int inputback = confirmPwdEdit.getInputType();

				//设置EditText不能输入
				disableSoftInput(confirmPwdEdit);
				keyboard.showKeyboard();
				// Puts back the input type read before disableSoftInput, so the masked or visible
				// state chosen with the eye icon is kept.
				confirmPwdEdit.setInputType(inputback);
				return false;
			}
		});

		//新密码
		newPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		newPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){

					InputMethodManager imm = (InputMethodManager) ChangeLoginPwdActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					if(imm!=null){
						imm.hideSoftInputFromWindow(newPwdEdit.getWindowToken(), 0);
					}
					keyboard = new SecureKeyboard(activity,context, newPwdEdit);

					int index = newPwdEdit.getText().toString().length();
					newPwdEdit.setSelection(index);
					int inputback = newPwdEdit.getInputType();

					//设置EditText不能输入
					disableSoftInput(newPwdEdit);

					keyboard.showKeyboard();
					pwdTipView.setTextColor(getResources().getColor(R.color.TextColorGray));
				}else{
					keyboard.hideKeyboard();
				}

			}
		});

		// Same touch handling as the confirmation field, bound to the new-password field.
		newPwdEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) ChangeLoginPwdActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				if(imm!=null){
					imm.hideSoftInputFromWindow(newPwdEdit.getWindowToken(), 0);
				}
				keyboard = new SecureKeyboard(activity,context, newPwdEdit);
				// 设置光标在最后
				int indext = newPwdEdit.getText().toString().length();
				newPwdEdit.setSelection(indext);
				int inputback = newPwdEdit.getInputType();

				disableSoftInput(newPwdEdit);
				keyboard.showKeyboard();
				newPwdEdit.setInputType(inputback);
				return false;
			}
		});

		//旧密码
		oldPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		oldPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){

					InputMethodManager imm = (InputMethodManager) ChangeLoginPwdActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					if(imm!=null){
						imm.hideSoftInputFromWindow(oldPwdEdit.getWindowToken(), 0);
					}
					keyboard = new SecureKeyboard(activity,context, oldPwdEdit);

					int index = oldPwdEdit.getText().toString().length();
					oldPwdEdit.setSelection(index);
					int inputback = oldPwdEdit.getInputType();

					disableSoftInput(oldPwdEdit);
					keyboard.showKeyboard();
					// Unlike the focus handlers of the other two fields, this one also restores
					// the saved input type.
					oldPwdEdit.setInputType(inputback);
					pwdTipView.setTextColor(getResources().getColor(R.color.TextColorGray));
				}else{
					keyboard.hideKeyboard();
				}

			}
		});

		oldPwdEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) ChangeLoginPwdActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				if(imm!=null){
					imm.hideSoftInputFromWindow(oldPwdEdit.getWindowToken(), 0);
				}
				keyboard = new SecureKeyboard(activity,context, oldPwdEdit);
				// 设置光标在最后
				int indext = oldPwdEdit.getText().toString().length();
				oldPwdEdit.setSelection(indext);
				int inputback = oldPwdEdit.getInputType();

				disableSoftInput(oldPwdEdit);
				keyboard.showKeyboard();
				oldPwdEdit.setInputType(inputback);
				return false;
			}
		});

		//旧密码显示密码控制
		showOldImv.setOnClickListener(new View.OnClickListener() {
			// Example: the first tap sees oldPwdVisible false, so it switches to the
			// visible-password type and the selected icon, then sets the flag to true; the second
			// tap masks the field again.
			public void onClick(View v) {
				if(oldPwdVisible){//要隐藏密码
					showOldImv.setBackgroundResource(R.drawable.icon_eye);
					oldPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}else{//要显示密码
					showOldImv.setBackgroundResource(R.drawable.icon_eye_selected);
					oldPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}

				//设置光标在最后
				int index = oldPwdEdit.getText().toString().length();
				oldPwdEdit.setSelection(index);

				oldPwdVisible = !oldPwdVisible;
			}
		});

		//新密码显示密码控制
		showNewImv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(newPwdVisible){//要隐藏密码
					showNewImv.setBackgroundResource(R.drawable.icon_eye);
					newPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}else{//要显示密码
					showNewImv.setBackgroundResource(R.drawable.icon_eye_selected);
					newPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}

				int index = newPwdEdit.getText().toString().length();
				newPwdEdit.setSelection(index);
				newPwdVisible = !newPwdVisible;
			}
		});

		//确认密码显示密码控制
		showConfirmImv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(confirmPwdVisible){//要隐藏密码
					showConfirmImv.setBackgroundResource(R.drawable.icon_eye);
					confirmPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}else{//要显示密码
					showConfirmImv.setBackgroundResource(R.drawable.icon_eye_selected);
					confirmPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}
				int index = confirmPwdEdit.getText().toString().length();
				confirmPwdEdit.setSelection(index);


				confirmPwdVisible = !confirmPwdVisible;
			}
		});

		//下一步 点击监听
		nextBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				// Drops taps that AppUtil.isFastClick reports as too close together, so one press
				// cannot start two requests.
				if (AppUtil.isFastClick()) {
					return;
				}
				//旧密码合法性判断
				if(oldPwdEdit.getText().toString().trim().equals("")){
					Toast.makeText(ChangeLoginPwdActivity.this, "原密码不能为空，请输入！", Toast.LENGTH_SHORT).show();
					oldPwdEdit.requestFocus();
					return;
				}
				//新密码合法性判断
				if(!StringUtils.isValidPassword(newPwdEdit.getText().toString())||!StringUtils.isValidPassword(confirmPwdEdit.getText().toString())){
					showToastResource(R.string.pwd_rule);
					Animation shakeAnimation = AnimationUtils.loadAnimation(ChangeLoginPwdActivity.this, R.anim.shake);
					pwdTipView.startAnimation(shakeAnimation);
					newPwdEdit.requestFocus();
					return;
				}else{
					//新密码合法性判断
					if(!newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())){
						Toast.makeText(ChangeLoginPwdActivity.this, "两次密码不一致！", Toast.LENGTH_SHORT).show();
						confirmPwdEdit.requestFocus();
						return;
					}
					updatePsd();
				}
			}
		});

		hideKeyboardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏键盘提示
				keyboardTipLayout.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * The annotation passes errorLayoutCode "-1" and hintType "toast" to the UnionPublicKey
	 * handling around this call.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	public void updatePsd() {
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(ChangeLoginPwdActivity.this);
		StringBuilder contentSB = new StringBuilder();

		JSONObject json = new JSONObject();
		try{
			// The server type is "seal" for flag "3" and "pwd" for every other flag value,
			// matching the title chosen in onCreate.
			if(flag.equals("3"))//支付密码
			{
				json.put("type","seal");
			}else//登录密码
			{
				json.put("type", "pwd");
			}
			json.put("accPwd", oldPwdEdit.getText().toString().trim());//原密码
			json.put("resetPwd", newPwdEdit.getText().toString().trim());//重置密码
			json.put("targetCode", targetCode);
            json.put("version", "ecm670710");
            //用随机AES密钥加密数据，再用RSA公钥加密该密钥
            String aesKey = SecurityUtil.randomString(16);
            String encryAesKey = RsaUtil.encrypt(UnionLoginManager.getInstance(ChangeLoginPwdActivity.this).getStoredPublicKey(), aesKey);
            String encryAesData = Base64.encodeToString(AesUtil.encrypt(json.toString(), aesKey), Base64.DEFAULT);
            contentSB.append("rsaKey#,#");
            contentSB.append(encryAesKey + "#,#");
            contentSB.append("rsaData#,#");
            contentSB.append(encryAesData + "#,#");
        }catch(JSONException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The request is started first and the loading dialog shown after; PwdChangeCallback
		// dismisses it on every response.
		unionHttpConnection.execute(ServerUrls.getInstance().ecmResetPasswordUrl(), contentSB.toString(), new PwdChangeCallback());
		showLoadingDialog();
	}

    /**
     * Handles the reset-password response, which is only acted on when it parses as a JSON object
     * with a valid signature.
     */
    class PwdChangeCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String resultData) {
			dismissLoadingDialog();
			// Null replies and replies not starting with "{" are treated as a failed request and
			// get the "请求出错" toast.
			if(resultData != null && resultData.startsWith("{")){
				JSONTokener jsonParser;
				try {
					jsonParser = new JSONTokener(resultData);
					JSONObject jo = (JSONObject) jsonParser.nextValue();
					// The signature in the "sign" field is checked against the whole raw reply,
					// using the public key saved in the "pkinfo" preferences; on mismatch nothing
					// else in the reply is used.
					String publickey = ChangeLoginPwdActivity.this.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("publickey", "");
					if (!SignVerifier.verify(resultData, publickey, jo.optString("sign"))) {
						dismissLoadingDialog();
						showToastResource(R.string.check_sign_fail);
						return;
					}
					// Any reply with an "error" key counts as a failure, whatever its value, and
					// its "message" is shown.
					if(jo.has("error")){
						showToast(jo.opt("message").toString());
						dismissLoadingDialog();
						// Error code "Verify004" sends the user to ForgetPsdFirst with the same
						// flag, so that flow knows which password type to reset.
						if(jo.optString("code").toString().equals("Verify004"))
						{
							Intent i = new Intent(ChangeLoginPwdActivity.this,ForgetPsdFirst.class);
							i.putExtra("flag",flag);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}

					}else{
						// Navigation happens only when the user confirms the success dialog;
						// CLEAR_TOP removes the activities above an existing MainSettingActivity.
						showSimpleDialog("提示", "修改成功", "确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Intent i = new Intent(ChangeLoginPwdActivity.this, MainSettingActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						});

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				showToast("请求出错");
			}
		}

	}
}
