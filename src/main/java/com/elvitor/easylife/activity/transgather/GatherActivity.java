/*
 * Builds a money-collection request from the target account, amount and remark the user enters. It
 * sends the request to the server and reacts to the signed reply. onCreate binds the views and
 * calls initView, whose button handler validates the input into the dealBuyer, fee and remark
 * fields and then calls getTradeCode. getTradeCode encrypts those fields with a fresh AES key,
 * wraps that key with the stored RSA public key, and posts the result. TransferCallback hides the
 * loading dialog and checks the reply's signature. It then shows a certification prompt, an error
 * message, or a success dialog that closes the screen according to fromModule.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收款账户
 */
public class GatherActivity extends BaseActivity{
	EditText accountEt;
	EditText amountEt;
	EditText instructionEt;
	EditText dealIdEt;
	EditText dealPwdEt;
	EditText accountNameEt;
	TextView myAccountTv, balanceTv;
	String dealId;
	TextView dealBtn;
	String dealBuyer, fee, remark;
	ImageView avatarIv;		// 头像
	/**
	 * Stays "" unless the intent carries a "fromModule" extra. After a successful request, an
	 * empty or null value just finishes the screen, "shake" returns to MainActivity with
	 * CLEAR_TOP, and any other value leaves the screen open.
	 */
	private String fromModule = "";	// 来自那一个模块

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gather);
		balanceTv = (TextView) findViewById(R.id.balance);
		amountEt = (EditText) findViewById(R.id.amount);
		SignVerifier.setDecimalLimit(amountEt, 2);
		String avater = AppConstant.userAvatar;
		if (avater != null && !avater.equals("")) {
			double doubleavater = Double.parseDouble(AppConstant.userAvatar);
		}
		accountEt = (EditText) findViewById(R.id.account);
		instructionEt = (EditText) findViewById(R.id.instruction);
		dealIdEt = (EditText) findViewById(R.id.dealid);
		dealPwdEt = (EditText) findViewById(R.id.dealpwd);
		avatarIv = (ImageView)findViewById(R.id.iv_avator);
		// The avatar is loaded only when a cached login model exists; otherwise the image view
		// keeps whatever the layout gives it.
		loginModel = (LoginModel)CacheManager.getInstance(this).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
        if (loginModel != null) {
        	AvatarLoader.load(this, bitmapUtils, 
        			avatarIv, loginModel.accHead);
        }
		myAccountTv = (TextView) findViewById(R.id.myaccountTv);
		myAccountTv.setText(AppConstant.cardNo);
		accountNameEt = (EditText) findViewById(R.id.accountname);
		dealBtn = (TextView) findViewById(R.id.dealbtn);
		initView();
	}

	public void initView() {
		setTitleText("收款");
		showBackButton();
		// A "taskId" extra, when present, pre-fills the target account field so the user does not
		// have to type it.
		String taskId = getIntent().getStringExtra("taskId");
		if (taskId != null) {
			accountEt.setText(taskId);
		}
		if (getIntent().hasExtra("fromModule")) {
			fromModule = getIntent().getStringExtra("fromModule");
		}
		dealBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// double-click is invalid
				if (AppUtil.isFastClick()) {
					return;
				}
				dealBuyer = accountEt.getText().toString();
				// Only an exactly empty string is rejected here, so an account made of spaces
				// passes on to the server.
				if(dealBuyer.equals("")){
					Toast.makeText(GatherActivity.this, "目标账户不能为空，请输入！", Toast.LENGTH_SHORT).show();
					accountEt.requestFocus();
					return;
				}
				fee = amountEt.getText().toString();
				// Rejects empty, blank or lone "." amounts. Any other text is sent as typed, e.g.
				// "12.5" goes out as the fee "12.5" without being parsed.
				if (fee == null || "".equals(fee.trim()) || ".".equals(fee.trim())){
					Toast.makeText(GatherActivity.this, "金额不能为空，请输入！", Toast.LENGTH_SHORT).show();
					amountEt.requestFocus();
					return;
				}
				// The remark is optional and may be sent as an empty string.
				remark = instructionEt.getText().toString();
				getTradeCode();
			}
		});
	}

	/**
	 * Shows the loading dialog before encrypting. On success it returns with the dialog still up
	 * for TransferCallback to dismiss. Any exception while building or sending falls through to
	 * dismiss it and show a generic failure dialog.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	public void getTradeCode() {
		showLoadingDialog();

		try {
			JSONObject params = new JSONObject();
			params.put("dealBuyer", dealBuyer);
			params.put("fee", fee);
			params.put("remark", remark);
			// 参数用随机AES密钥加密，AES密钥再用RSA公钥加密
			String aseKey = SecurityUtil.randomString(16);
			String encryAseKey = RsaUtil.encrypt(UnionLoginManager.getInstance(this).getStoredPublicKey(), aseKey);
			byte[] rawLinkInfoAseData = AesUtil.encrypt(params.toString(),aseKey);
			String encryAseData = Base64.encodeToString(rawLinkInfoAseData, Base64.DEFAULT);
	        // The server expects this exact "#,#"-separated layout: the label rsaKey, the
	        // RSA-wrapped key, the label rsaData, then the Base64 AES ciphertext, each followed by
	        // the separator.
	        String personalRq = "rsaKey#,#" + encryAseKey + "#,#" + "rsaData#,#"+ encryAseData + "#,#";
	        new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmCreateCollectionUrl(),
	        		personalRq, new TransferCallback());
	        
	        return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissLoadingDialog();
		showSimpleDialog("提示", getResources().getString(R.string.operation_fail) + "！", "确定",
				new CancelClickListener(this));	
	}	
	
	/**
	 * Runs when the collection request completes; the loading dialog is always dismissed first.
	 */
	class TransferCallback implements UnionHttpConnection.CallbackListener {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A null or non-JSON reply ends here silently: the loading dialog closes but no
			// message is shown.
			if (result == null || !result.startsWith("{")){
				return;
			}
			try {
					final JSONObject jsonRe = new JSONObject(result);
					SharedPreferences preferences = getSharedPreferences("pkinfo",0);
					String publickey = preferences.getString("publickey", "");
					// The reply is checked against its "sign" field using the key saved as
					// "publickey" in the "pkinfo" preferences, or "" if none is stored. A failed
					// check shows a dialog and stops processing.
					if (!SignVerifier.verify(result, publickey, jsonRe.optString("sign"))) {
						showSimpleDialog("提示", getString(R.string.check_sign_fail) + "！", "确定", 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
					}});
						return;	
				}
					
					/* 后台返回错误值为true时，处理错误信息
					 * 错误时，如果是由于未实名认证的问题，则提示并跳转到实名认证页面
					 * 其它情况只提示错误信息
					 * */
					
					if (jsonRe.has("error") && "true".equals(jsonRe.getString("error"))){ 
						// Error code "1000" offers to open CertificationActivity; every other code
						// just shows the server's "message" text.
						String eCode = jsonRe.optString("code");
						if (eCode.equals("1000")){ // 由于未实名认证的问题
							showConfirmDialog(getResources().getString(R.string.dialog_title_prompt), 
									getResources().getString(R.string.certification_msg), "确定", 
									"取消", new DialogInterface.OnClickListener() {
								@SuppressWarnings("rawtypes")
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Class targetClass = CertificationActivity.class;
									startActivity(new Intent(context, targetClass));
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}else{	// 只提示错误信息
	    					showSimpleDialog("提示", jsonRe.getString("message") + "！", "确定", 
	    							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
					}});
						}
						return;
					}
					
					dealId = jsonRe.optString("dealId");
					// getString throws when "success" is missing. The catch below then only logs
					// it, so no dialog appears and the screen stays open.
					showSimpleDialog("提示", jsonRe.getString("success") + "！", "确定", 
							new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if(fromModule==null||fromModule.equals("")){
						finish();
					}else{
						if(fromModule.equals("shake")){
							Intent intent1 = new Intent(GatherActivity.this,MainActivity.class);
							intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent1);
							finish();
						}
					}
			}});
			}catch(JSONException e) {
				 e.printStackTrace();
			}catch (Exception e) {
				 e.printStackTrace();
			}
		}
	}
}
