/*
 * Shows the logged-in account's avatar and nickname, and reloads the account profile on create, on
 * each start and from the title's refresh button. getUserInfo does not send the request itself: it
 * builds a join point from a static part and passes a MyInfoAndSafeInvoker closure to
 * UnionPublicKeyAspect.checkPublicKey. sendUserInfoRequest encrypts the account id with a
 * per-request AES key and wraps that key with RSA under the stored public key. UserInfoCallback
 * checks the response signature and falls back to the cached LoginModel when the server reports an
 * error. It then writes the model to the cache, updates the views and refreshes the avatar on any
 * stored gesture-password record.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;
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
import com.elvitor.easylife.util.GesPwdDao;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyInfoAndSafeActivity extends BaseActivity {
	/**
	 * Both views are filled by ViewUtils.inject in onCreate and stay null until then.
	 */
	@ViewInject(R.id.iv_myavator)
	ImageView avatarImage;
	@ViewInject(R.id.tv_nickname)
	TextView nicknameText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info_safe);
		// Injection must follow setContentView and come before refreshProfileView, which writes to
		// these views.
		ViewUtils.inject(this);
		getUserInfo();
		refreshProfileView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The profile is fetched again each time the screen returns to the foreground.
		getUserInfo();
	}
	
	public void refreshProfileView(){
		showBackButton();
		setRightButton("刷新", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getUserInfo();
			}
		});
		setTitleText("账户与安全");
		// The static model fills the header right away; when it is null, the header stays
		// untouched until a response arrives.
		LoginModel loginModel = BaseActivity.loginModel;
		if(loginModel != null){
			AvatarLoader.loadAvatar(this, bitmapUtils, avatarImage, loginModel.accHead);
			String accNick = BaseActivity.loginModel.accNick;
			if(accNick != null)
				nicknameText.setText(accNick);
			else
				nicknameText.setText("未设置昵称");
			
		}
	}
	
	/**
	 * Built once in the static initializer; each getUserInfo call creates a fresh JoinPoint from
	 * it, with this activity as both this and target.
	 */
	private static JoinPoint.StaticPart methodJoinPoint = null;
	
	 static {
         initJoinPoint();
  	}
  	private static void initJoinPoint(){
  		Factory factory = new Factory("MyInfoAndSafeActivity.java", MyInfoAndSafeActivity.class);
  		// The signature describes execution of getUserInfo, a void method with no parameters.
  		methodJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUserInfo", "com.elvitor.easylife.activity.myaccount.MyInfoAndSafeActivity", "", "", "", "void"), 88);
  	}
	/**
	 * 获取用户信息，执行前由切面校验公钥
	 */
	@UnionPublicKey(hintType="errorLayout",errorLayoutCode="-1")
	public void getUserInfo(){
		try {
			// The activity and its join point become the closure arguments handed to the aspect,
			// instead of the request being sent here.
			JoinPoint joinPoint = Factory.makeJP(methodJoinPoint, this, this);
			UnionPublicKeyAspect publicKeyAspect = UnionPublicKeyAspect.getInstance();
			Object[] closureArgs = {this, joinPoint};
			publicKeyAspect.checkPublicKey(new MyInfoAndSafeInvoker(closureArgs).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			// sneakyThrow rethrows the caught Throwable unchanged, including checked exceptions;
			// the throw keyword only satisfies the compiler.
			throw sneakyThrow(throwable);
		}
	}
	
	/**
	 * Reads the static loginModel. If it is null, put throws, and the generic catch leads to the
	 * error layout below.
	 */
	static final void sendUserInfoRequest(MyInfoAndSafeActivity activity, JoinPoint joinPoint) {
		activity.showLoadingDialog();
		try {
			JSONObject jo = new JSONObject();
			jo.put("accId", loginModel.accountId);
			
			// A new 16-character AES key is made for each request. RSA encrypts that key with the
			// stored public key, and AES encrypts the JSON {"accId": …}. Base64.DEFAULT may insert
			// line breaks into the encoded data.
			String userAesKey = SecurityUtil.randomString(16);
			String publicKeyStr = UnionLoginManager.getInstance(activity).getStoredPublicKey();
			String encryedAes = RsaUtil.encrypt(publicKeyStr, userAesKey);
			byte[] encryAcc = AesUtil.encrypt(jo.toString(), userAesKey);
			String encryAccStr = Base64.encodeToString(encryAcc, Base64.DEFAULT);
			String encryedJson = "rsaKey#,#" + encryedAes + "#,#" +
					"rsaData#,#" + encryAccStr + "#,#";
			new UnionHttpConnection(activity).execute(ServerUrls.getInstance().ecmFindAccountUrl(), encryedJson, activity.new UserInfoCallback());
			// Returning here leaves the dialog for UserInfoCallback to close; only failures reach
			// the lines below.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.dismissLoadingDialog();
		activity.onRequestError("-1", activity.getString(R.string.no_return_data_error));
	}
	@Override
	public void onRequestError(String errorCode, String errorMsg) {
		// The retry calls getUserInfo, so it goes through the public-key aspect again.
		showError(-1, errorMsg, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getUserInfo();
			}
		});
	}
	
	/**
	 * Each case runs its own fast-click check, so a dropped click opens nothing.
	 */
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.rl_update_avator:
			if(AppUtil.isFastClick()){
	    		return;
	    	}
			Intent updateAvator = new Intent(MyInfoAndSafeActivity.this, UpdateAvatorActivity.class);
			startActivity(updateAvator);
			break;
		case R.id.rl_update_nickname:
			if(AppUtil.isFastClick()){
	    		return;
	    	}
			Intent updatenickname = new Intent(MyInfoAndSafeActivity.this, UpdateNicknameActivity.class);
			startActivity(updatenickname);
			break;
		case R.id.rl_info_detail:
			if(AppUtil.isFastClick()){
	    		return;
	    	}
			Intent infodetail = new Intent(MyInfoAndSafeActivity.this, InfoDetailActivity.class);
			startActivity(infodetail);
			break;
		case R.id.rl_user_qrcode:
			if(AppUtil.isFastClick()){
	    		return;
	    	}
			Intent userQrcode = new Intent(MyInfoAndSafeActivity.this, MyQRCodeActivity.class);
			startActivity(userQrcode);
			break;
		
		}
		
	}
	
	/**
	 * Type erasure turns the cast to T into a plain rethrow; the declared return type lets callers
	 * write "throw sneakyThrow(...)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * 获取用户信息回调方法
	 */ 
	class UserInfoCallback implements UnionHttpConnection.CallbackListener{

		@Override
		public void callBack(String response) {
			dismissLoadingDialog();
			hideError();
			
			if (null != response && response.startsWith("{")) {
				JSONTokener jsonParser = new JSONTokener(response);
				try {
					JSONObject jo = (JSONObject) jsonParser.nextValue();
					// Mode 0 is Context.MODE_PRIVATE; a failed signature check shows the error
					// layout and changes nothing else.
					String publicKeyStr = getSharedPreferences("pkinfo", 0).getString("publickey", "");
					if(!SignVerifier.verify(response, publicKeyStr, jo.optString("sign"))){
						onRequestError("-1", getString(R.string.check_sign_fail));
						return;
					}
					LoginModel lm;
					// When the server reports an error, the previously cached model is shown and
					// written back again; if nothing was cached, the error layout is shown instead.
					if(jo.has("error")){
						lm = (LoginModel) CacheManager.getInstance(MyInfoAndSafeActivity.this).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
						if(lm == null){
							onRequestError("-1", getString(R.string.no_return_data_error));
							return;
						}
					}else{
						// Without "error", the whole response is parsed into a fresh LoginModel.
						lm = ResponseParser.parseLogin(response);
					}
					
					// The model is cached so that a later error response has something to fall
					// back on.
					CacheManager.getInstance(MyInfoAndSafeActivity.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, lm);
					
					AvatarLoader.loadAvatar(MyInfoAndSafeActivity.this, bitmapUtils, avatarImage, lm.accHead);
					nicknameText.setText(lm.accNick);
					// A gesture-password record is updated only if one already exists for this
					// account id, and only its avatar changes.
					GesPwdBean gpvo = GesPwdDao.getInstance().findByAccId(MyInfoAndSafeActivity.this, lm.accountId);
					if(gpvo != null){
						gpvo.avator = lm.accHead;
						GesPwdDao.getInstance().saveOrUpdate(MyInfoAndSafeActivity.this, gpvo);
					}
				} catch (JSONException e) {
					// On a parse failure the dialog is already closed and no error layout appears.
					e.printStackTrace();
				}
			} else {
				// A null or non-object response shows the error layout with its retry button.
				onRequestError("-1", getString(R.string.no_return_data_error));
			}
		}

	}
	
	
}
