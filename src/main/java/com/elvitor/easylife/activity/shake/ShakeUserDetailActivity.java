/*
 * Shows the detail screen for a user picked by shake: their avatar, nickname, masked account, real
 * name and certification state, plus a button to chat with or add them. Loading is chained:
 * onCreate calls getIsFriend, whose IsFriendCallback calls getContactDetail on success, and
 * ContactDetailCallback fills the views. Each of the three request methods wraps its work in a
 * closure passed to UnionPublicKeyAspect.checkPublicKey, and the closure's run calls the matching
 * static send method. Each send method encrypts a JSON body with a fresh AES key wrapped by the
 * stored RSA public key. Its callback checks the response signature before it reads any field.
 */
package com.elvitor.easylife.activity.shake;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.im.ChatActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.transgather.CreateTransActivity;
import com.elvitor.easylife.activity.transgather.GatherActivity;
import com.elvitor.easylife.aspect.UnionPublicKey;
import com.elvitor.easylife.aspect.UnionPublicKeyAspect;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvitor.easylife.util.SignVerifier;
/**
 * 摇一摇用户信息
 */
public class ShakeUserDetailActivity extends BaseActivity {

	// AspectJ join point static parts of the annotated request methods
	private static JoinPoint.StaticPart isFriendJoinPoint;
	/**
	 * Built once in initJoinPoints and reused by every call that makes a JoinPoint for the
	 * matching method.
	 */
	private static JoinPoint.StaticPart contactDetailJoinPoint;
	private static JoinPoint.StaticPart addContactJoinPoint;

	/**
	 * View references found in onCreate, which the static callbacks later write to through their
	 * activity field.
	 */
	private ImageView avatarView;
	TextView nickView, realNameView, accountView, certificationView;
	Button sendButton;
	
	/**
	 * Shared with the callbacks: ContactDetailCallback sets certifiedId and accountName, and
	 * onClick puts them into the chat session.
	 */
	String accountId = "", certifiedId = "", accountName = "";
	/**
	 * Decides whether the send button opens a chat or adds a contact. IsFriendCallback sets it
	 * from the server, and AddContactCallback sets it to true on success.
	 */
	boolean isFriend;

	static {
		// The static parts must exist before any getIsFriend, getContactDetail or addContact call
		// builds a JoinPoint from them.
		initJoinPoints();
	}

