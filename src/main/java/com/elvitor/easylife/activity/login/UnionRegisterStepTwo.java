/*
 * Drives the second step of a registration: the user enters the SMS code and the screen chains
 * server calls that check it, register or bind the account, log in and then leave the registration
 * screens. Every request goes through UnionHttpConnection or a manager singleton, and each reply
 * comes back to a ResultCallback whose integer id picks the branch of its switch. Many branches
 * start the next request with a new id, so one success runs through several ids in turn. The
 * fields userName, password, isBinded, smsCode and token carry state across these callbacks. The
 * shared CacheManager flags and the AppConstant statics carry login state to other screens.
 */
package com.elvitor.easylife.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.guesture.GestureEditActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UnionRegisterStepTwo extends BaseActivity{
	TextView tipTextView; 
	Button sendSmsButton,nextStepButton;
	String userName,imageCode,smsCode,password;
    EditText smsCodeEdit;
    @ViewInject(R.id.rl_tip_phone)
    LinearLayout phoneTipLayout;
    @ViewInject(R.id.rl_tip_email)
    LinearLayout emailTipLayout;
    
    @ViewInject(R.id.tv_phonenumber)
    private TextView phoneNumberText;
    /**
     * Reused for several preference files in turn ("pkinfo", "unionuserinfo", "userinfo"), so it
     * only holds whichever file was opened last.
     */
    private SharedPreferences prefs;
	/**
	 * Read from the launching intent; it decides whether a verified code leads to step three or to
	 * an immediate register-and-bind request.
	 */
	boolean isBinded=false;
	/**
	 * The ids 200 and 201 differ from the literal ids 3, 5, 7, 8, 100 and 101 used in
	 * ResultCallback, so every reply reaches exactly one case.
	 */
	private final int bindCallbackId=200;
	private final int verifyCallbackId=201;
	/**
	 * Set by the id 8 reply and read later by the id 5 reply, which passes it to loginWithRsa.
	 */
	private String token="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unregister_steptwo);
		ViewUtils.inject(this);
		// The extras come from the previous step; userName is used below without a null check, so
		// the caller must always supply "strUserName".
		userName=getIntent().getStringExtra("strUserName");
		imageCode=getIntent().getStringExtra("imgstr");
		password=getIntent().getStringExtra("loginpwd");
		isBinded=getIntent().getBooleanExtra("isBinded", false);
		initView();
	}
	
	/**
	 * 初始化控件
	 */
	public void initView(){
		showBackButton();
		setTitleText("填写验证码");
	
		tipTextView=(TextView) findViewById(R.id.tv_phonenumber);
		sendSmsButton=(Button) findViewById(R.id.sendsmg_btn);
		nextStepButton=(Button) findViewById(R.id.btn_nextstep);
		smsCodeEdit=(EditText) findViewById(R.id.smgcode_edit);
		String phoneNumber=userName;
		// Masks the middle of the number, for example "12345678901" becomes "123****8901"
		// (characters 0–2, then four stars, then characters 7–10).
		tipTextView.setText("请输入手机号"+userName.substring(0, 3)+"****"+userName.substring(7, 11)+"的短信验证码");
		// An "@" picks the email hint layout; any other value is treated as a phone number and
		// shown masked.
		if(userName.contains("@")){
			emailTipLayout.setVisibility(View.VISIBLE);
			phoneTipLayout.setVisibility(View.GONE);
			phoneNumberText.setText("请登录到"+userName+"邮箱来获取验证码");
		}else{
			phoneTipLayout.setVisibility(View.VISIBLE);
			emailTipLayout.setVisibility(View.GONE);
			phoneNumberText.setText("请输入手机号"+userName.substring(0, 3)+"****"+userName.substring(7, 11)+"的短信验证码");
		}
		sendSmsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				sendSmsCode();
			}
			
		});
		nextStepButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Skips the click when AppUtil.isFastClick() reports true, so repeated taps do not
				// start more than one validation chain.
				if (AppUtil.isFastClick()) {
					return;
				}
				smsCode=smsCodeEdit.getText().toString();
				validateCode();
			}
		});
	}
	
	/**
	 * 再次发送验证码
	 */
	public void sendSmsCode(){
		UnionHttpConnection task=new UnionHttpConnection(this);
		// The resend request sends an empty parameter string; its reply goes to SendSmsCallback
		// and not to ResultCallback.
		task.execute(ServerUrls.getInstance().verificationResendUrl(),"",new SendSmsCallback());
		
    }
   
	/**
	 * 验证短信验证码是否合法
	 */
	private void validateCode(){

		// An empty code only shows a toast and focuses the field; no request and no loading dialog
		// are started.
		if(smsCode.equals("")){
			Toast.makeText(this, "短信验证码不能为空，请输入！", Toast.LENGTH_SHORT).show();
			smsCodeEdit.requestFocus();
		}else    {
			String code = smsCode;
			// Parameters are passed as a name and a value joined by "#,#"; the reply reaches the
			// verifyCallbackId case.
			new UnionHttpConnection(this).execute(ServerUrls.getInstance().verificationValidateCodeUrl(), "code#,#" + code, new ResultCallback(verifyCallbackId));
			showLoadingDialog();
		}
	
	}
	
	/**
	 * Sends the registration payload, including the SMS code typed into the field, and routes the
	 * reply to the bindCallbackId case. Only runs after the code has been verified and when the
	 * account is marked as bound.
	 */
	private void submitAccountData() throws Exception{
		showLoadingDialog();
		JSONObject json=new JSONObject();
		json.put("accountId", userName);
		json.put("password", password);
		json.put("seal", "");
		json.put("autoLogin", "1");
		json.put("availableTime", "-18000");
		json.put("verifyCode", smsCodeEdit.getText().toString());
		String data=json.toString();
		new UnionHttpConnection(this).execute(ServerUrls.getInstance().ssoRegisterUrl(), "data#,#" + data, new ResultCallback(bindCallbackId));
	}
	
   /**
    * Hides the loading dialog before showing the message, so callers need not dismiss it
    * themselves.
    */
   private void showErrorDialog(String msg) {
	    this.dismissLoadingDialog();
	    showSimpleDialog("提示", msg, "确定", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		    	paramDialogInterface.cancel();
		    }
	    });
	}
	/**
	 * Used when registration succeeds for an account that is not bound. The positive button opens
	 * gesture setup and the negative one returns to UnionLogin with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void showGestureSetupDialog() {
		showConfirmDialog("提示", "注册成功，是否现在设置手势密码？", "去设置", "先跳过", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				Intent togest = new Intent(UnionRegisterStepTwo.this,GestureEditActivity.class);
				togest.putExtra("uname",userName);
				togest.putExtra("isBinded",isBinded);
				togest.putExtra("isChangeGesture","0");
				togest.putExtra("intentFrom", "UnionRegisterStepTwo");
				startActivity(togest);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				Intent tomain=new Intent(UnionRegisterStepTwo.this,UnionLogin.class);
				tomain.putExtra("uname",userName);
				tomain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(tomain);
			}
		});
		// Runs as soon as the dialog is shown, not when a button is pressed.
		AppConstant.cardNo=userName;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	class SendSmsCallback implements UnionHttpConnection.CallbackListener{

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			try{
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject jo = (JSONObject)jsonParser.nextValue();
				// Any presence of "sso_error" counts as failure here, whatever its value; on
				// failure, pressing OK also finishes this activity.
				if(jo.has("sso_error")){
					showSimpleDialog("", jo.opt("sso_message").toString(), "确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							paramDialogInterface.dismiss();
							finish();
						}
					});
				}else{
					showSimpleDialog("", "验证码已发送", "确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							paramDialogInterface.dismiss();
						}
					});
				}
			}catch(JSONException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
				showToast("e" + e);
			}
		}
		
	}
	/**
	 * One class serves every request; callbackId, fixed at construction, selects how the reply is
	 * handled and which request comes next.
	 */
	class ResultCallback implements UnionHttpConnection.CallbackListener {

		private int callbackId = -1;
		public ResultCallback(int id) {
			callbackId = id;
		}

		@Override
		public void callBack(String result) {
			// Rejects any reply that is not a JSON object before the switch, so every case may
			// parse result as one.
			if (result == null || (!result.startsWith("{"))) {
				showToast("请求出错");
				dismissLoadingDialog();
				return;
			}
			// Cases that start a further request return early and so skip the dismissLoadingDialog
			// at the end, leaving the loading dialog up while the chain goes on.
			switch (callbackId) {
			case 3:
				if (result != null && result.startsWith("{")) {
				    JSONTokener jsonParser = new JSONTokener(result); 
				    try {
					JSONObject jo = (JSONObject)jsonParser.nextValue();
					// The public key was stored by the id 5 case just before loginWithRsa, and the
					// reply's "sign" field is checked against it before any content is trusted.
					prefs=getSharedPreferences("pkinfo", Activity.MODE_PRIVATE);
					String publickey=prefs.getString("publickey", "");
				    boolean verifyresult =SignVerifier.verify(result, publickey, jo.optString("sign"));
				    if (!verifyresult) {
						showErrorDialog(getString(R.string.check_sign_fail));
						return;
					}
					if (jo.has("error")) {
						showErrorDialog(jo.optString("message"));
						return;
					}
					LoginModel loginmodel = ResponseParser.parseLogin(result);
					prefs=getSharedPreferences("unionuserinfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=prefs.edit();
					if(!"".equals(userName)&&!"".equals(password))
					{
						editor.putString("name", userName);
						editor.commit();
					}
					// The parsed login is cached under PRE_LOGIN_MODEL_KEY, and its fields are
					// copied into the AppConstant statics for other screens.
					CacheManager.getInstance(UnionRegisterStepTwo.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, loginmodel);
					
					AppConstant.cardNo = loginmodel.accountId;
					AppConstant.userPhone = loginmodel.transferMin;
					AppConstant.userAvatar = loginmodel.transferMax;
					
					
					CacheManager.getInstance(UnionRegisterStepTwo.this).putObject("IS_UNION_LOGIN", true);
					AppConstant.userId=loginmodel.accountId;
					AppConstant.userToken=loginmodel.accountName;
					
				    } catch (JSONException e) {
					e.printStackTrace();
					showErrorDialog("注册成功，登录失败！");
					return;
					}
					try{
						// The next screen's class name is AppConstant.ACTIVITY_PACKAGE + "." +
						// sessionKey, for example package "a.b" and key "Home" give "a.b.Home".
						// The key is cleared only after a successful start.
						Intent intent = new Intent(UnionRegisterStepTwo.this,Class.forName(AppConstant.ACTIVITY_PACKAGE + "." +AppConstant.sessionKey));
					    startActivity(intent);
					    AppConstant.sessionKey="";
					    // Finishes every registration step still in activityStack, this one
					    // included.
					    for(int i=0;i<activityStack.size();i++){
	        				if((activityStack.get(i) instanceof UnionRegisterStepOne)||(activityStack.get(i) instanceof UnionRegisterStepTwo)
	        				  ||(activityStack.get(i) instanceof UnionRegistStepThree)){
	        					activityStack.get(i).finish();
	        				}
	        			}	
					}catch(ClassNotFoundException e){
						e.printStackTrace();
					}
				}
				dismissLoadingDialog();
				break;
			case 5:
				try {
					JSONObject jsonObject4 =new JSONObject(result);
					if(jsonObject4.has("publicKey")&&!jsonObject4.optString("publicKey").equals("")){
						String publicKey = jsonObject4.getString("publicKey");
						prefs=getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor=prefs.edit();
						editor.putString("publickey", publicKey);
						editor.commit();
						// Continues with the token saved by the id 8 case; the reply is handled by
						// the id 3 case.
						UnionLoginManager.getInstance(UnionRegisterStepTwo.this).loginWithRsa(publicKey, token, new ResultCallback(3));
						return;
					} else{
						if(jsonObject4.has("errorMsg"))
						showErrorDialog(jsonObject4.getString("errorMsg"));
						else
							showErrorDialog(getResources().getString(R.string.network_error));
						dismissLoadingDialog();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only when parsing threw, because both branches of the if return.
				showErrorDialog("注册成功，登录失败！");
				break;
			case 7:
				try {
					JSONObject jsonObject1 =new JSONObject(result);
					if(jsonObject1.has("sso_error")&& "true".equals(jsonObject1.getString("sso_error"))){
						showErrorDialog(jsonObject1.getString("sso_message"));
						return;
					}
					// Declares a local token, so the field token is left unchanged on this path;
					// the reply goes to AfterLoginCallback.
					String token = jsonObject1.getString("token");
					UnionLoginManager.getInstance(UnionRegisterStepTwo.this).requestUserInfo(token, new AfterLoginCallback());
					return;
				} catch (Exception e) {
					e.printStackTrace();
					showErrorDialog("数据解析失败！");
				}
				break;
			case 8:
				try {
					JSONObject jsonObject2=new JSONObject(result);
					if(jsonObject2.has("sso_error")&& "true".equals(jsonObject2.getString("sso_error"))){
						showErrorDialog(jsonObject2.getString("sso_message"));
						return;
					}
					// Saved in the field because the id 5 case needs it after the public-key
					// request returns.
					token=jsonObject2.getString("token");
					UnionLoginManager.getInstance(UnionRegisterStepTwo.this).requestPublicKey(new ResultCallback(5));
					return;
				} catch (Exception e) {
					e.printStackTrace();
					showErrorDialog("数据解析失败！");
				}
				break;
			case 100:
			try {
				JSONObject jsonObject1 =new JSONObject(result);
				if(jsonObject1.has("sso_error")&& "true".equals(jsonObject1.getString("sso_error"))){
					showErrorDialog(jsonObject1.getString("sso_message"));
					return;
				}
				// A reply without "accounts" falls through to the bind-failure dialog below.
				if(jsonObject1.has("accounts")){
					CacheManager.getInstance(UnionRegisterStepTwo.this).putObject("IS_BIND_UNION", true);
					prefs=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=prefs.edit();
					if(!"".equals(userName)&&!"".equals(password))
					{
						editor.putString("name", userName);
						editor.commit();
					}
					// Chain for id 100: ssoLogin gives id 8, then requestPublicKey gives id 5,
					// then loginWithRsa gives id 3.
					UnionLoginManager.getInstance(UnionRegisterStepTwo.this).ssoLogin("ecpay", new ResultCallback(8));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showErrorDialog("注册成功，绑定失败！");
			break;
			case 101:
            try {
				JSONObject jsonObject1 =new JSONObject(result);
				if(jsonObject1.has("sso_error")&& "true".equals(jsonObject1.getString("sso_error"))){
					showErrorDialog(jsonObject1.getString("sso_message"));
					return;
				}
				if(jsonObject1.has("accounts")){
					CacheManager.getInstance(UnionRegisterStepTwo.this).putObject("IS_BIND_EASYLIFE", true);
					prefs=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=prefs.edit();
					if(!"".equals(userName)&&!"".equals(password))
					{
						editor.putString("name", userName);
						editor.commit();
					}
					// Chain for id 101: ssoLogin gives id 7, then requestUserInfo gives
					// AfterLoginCallback.
					UnionLoginManager.getInstance(UnionRegisterStepTwo.this).ssoLogin("ysh", new ResultCallback(7));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showErrorDialog("注册成功，绑定失败！");
			break;
	
			case bindCallbackId:
				try {
					JSONObject jsonObject =new JSONObject(result);
					if(jsonObject.has("sso_error")&& "true".equals(jsonObject.getString("sso_error"))){
						StringBuilder builder=new StringBuilder();
						builder.append(jsonObject.getString("sso_message")+",");
						// Builds the message from the top-level text plus the first "ecpay"
						// entry's text. For example, "A" with failureList [{systemId:"ecpay",
						// sso_message:"B"}] gives "A,B"; with no such entry it stays "A,".
						if(jsonObject.has("failureList")&&jsonObject.optJSONArray("failureList").length()>0){
							JSONArray jsonArray=jsonObject.getJSONArray("failureList");
							for(int i=0;i<jsonArray.length();i++){
								JSONObject item=jsonArray.getJSONObject(i);
								if(item.getString("systemId").equals("ecpay")){
									builder.append(item.getString("sso_message"));
									break;
								}
							}
						}
						showErrorDialog(builder.toString());
						dismissLoadingDialog();
						return;
					}
					// The key is spelled "sucessList" as the reply gives it; a reply with neither
					// "sso_error" true nor this key falls through to the bind-failure dialog.
					if(jsonObject.has("sucessList")){
						if(!isBinded){
							showGestureSetupDialog();
							return;
						}
						try {
							// A missing cache entry counts as false; a stored non-Boolean would
							// throw ClassCastException and reach the catch below.
							boolean isElife=(Boolean) (CacheManager.getInstance(UnionRegisterStepTwo.this).getObject("IS_EASYLIFE_LOGIN")==null? false:
								CacheManager.getInstance(UnionRegisterStepTwo.this).getObject("IS_EASYLIFE_LOGIN"));
							boolean isUnion=(Boolean) (CacheManager.getInstance(UnionRegisterStepTwo.this).getObject("IS_UNION_LOGIN")==null? false:
								CacheManager.getInstance(UnionRegisterStepTwo.this).getObject("IS_UNION_LOGIN"));
							// IS_UNION_LOGIN is checked first, so when both flags are true only
							// the "ysh" login runs. When neither is true nothing is sent and the
							// loading dialog stays up.
							if(isUnion)
							{
								SsoSessionManager.getInstance(UnionRegisterStepTwo.this).login(userName, password, "ysh", new ResultCallback(101));
								return;
							}
							if(isElife)
							{
								SsoSessionManager.getInstance(UnionRegisterStepTwo.this).login(userName, password, "ecpay", new ResultCallback(100));
							}
							return;
						} catch (Exception e) {
							showErrorDialog("注册成功，绑定失败！");
							e.printStackTrace();
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showErrorDialog("注册成功，绑定失败！");
				break;
			case verifyCallbackId:
				JSONTokener jsonParser = new JSONTokener(result);
				try{
					JSONObject jo = (JSONObject)jsonParser.nextValue();
					if(jo.has("sso_error")){
						showToast(jo.opt("sso_message").toString());
						dismissLoadingDialog();
					}
					else{
						// A true IS_BIND_EASYLIFE flag or an unbound account moves on to step
						// three with the code. Otherwise the account is registered here through
						// submitAccountData.
						boolean iselifebind=(Boolean) (CacheManager.getInstance(UnionRegisterStepTwo.this).getObject("IS_BIND_EASYLIFE")==null? false:
							CacheManager.getInstance(UnionRegisterStepTwo.this).getObject("IS_BIND_EASYLIFE"));
						if(iselifebind||(!isBinded)){
							dismissLoadingDialog();
							Intent tosteptwo=new Intent(UnionRegisterStepTwo.this,UnionRegistStepThree.class);
							tosteptwo.putExtra("strUserName", userName);
							tosteptwo.putExtra("isBinded", isBinded);
							tosteptwo.putExtra("smgstr", smsCode);
							tosteptwo.putExtra("loginpwd", password);
							tosteptwo.putExtra("verifyCode", smsCodeEdit.getText().toString());
							startActivity(tosteptwo);
						}
						else{
							submitAccountData();
						}
					}
					// Every path that completes without an exception returns here; an exception,
					// including one from submitAccountData, breaks to the dismiss below.
					return;
				}catch(JSONException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			}
			// Runs for every case that breaks instead of returning, so failed steps never leave
			// the loading dialog showing.
			dismissLoadingDialog();
		}
		
	}
	/**
	 * Handles the user-info reply started by the id 7 case; only a reply starting with "succ"
	 * counts as logged in.
	 */
	class AfterLoginCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
			if (result != null && result.startsWith("succ")) {
				//保存登录信息
				
                prefs=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=prefs.edit();
				if(!"".equals(userName)&&!"".equals(password))
				{
					editor.putString("name", userName);
					editor.commit();
				}
                
				//保存登陆状态
                CacheManager.getInstance(UnionRegisterStepTwo.this).putObject("IS_EASYLIFE_LOGIN", true);
				AppConstant.userId=userName;
				try{
					Intent intent = new Intent(UnionRegisterStepTwo.this,Class.forName(AppConstant.ACTIVITY_PACKAGE + "." +AppConstant.sessionKey));
          			startActivity(intent);
				}catch(ClassNotFoundException e){
					e.printStackTrace();
				}
				// Cleared even when the class could not be found, unlike the id 3 case, which
				// clears it only after a successful start.
				AppConstant.sessionKey="";
        		for(int i=0;i<activityStack.size();i++){
        			if((activityStack.get(i) instanceof UnionRegisterStepOne)||(activityStack.get(i) instanceof UnionRegisterStepTwo)
        					||(activityStack.get(i) instanceof UnionRegistStepThree)){
        				activityStack.get(i).finish();
        			}
        		}
			} else {
				// On any other reply, registration is still reported as done, and the registration
				// screens close only after the user presses OK.
				showSimpleDialog("提示", "注册成功", "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						paramDialogInterface.cancel();
						for(int i=0;i<activityStack.size();i++){
	        				if((activityStack.get(i) instanceof UnionRegisterStepOne)||(activityStack.get(i) instanceof UnionRegisterStepTwo)
	        					||(activityStack.get(i) instanceof UnionRegistStepThree)){
	        					activityStack.get(i).finish();
	        				}
	        			}
					}
				});
			}
			dismissLoadingDialog();
		}
	}
}
