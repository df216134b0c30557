/*
 * Registers the device for push messages and binds the current user as its alias, or turns push
 * off. register sets the shared registering flag under a lock, so overlapping calls return early.
 * The flag is cleared when registration fails, when re-enabling fails, or when the alias callback
 * answers. On success the device token goes to AppConstant.bindCode. If disable once recorded
 * has_umeng_disable in pkinfo, push is re-enabled first, and then onDeviceTokenReceived attaches
 * the user name as an exclusive alias of type ecpay.
 */
package com.elvitor.easylife.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitor.easylife.constant.AppConstant;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

public class UmengPushManager {
	
	Context context;
	/**
	 * The flag is static, so one flag covers every instance; it stays true from register until one
	 * of the callbacks clears it.
	 */
	static boolean registering= false;
	private Object lock = new Object();

	private static UmengPushManager instance;
	public static UmengPushManager getInstance(Context context){
		if(instance==null){
			instance = new UmengPushManager(context);
		}
		return instance;
	}
	
	public UmengPushManager(Context context) {
		this.context = context;
	}
	
	public void register(){
		
		// The check and the set share the lock, so only one caller starts a registration while
		// another is still in flight.
		synchronized (lock) {
			if(registering){
				return;
			}
			
			registering = true;
		
			final PushAgent mPushAgent = PushAgent.getInstance(context);
			mPushAgent.setDisplayNotificationNumber(0);
			mPushAgent.setPushIntentServiceClass(MyUmengPushIntentService.class);
			
			// PRODUCT_CHANNEL is PRODUCT, so as built this branch is skipped and debug mode stays
			// off.
			if(BuildEnv.TEST.equals(BuildEnv.PRODUCT_CHANNEL)){
				mPushAgent.setDebugMode(true);
			}
			
			mPushAgent.register(new IUmengRegisterCallback() {
			    @Override
			    public void onSuccess(String deviceToken) {
			    	AppConstant.bindCode = deviceToken;
			    	
			    	// 先打开，然后注册device token
			    	SharedPreferences prefs = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
					// This flag is written by disable, so the agent is enabled again before the
					// alias is bound.
					boolean hasUmengDisable = prefs.getBoolean("has_umeng_disable", false);
					if(hasUmengDisable){
						mPushAgent.enable(new IUmengCallback() {
							
							@Override
							public void onSuccess() {
								onDeviceTokenReceived(mPushAgent, deviceToken);
							}
							
							@Override
							public void onFailure(String arg0, String arg1) {
								registering = false;
							}
						});
					}else{
						onDeviceTokenReceived(mPushAgent, deviceToken);
					}
			    }

			    @Override
			    public void onFailure(String s, String s1) {
			    	registering = false;
			    }
			});
		}
	}
	
	final void onDeviceTokenReceived(final PushAgent pushAgent,String deviceToken){
		AppConstant.bindCode = deviceToken;
    	
		SharedPreferences user = context.getSharedPreferences("unionuserinfo", Context.MODE_PRIVATE);
		String userId = user.getString("name", "");
		// The user name comes from unionuserinfo, or from userinfo when that one is blank or only
		// whitespace. If both are empty, an empty alias is sent.
		if("".equals(userId.trim())){
			SharedPreferences comuser = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			userId = comuser.getString("name", "");
		}
		String id = userId;
		pushAgent.addExclusiveAlias(id,"ecpay", new UTrack.ICallBack() {
			
			@Override
			public void onMessage(boolean arg0, String arg1) {
				// The flag is cleared whether or not the alias call succeeded, since the boolean
				// result is not checked.
				registering = false;
			}
		});
	}
	
	public void disable(){
		final PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.disable(new IUmengCallback() {
			
			@Override
			public void onSuccess() {
				SharedPreferences prefs = context.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("has_umeng_disable", true);
				// commit writes synchronously, so the flag is stored before a later register reads
				// it.
				editor.commit();
			}
			
			// On failure nothing is saved, so a later register will not try to re-enable push.
			@Override
			public void onFailure(String arg0, String arg1) {
				
			}
		});
	}

	

}