	/**
	 * Makes one method-execution static part per annotated method, each tied to that method's
	 * name, this class and a void return type.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("ShakeUserDetailActivity.java", ShakeUserDetailActivity.class);
		isFriendJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getIsFriend", "com.elvitor.easylife.activity.shake.ShakeUserDetailActivity", "", "", "",
				"void"), 68);
		contactDetailJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getContactDetail", "com.elvitor.easylife.activity.shake.ShakeUserDetailActivity", "", "", "",
				"void"), 127);
		addContactJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "addContact", "com.elvitor.easylife.activity.shake.ShakeUserDetailActivity", "", "", "", "void"),
				230);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shakeuserdetail);
        
        avatarView = (ImageView)findViewById(R.id.img_avatar);
        nickView = (TextView)findViewById(R.id.tv_nick);
        realNameView = (TextView)findViewById(R.id.tv_real_name);
        accountView = (TextView)findViewById(R.id.tv_account);
        certificationView = (TextView)findViewById(R.id.tv_certification);
        sendButton = (Button)findViewById(R.id.btn_send);
        
        showBackButton();
        setTitle(R.string.detail_info);
        
        // accountId comes only from the starting intent; if the extra is missing it is null, and
        // both the avatar URL and the requests use that null.
        accountId = getIntent().getStringExtra("accountId");
        bitmapUtils.display(avatarView, ServerUrls.getInstance().ecmAvatarUrl(accountId));
        
        // Starts the load chain; the contact detail request only goes out once the friend check
        // succeeds.
        getIsFriend();
    }
	
	/**
	 * Its errorLayoutCode "1004" is the same code onRequestError uses to retry this method.
	 */
	@UnionPublicKey(errorLayoutCode = "1004", hintType = "errorLayout")
	private void getIsFriend() {
		try {
			// Captures this activity and a new JoinPoint in the closure, so the aspect can run
			// sendIsFriendRequest through the closure's run method.
			UnionPublicKeyAspect.getInstance().checkPublicKey(new GetIsFriendCall(new Object[]{this, Factory.makeJP(isFriendJoinPoint, this, this)}).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			// sneakyThrow throws itself, so the throw here only lets the compiler see that the
			// catch block ends.
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Sends the friend-status query. On success it returns after handing the request to the
	 * connection, leaving the dialog for IsFriendCallback to dismiss. If any step throws, it falls
	 * through and reports error "1004".
	 */
	static final void sendIsFriendRequest(ShakeUserDetailActivity activity, JoinPoint joinPoint) {
		activity.showLoadingDialog();
        try {
			JSONObject object = new JSONObject();
			// Only this request passes accountId through StringUtils.unescapeHexChars; the detail
			// and add requests send it unchanged.
			object.put("actId", StringUtils.unescapeHexChars(activity.accountId));
			
			//使用AES对服务器发送数据机型加密
			String aesKey = SecurityUtil.randomString(16);
			// A new 16-character AES key is made per request and sent RSA-encrypted, so only the
			// holder of the matching private key can read the AES-encrypted body.
			String enRsaKey = RsaUtil.encrypt(UnionLoginManager.getInstance(activity).getStoredPublicKey(), aesKey);
			byte[] bytes = AesUtil.encrypt(object.toString(), aesKey);
			// Base64.DEFAULT adds line breaks into long output and a final newline, so the encoded
			// body has them inside the separators.
			String enRsaData = Base64.encodeToString(bytes, Base64.DEFAULT);
			enRsaKey += "#,#";
			enRsaData += "#,#";
			
	        UnionHttpConnection conn = new UnionHttpConnection(activity);
	        // The body reads "rsaKey#,#<key>#,#rsaData#,#<data>#,#", with each value closed by the
	        // "#,#" added above.
	        conn.execute(ServerUrls.getInstance().ecmFindContactUrl(), "rsaKey#,#" + enRsaKey + "rsaData#,#" + enRsaData,
	        		new IsFriendCallback(activity));
	        return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        //如果出现异常
        activity.dismissLoadingDialog();
		// "1004" sends the failure to onRequestError, which shows an error view whose click
		// retries getIsFriend.
		activity.onRequestError("1004", activity.getResources().getString(R.string.operation_fail));
	}
	
	/**
	 * It is package-private, not private, because IsFriendCallback calls it after the friend
	 * check.
	 */
	@UnionPublicKey(errorLayoutCode = "1003", hintType = "errorLayout")
	final void getContactDetail() {
		try {
			UnionPublicKeyAspect.getInstance().checkPublicKey(new GetContactDetailCall(new Object[]{this, Factory.makeJP(contactDetailJoinPoint, this, this)}).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Same encrypt-and-post steps as sendIsFriendRequest, but it sends accountId under "userId" to
	 * the detail URL. On failure it reports code "1003" so the retry calls getContactDetail.
	 */
	final static void sendContactDetailRequest(ShakeUserDetailActivity activity, JoinPoint joinPoint) {
		activity.showLoadingDialog();
        try {
			JSONObject object = new JSONObject();
			object.put("userId", activity.accountId);
			
			//使用AES对服务器发送数据机型加密
			String aesKey = SecurityUtil.randomString(16);
			String enRsaKey = RsaUtil.encrypt(UnionLoginManager.getInstance(activity).getStoredPublicKey(), aesKey);
			byte[] bytes = AesUtil.encrypt(object.toString(), aesKey);
			String enRsaData = Base64.encodeToString(bytes, Base64.DEFAULT);
			enRsaKey += "#,#";
			enRsaData += "#,#";
			
	        UnionHttpConnection conn = new UnionHttpConnection(activity);
	        conn.execute(ServerUrls.getInstance().ecmFindDetailUrl(), "rsaKey#,#" + enRsaKey + "rsaData#,#" + enRsaData,
	        		new ContactDetailCallback(activity));
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        //如果出现异常
        activity.dismissLoadingDialog();
		activity.onRequestError("1003", activity.getResources().getString(R.string.operation_fail));
	}

	/**
	 * Maps each error code to its retry: "1003" reloads details and "1004" rechecks friend status.
	 * Any other code, such as the "-1" in addContact's annotation, shows nothing here.
	 */
	@Override
	public void onRequestError(String errorCode, String message) {
		if ("1003".equals(errorCode)) {
			showError(-1, message, new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					getContactDetail();
				}
			});
		} else if ("1004".equals(errorCode)){
			showError(-1, message, new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					getIsFriend();
				}
			});
		}
	}
	
	/**
	 * Uses hintType "toast" and code "-1", which onRequestError does not handle; its failures are
	 * shown by toast in sendAddContactRequest and AddContactCallback.
	 */
	@UnionPublicKey(errorLayoutCode = "-1", hintType = "toast")
	private void addContact() {
		try {
			UnionPublicKeyAspect.getInstance().checkPublicKey(new AddContactCall(new Object[]{this, Factory.makeJP(addContactJoinPoint, this, this)}).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Posts the add-contact request. Its failures go to a toast, not the error layout, so there is
	 * no retry view.
	 */
	static final void sendAddContactRequest(ShakeUserDetailActivity activity, JoinPoint joinPoint) {
		activity.showLoadingDialog();
        try {
			JSONObject object = new JSONObject();
			object.put("actId", activity.accountId);
			
			String aesKey = SecurityUtil.randomString(16);
			String enRsaKey = RsaUtil.encrypt(UnionLoginManager.getInstance(activity).getStoredPublicKey(), aesKey);
			byte[] bytes = AesUtil.encrypt(object.toString(), aesKey);
			String enRsaData = Base64.encodeToString(bytes, Base64.DEFAULT);
			enRsaKey += "#,#";
			enRsaData += "#,#";
			
	        UnionHttpConnection conn = new UnionHttpConnection(activity);
	        conn.execute(ServerUrls.getInstance().ecmAddContactUrl(), "rsaKey#,#" + enRsaKey + "rsaData#,#" + enRsaData,
	        		new AddContactCallback(activity));
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        //如果出现异常
        activity.dismissLoadingDialog();
		activity.showToast("添加联系人失败");
	}
	
	/**
	 * The transfer and gather buttons pass accountId under the key "taskId". The send button
	 * chooses between a chat and an add request by isFriend.
	 */
	public void onClick(View v) {
    	Intent it = new Intent();
    	switch (v.getId()) {
		case R.id.btn_transfer:
			it.setClass(this, CreateTransActivity.class);
			it.putExtra("taskId", accountId);
			startActivity(it);
			break;
			
		case R.id.btn_gather:
			it.setClass(this, GatherActivity.class);
			it.putExtra("taskId", accountId);
			it.putExtra("fromModule", "shake");
			startActivity(it);
			break;
			
		case R.id.btn_send:
			// isFriend is false until IsFriendCallback sets it, so a tap before that response
			// arrives sends an add request.
			if (isFriend) {
				//聊天
				ChatSession chatSession = new ChatSession();
				chatSession.setAvatar(ServerUrls.getInstance().ecmAvatarUrl(accountId));
				chatSession.setUserId(accountId);
				chatSession.setGroupChat(false);
				chatSession.setName(nickView.getText().toString());
				chatSession.setUnionAccount(accountId);
				// The message source is the full IM JID built from accountId, while name and real
				// name come from the views and fields filled by ContactDetailCallback.
				chatSession.setMsgFrom(MyIMManager.getInstance(this).toFullJid(chatSession.getUserId()));
				chatSession.setRealName(accountName);
				chatSession.setHasCertification(certifiedId);
				
				it = new Intent(this, ChatActivity.class);
				it.putExtra("IM_User_Info", chatSession);
				startActivity(it);
			} else {
				//添加联系人
				addContact();
			}
			break;
    	}
    }

	// rethrows whatever the advice throws without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes this cast unchecked, so any Throwable, checked or not, is rethrown as
		// is without a throws clause.
		throw (T) thrown;
	}

	/**
	 * Handles the add-contact response. It sets isFriend and changes the button text only when the
	 * signature is valid and neither "error" nor "exception" is present; otherwise it shows a
	 * toast.
	 */
	static class AddContactCallback implements UnionHttpConnection.CallbackListener {

		final ShakeUserDetailActivity activity;
	
		AddContactCallback(ShakeUserDetailActivity activity) {
			this.activity = activity;
		}
	
		@Override
		public void callBack(String result) {
			activity.dismissLoadingDialog();
		
			// A null reply or one not starting with "{" is treated as failure without parsing.
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonResult = new JSONObject(result);
					String returnSign = jsonResult.optString("sign");
					// The signature is checked over the whole raw reply string with the stored
					// public key, and no field is used unless it passes.
					boolean signValid = SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(),
		    				returnSign);
	    		
		    		if (signValid) {
		    			if (!jsonResult.has("error") && !jsonResult.has("exception")) {
	    				
		    				activity.isFriend = true;
		    				activity.sendButton.setText("发消息");
		    				activity.showToast("添加联系人成功");
		    			} else {
		    				activity.showToast(jsonResult.optString("message"));
		    			}
					} else {
						activity.showToast(activity.getString(R.string.check_sign_fail));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					activity.showToast("添加联系人失败");
				}
			} else {
				activity.showToast("添加联系人失败");
			}
		}
	}

	/**
	 * Handles the contact detail response. On a valid reply it fills the views; any failure goes
	 * to onRequestError with "1003" so the user can retry.
	 */
	static class ContactDetailCallback implements UnionHttpConnection.CallbackListener {

		final ShakeUserDetailActivity activity;
	
		ContactDetailCallback(ShakeUserDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void callBack(String result) {
			activity.dismissLoadingDialog();
			// Clears an error view left by an earlier failed attempt before showing new data or a
			// new error.
			activity.hideError();
		
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonResult = new JSONObject(result);
					String returnSign = jsonResult.optString("sign");
					boolean signValid = SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(),
		    				returnSign);
	    		
		    		if (signValid) {
		    			if (!jsonResult.has("error") && !jsonResult.has("exception")) {
	    				
		    				// optString returns "" for a missing key, so an absent or empty
		    				// nickname shows the fallback text.
		    				if (!jsonResult.optString("accNick").equals("")) {
		    					activity.nickView.setText(jsonResult.optString("accNick"));
							} else {
								activity.nickView.setText("暂无昵称");
							}
							activity.accountName = jsonResult.optString("accountName");
							activity.realNameView.setText("真实姓名：" + jsonResult.optString("accountName"));
							// The literal "null" is treated as no account as well, since that text
							// can come from a null string.
							if (activity.accountId != null && !activity.accountId.equals("null") && !activity.accountId.equals("")) {
								if (activity.accountId.contains("@")) {
									StringBuilder sb = new StringBuilder("");
									int index = activity.accountId.indexOf("@");
									if (index > 2) {
										for (int i = 0; i < index - 2; i++) {
											sb.append("*");
										}
									}
								
									activity.accountView.setText(activity.accountId.substring(0, 1) + sb.toString()
											+ activity.accountId.substring(Math.max(index - 2, 1)));
								} else {
									// An 11-character id is masked like a phone number:
									// "13812345678" shows as "138****5678". Other lengths are
									// shown in full.
									if (activity.accountId.length() == 11) {
										activity.accountView.setText(activity.accountId.substring(0, 3) + "****" + activity.accountId.substring(7));
									} else {
										activity.accountView.setText(activity.accountId);
									}
								}
							} else {
								activity.accountView.setText("暂无");
							}

							// The raw checkedId is kept for the chat session; only "1" counts as
							// certified for the label.
							activity.certifiedId = jsonResult.optString("checkedId");
				        	if (jsonResult.optString("checkedId").equals("1")) {
								activity.certificationView.setText("已实名认证");
							} else {
								activity.certificationView.setText("未实名认证");
							}
		    			} else {
		    				activity.onRequestError("1003", jsonResult.optString("message"));
		    			}
					} else {
						activity.onRequestError("1003", activity.getString(R.string.check_sign_fail));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					activity.onRequestError("1003", "服务器异常");
				}
			} else {
				activity.onRequestError("1003", "服务器异常");
			}
		}
	}

	/**
	 * Handles the friend-status response. On success it sets isFriend and the button text, then
	 * chains to getContactDetail.
	 */
	static class IsFriendCallback implements UnionHttpConnection.CallbackListener {

		final ShakeUserDetailActivity activity;
	
		IsFriendCallback(ShakeUserDetailActivity activity) {
			this.activity = activity;
		}
	
		@Override
		public void callBack(String result) {
			activity.dismissLoadingDialog();
			activity.hideError();
		
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonResult = new JSONObject(result);
					String returnSign = jsonResult.optString("sign");
					boolean signValid = SignVerifier.verify(result, UnionLoginManager.getInstance(activity).getStoredPublicKey(),
		    				returnSign);
	    		
		    		if (signValid) {
		    			// Unlike the other callbacks, this tests for empty "error" and "exception"
		    			// strings, so a key that is present but empty still counts as success.
		    			if (jsonResult.optString("error").equals("") && jsonResult.optString("exception").equals("")) {
	    				
			    			// optBoolean gives false when "successA" is missing, so a reply
			    			// without it leaves the user as not a friend.
			    			activity.isFriend = jsonResult.optBoolean("successA");
			            	if (jsonResult.optBoolean("successA")) {
			            		activity.sendButton.setText("发消息");
			        		} else {
			        			activity.sendButton.setText("添加到通讯录");
			        		}
		    			
							// The detail request starts only here, after the friend status is
							// known.
							activity.getContactDetail();
							return;
			    		} else {
			    			activity.onRequestError("1004", jsonResult.optString("message"));
			    			return;
			    		}
					} else {
						activity.onRequestError("1004", activity.getString(R.string.check_sign_fail));
						return;
					}
				} catch (JSONException e) {
					// A JSON parse failure falls through to the generic "1004" error below, as
					// does a null or non-JSON reply.
					e.printStackTrace();
				}
			}
			activity.onRequestError("1004", "服务器异常");
		}
	}
}
