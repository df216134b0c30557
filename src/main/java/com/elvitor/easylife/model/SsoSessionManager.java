/*
 * Sends single sign-on requests. requestSession reports the session id saved under ssosessionid in
 * the pkinfo preferences, and login binds an account, password and systemId to that same id. Both
 * send plain, unencrypted JSON after a data#,# prefix through a new UnionHttpConnection and pass
 * the answer to the caller's CallbackListener. If no id has been saved, an empty string is sent in
 * its place.
 */
package com.elvitor.easylife.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.UnionHttpConnection.CallbackListener;

import org.json.JSONObject;

public class SsoSessionManager {
	
	/**
	 * Created once by getInstance; later Context arguments are not used for the shared instance.
	 */
	private static SsoSessionManager instance = null;
	private Context context;
	private SharedPreferences prefs;
	public static final int CODE_100=100;
	public static final int CODE_101=101;
	public static final int CODE_102=102;
	
	public SsoSessionManager(Context context) {
		this.context = context;
	}

	public static SsoSessionManager getInstance(Context context) {
		if(instance == null){
			instance = new SsoSessionManager(context);
		}
		return instance;
	}
	
	//申请sessionId
	public void requestSession(CallbackListener listener) throws Exception{
		// Preferences are looked up on every call, so an id saved between calls is picked up by
		// the next request.
		prefs = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		JSONObject json = new JSONObject();
		json.put("sessionId", prefs.getString("ssosessionid", ""));
		String data=json.toString();
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		// For example, with no saved id the body is data#,#{"sessionId":""}.
		unionHttpConnection.execute(ServerUrls.getInstance().ssoGetAccountUrl(), "data#,#"+data, listener);
	}
	
	//绑定及登录
	public void login(String accountId,String password,String systemId,CallbackListener listener) throws Exception{
		prefs = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		
		JSONObject json = new JSONObject();
		json.put("accountId", accountId);// union用户绑定名
		json.put("sessionId", prefs.getString("ssosessionid", ""));// 绑定sessionId
		json.put("systemId", systemId);// 系统Id
		json.put("password", password);// union登录密码
		String data=json.toString();
		UnionHttpConnection unionHttpConnection = new UnionHttpConnection(context);
		// The password is placed in the same plain JSON string as the other fields, and a
		// different URL from requestSession is used.
		unionHttpConnection.execute(ServerUrls.getInstance().ssoBindAccountUrl(), "data#,#"+data, listener);
	}
}
