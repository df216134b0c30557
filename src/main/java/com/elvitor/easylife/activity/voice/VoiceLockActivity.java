/*
 * Screen for turning a voice lock and voice verification on or off, backed by a remote voiceprint
 * service and the "voice" shared preferences. On create it checks the microphone permission, then
 * fetches an access token, whose callback queries whether a voiceprint exists for the logged-in
 * account; that second callback sets both switches from saved preferences and creates the
 * preferences editor. Click handlers test that editor for null to tell whether the voiceprint
 * response has arrived, and show a retry error when it hasn't. onRestart repeats only the
 * voiceprint query with the stored token, so returning from the recording or verification screens
 * refreshes the state.
 */
package com.elvitor.easylife.activity.voice;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.voice.VoiceExistedBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.PermissionPrefs;
import com.elvitor.easylife.util.SignVerifier;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceLockActivity extends BaseActivity implements OnClickListener {
	
	private Button voiceButton;
	private Button verifyButton;
	private LinearLayout resetLayout;
	private LinearLayout checkLayout;
	private LinearLayout showLayout;
	private TextView contentText;
	private TextView remindMessageView;
	private TextView sureView;
	private SharedPreferences preferences5;
	private Editor preferencesEditor;
	/**
	 * Lock switch state; loaded from the "openButton" preference only when a voiceprint exists,
	 * and changed by btn_voice clicks.
	 */
	private boolean lockOpened = false;
	/**
	 * verifyOn holds the value a verify click just wrote, while verifyEnabled is what was read
	 * from "voiceVerify" before it.
	 */
	private boolean verifyOn = false;
	private boolean verifyEnabled;
	
	/**
	 * Built in initViews, so it exists before onCreate's permission check may show it; its confirm
	 * view closes the whole activity.
	 */
	private AlertDialog permissionDialog;
	
	/**
	 * Shared by both callbacks and the click handlers: holds the access token, interval,
	 * voiceprint id and existed flag from the server.
	 */
	private VoiceExistedBean voiceBean = new VoiceExistedBean();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_lock);
		initViews();
		bindListeners();
		
		if (ContextCompat.checkSelfPermission(VoiceLockActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// The flag is true when, at an earlier request, the system had no rationale to show;
			// if it still shows none, no new request is made and the dialog asks the user to
			// enable the permission.
			if (PermissionPrefs.getInstance().getBoolean("voicepermission") && !ActivityCompat.shouldShowRequestPermissionRationale(VoiceLockActivity.this,Manifest.permission.RECORD_AUDIO)) {
				if (permissionDialog != null) {
					permissionDialog.show();
				}
			}  else {// 未申请的权限
				// Stores the rationale state as it is before this request, for the check above on
				// the next launch. Example: first launch, rationale false, so the flag becomes
				// true and the request proceeds.
				PermissionPrefs.getInstance().putBoolean("voicepermission",!ActivityCompat.shouldShowRequestPermissionRationale(VoiceLockActivity.this,Manifest.permission.RECORD_AUDIO));
				// Request code 1 is the case handled in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(VoiceLockActivity.this,new String[] { Manifest.permission.RECORD_AUDIO }, 1);
			}
		}
		// The token request starts whatever the permission outcome; without network a toast and a
		// retry error view are shown, and the retry re-runs the token request.
		if (SignVerifier.isNetworkConnected(context)) {
			requestAccessToken();
		} else {
			Toast.makeText(context, "请检查您的网络", Toast.LENGTH_SHORT).show();
			showError(-1,getString(R.string.no_return_data_error),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							requestAccessToken();
						}
					});
		}
	}
	
	private void requestAccessToken() {
		// Builds the parameter string get2 takes: names and values joined by the "#,#" separator,
		// the same format requestVoiceInfo uses.
		StringBuilder str = new StringBuilder();
		str.append("grant_type").append("#,#").append("app_credential").append("#,#")
				.append("app_id").append("#,#").append("#,#")
				.append("app_secret").append("#,#").append("#,#");

		// This loading dialog is closed at the start of AccessTokenCallback.
		showLoadingDialog();
		new AsyncHttpRequest(this).get2(
				ServerUrls.getInstance().secureAccessTokenUrl(),
				str.toString(), new AccessTokenCallback());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onRestart()
	{	super.onRestart();
		// Only the voiceprint query is repeated, reusing the token kept in voiceBean; the offline
		// retry also re-runs just that query.
		if (SignVerifier.isNetworkConnected(context)) {
			requestVoiceInfo();
		} else {
			Toast.makeText(context, "请检查您的网络", Toast.LENGTH_SHORT).show();
			showError(-1,
					getString(R.string.no_return_data_error),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							requestVoiceInfo();
						}
					});
		}
	}
	
	private void requestVoiceInfo(){
		String paramKey = "access_token#,#";
		// Pairs the stored access token with the logged-in account id, which is sent as the
		// voiceprint id.
		String paramValue = voiceBean.getAccess_token() + "#,#";
		String paramKey1 = "voiceprint_id#,#";
		String paramValue1 = BaseActivity.loginModel.accountId + "#,#";
		new AsyncHttpRequest(VoiceLockActivity.this).get2(
				ServerUrls.getInstance().secureIfExistedUrl(),
				paramKey + paramValue+paramKey1+paramValue1, 
				new VoiceInfoCallback());

	}
	
	/**
	 * Handles the token response: stores the token and interval, then chains straight into
	 * requestVoiceInfo.
	 */
	class AccessTokenCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			
			// "none" gets a retry error; since it does not start with '{', the JSON branch below
			// is skipped. A null result does nothing at all.
			if("none".equals(result)){
				showError(-1,
						VoiceLockActivity.this.getString(R.string.no_return_data_error),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								requestAccessToken();
							}
						});
			}
			
			if(result != null && result.startsWith("{")){
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					// A body with "actionErrors" only has its message toasted; any error view
					// stays as it was and nothing is stored.
					if(jo.has("actionErrors")){
						showToast(jo.getString("message"));
						return;
					}
					
					hideError();
					voiceBean.setAccess_token(jo.optString("access_token"));
					voiceBean.setInterval(jo.optInt("interval"));
					// Started only after the token is stored, because the voiceprint query sends
					// it.
					requestVoiceInfo();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	/**
	 * Handles the voiceprint query: records whether a voiceprint exists, sets both switches from
	 * preferences and creates the editor the click handlers need.
	 */
	class VoiceInfoCallback implements AsyncHttpRequest.ResultCallback {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			
			if("none".equals(result)){
				showError(-1,
						VoiceLockActivity.this.getString(R.string.no_return_data_error),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The retry starts again from the token request, not just this
								// query.
								requestAccessToken();
							}
						});
			}
			
			if(result != null && result.startsWith("{")){
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					if(jo.has("actionErrors")){
						showToast(jo.getString("message"));
						return;
					}
					hideError();
					
					voiceBean.setVoiceprint_id(jo.optString("voiceprint_id"));
					voiceBean.setExisted(jo.optBoolean("existed"));
					
					/*判断openButton按钮是否为打开状态，*/
					 preferences5 = getSharedPreferences("voice", Context.MODE_PRIVATE);
					 // From here on preferencesEditor is non-null, which onClick treats as the
					 // sign that server state has loaded.
					 preferencesEditor = preferences5.edit();
					// The saved lock state counts only when a voiceprint exists, and is written
					// back unchanged. Without one the switch is drawn off, but neither lockOpened
					// nor the preference changes.
					if(voiceBean.getExisted()){
						 preferences5 = getSharedPreferences("voice", Context.MODE_PRIVATE);
					  lockOpened = preferences5.getBoolean("openButton", false);
					  if(lockOpened){
				voiceButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_on));
					contentText.setText(R.string.setting_voice_lock_open);
					preferencesEditor.putBoolean("openButton", lockOpened);
					preferencesEditor.commit();
					showLayout.setVisibility(android.view.View.VISIBLE);
					  }else {
						  voiceButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_off));
							contentText.setText(R.string.setting_voice_lock_close);
							preferencesEditor.putBoolean("openButton", lockOpened);
							preferencesEditor.commit();
							showLayout.setVisibility(android.view.View.GONE);	
					}
					}else{
						 voiceButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_off));	
							contentText.setText(R.string.setting_voice_lock_close);
							showLayout.setVisibility(android.view.View.GONE);	
							
					}
					
					
					//判断验证是否被打开
					 preferences5 = getSharedPreferences("voice", Context.MODE_PRIVATE);
					 // The verify switch follows the saved preference whether or not a voiceprint
					 // exists.
					 verifyEnabled=preferences5.getBoolean("voiceVerify", false);
					if(verifyEnabled){
						verifyButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_on));
					}else{
						verifyButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_off));
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	private void initViews() {
		setTitle(R.string.setting_voice_lock);
		showBackButton();
		voiceButton = (Button)findViewById(R.id.btn_voice);
		verifyButton = (Button)findViewById(R.id.btn_verify_voice);
		resetLayout = (LinearLayout) findViewById(R.id.ll_voice_lock_reset);
		checkLayout = (LinearLayout) findViewById(R.id.ll_voice_lock_check);
		showLayout = (LinearLayout) findViewById(R.id.ll_voice_lock_show);
		contentText = (TextView)findViewById(R.id.tv_voice_content);
		
		// The dialog's views are inflated once here and reused each time permissionDialog is
		// shown.
		View dialogView = LayoutInflater.from(VoiceLockActivity.this).inflate(R.layout.dialog_view, null);
		remindMessageView = (TextView)dialogView.findViewById(R.id.tv_show_remind_message);
		sureView = (TextView) dialogView.findViewById(R.id.tv_dialog_view_sure);
		remindMessageView.setText("录音权限被关闭，请开启权限后重试");
		
		permissionDialog = new AlertDialog.Builder(VoiceLockActivity.this).setView(dialogView).create();
		// Touching outside won't close it, so the only way out is the confirm view, which ends the
		// activity.
		permissionDialog.setCanceledOnTouchOutside(false);
		sureView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				VoiceLockActivity.this.finish();				
			}
		});
	}

	/**
	 * showLayout gets no listener; only its visibility follows the lock state.
	 */
	private void bindListeners() {
		voiceButton.setOnClickListener(this);
		verifyButton.setOnClickListener(this);
		resetLayout.setOnClickListener(this);
		checkLayout.setOnClickListener(this);
	}

	public static void launch(Context context) {
		Intent intent = new Intent(context, VoiceLockActivity.class);
		context.startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.ll_voice_lock_check:
				// Verification needs a stored voiceprint; otherwise the user is asked to record
				// one first, and the current token is passed to the recording screen.
				if(voiceBean.getExisted()){
					VerifyVoiceActivity.startWithTag(this, "voicelock");
				}else{
					showConfirmDialog("声音预留", "请先进行声音预留", "确定", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();	
							RecordVoiceActivity.launch(VoiceLockActivity.this,voiceBean.getAccess_token());
							
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				break;
			//重置声音
			case R.id.ll_voice_lock_reset:
				// Reset opens the recording screen with the "reset" tag whether or not a
				// voiceprint exists.
				RecordVoiceActivity.launchWithTag(this, "reset",voiceBean.getAccess_token());
				break;
			//声音锁
			case R.id.btn_voice:
				// Turning on: the switch is drawn on at once, then the result depends on whether a
				// voiceprint exists and whether voiceprint info has loaded.
				if(!lockOpened){
					 voiceButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_on));	
				     if(voiceBean.getExisted()){
				    	 if(preferencesEditor!=null){
					contentText.setText(R.string.setting_voice_lock_open);
					showLayout.setVisibility(android.view.View.VISIBLE);
					lockOpened = true;
					preferencesEditor.putBoolean("openButton", lockOpened);
					preferencesEditor.commit();
				    	 }else{
				    		 showError(-1, 
											VoiceLockActivity.this.getString(R.string.no_return_data_error),
						                    new OnClickListener() {										
										     @Override
						                     public void onClick(View v) {
											 requestAccessToken();
											 }
										    });
				              }
				     }else{
				          // No voiceprint: confirm opens recording and saves the existed flag as
				          // it stands at the click as the lock state; cancel redraws the switch
				          // off and saves false. Both show the retry error if voiceprint info has
				          // not loaded.
				          showConfirmDialog("声音预留", "请先进行声音预留", "确定", "取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(preferencesEditor!=null){
										RecordVoiceActivity.launch(VoiceLockActivity.this,voiceBean.getAccess_token());
										dialog.dismiss();
										lockOpened=voiceBean.getExisted();
										preferencesEditor.putBoolean("openButton", lockOpened);
										preferencesEditor.commit();
										
										}else{
											dialog.dismiss();
								    		 showError(-1, 
													VoiceLockActivity.this.getString(R.string.no_return_data_error),
								                     new OnClickListener() {										
												     @Override
								                    public void onClick(View v) {
													requestAccessToken();
													 }
												    });	
										}

						 		}
				   },new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(preferencesEditor !=null){
									dialog.dismiss();
									voiceButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_off));
									contentText.setText(R.string.setting_voice_lock_close);
									
									lockOpened = false;
									preferencesEditor.putBoolean("openButton", lockOpened);
									preferencesEditor.commit();

									
								}else{
									
									dialog.dismiss();
						    		 showError(-1, 
											VoiceLockActivity.this.getString(R.string.no_return_data_error),
						                     new OnClickListener() {										
										     @Override
						                    public void onClick(View v) {
											requestAccessToken();
											 }
										    });	
								}
								
							}
						});
					}
				}else{
					// Turning off needs loaded voiceprint info; it hides the options layout and
					// saves false.
					if(preferencesEditor !=null){
						 voiceButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_off));
				         contentText.setText(R.string.setting_voice_lock_close);
				         showLayout.setVisibility(android.view.View.GONE);
				         lockOpened = false;
				         preferencesEditor.putBoolean("openButton", lockOpened);
				         preferencesEditor.commit();
					}else{
						
			    		 showError(-1, VoiceLockActivity.this.getString(R.string.no_return_data_error),
	                     new OnClickListener() {										
					     @Override
	                    public void onClick(View v) {
						requestAccessToken();
						 }
					    });	
					}

					
				}
				break;
			//声音登录
			case R.id.btn_verify_voice:
				 // Toggles from the saved preference rather than a field. Example: stored false,
				 // so the switch is drawn on and true saved; the next click reads true, draws it
				 // off and saves false. Before voiceprint info loads a click changes nothing.
				 preferences5 = getSharedPreferences("voice", Context.MODE_PRIVATE);
				 verifyEnabled=preferences5.getBoolean("voiceVerify", false);
				 if(!verifyEnabled){
					if(preferencesEditor!=null){
					verifyButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_on));	
					verifyOn=true;
					preferencesEditor.putBoolean("voiceVerify", verifyOn);
					preferencesEditor.commit();	
					} 
				}else{
					if(preferencesEditor !=null){
				    verifyButton.setBackground(VoiceLockActivity.this.getResources().getDrawable(R.drawable.voice_switch_off));
				     verifyOn=false;
				     preferencesEditor.putBoolean("voiceVerify", verifyOn);
				     preferencesEditor.commit();	
						
					}
					
					
				}
				break;
				
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		// 麦克风权限回调
			case 1:	
				// Only a denial of the requested permission shows the blocking dialog; a grant
				// needs no action, as the token request was already started in onCreate.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
					permissionDialog.show();
				}
				break;
		}
	}
	
}
