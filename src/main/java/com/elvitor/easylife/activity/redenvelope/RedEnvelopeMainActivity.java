/*
 * Entry screen for red envelopes: the user types a command to claim one, opens the record screen
 * from the title bar, or goes to the send screen. A claim sends the command through
 * RedEnvelopeManager, and commandCallback handles the reply after checking its sign against the
 * stored public key. A successful claim, or a reply saying the envelope is used up, clears the
 * input and opens the received-envelope detail with the returned dealId. Error code 1000 instead
 * offers to open certification.
 */
package com.elvitor.easylife.activity.redenvelope;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.model.RedEnvelopeManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【抢红包】：首页
 * 
 *
 */
public class RedEnvelopeMainActivity extends BaseActivity {
	
	private EditText commandEdit;
	private TextView sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redenvelopemain);

		commandEdit = (EditText) findViewById(R.id.edit_redenv_command);
		sendButton = (TextView) findViewById(R.id.btn_send_redenvelope);
		RelativeLayout titlelay = (RelativeLayout) findViewById(R.id.title_lv);
		
		//Title Bar 左右图标及标题内容
		titlelay.setBackgroundResource(R.color.red_envelope_main_title);
		showBackButton();
		setTitleText("");
		setRightTextAndListener(R.string.redenvelope_record, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RedEnvelopeMainActivity.this, RedEnvelopeRecordActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		//根据虚拟导航键是否显示，设置布局
		if (SignVerifier.hasNavigationBar(this)) {
			LinearLayout.LayoutParams layparm = (LinearLayout.LayoutParams) sendButton
					.getLayoutParams();
			layparm.topMargin = getResources()
					.getDimensionPixelSize(
							R.dimen.redenvelope_magintop03_has_navigation);
			sendButton.setLayoutParams(layparm);
		}
	}

	/**
	 * Dispatches by view id; any id other than the two handled is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_word_submit:
			// An empty command is ignored with no message; if starting the request throws, only
			// the loading dialog is dismissed and no error is shown.
			if (!commandEdit.getText().toString().equals("")) {
				showLoadingDialog();
				try {
					RedEnvelopeManager.getInstance(RedEnvelopeMainActivity.this).getReveiveCommandRedenv(
							commandEdit.getText().toString(), commandCallback);
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoadingDialog();
				}
			}
			break;
		case R.id.btn_send_redenvelope:// 发红包
			Intent intent = new Intent(RedEnvelopeMainActivity.this, SendRedEnvelopeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 口令监听
	private CallbackListener commandCallback = new CallbackListener() {
		@Override
		public void callBack(String back_result) {
			dismissLoadingDialog();
			// A null or non-JSON reply only shows the network-error toast; unlike the sent-detail
			// screen there is no retry.
			if (back_result != null && back_result.startsWith("{")) {
				try {
					JSONObject all = new JSONObject(back_result);
					String publickey = getSharedPreferences("pkinfo", Activity.MODE_PRIVATE).getString("publickey","");
					boolean signVerify = SignVerifier.verifySign(back_result, publickey,all.optString("sign"));
					if(!signVerify){
						showToastResource(R.string.check_sign_fail);
						return;
					}
					if (all.has("error") || all.has("exception")) {
						// Code 1000 asks the user to go to certification: confirming starts
						// CertificationActivity and closes the dialog, while cancelling only
						// closes it.
						if (all.optString("code").equals("1000")) {
							showConfirmDialog(getResources().getString(R.string.dialog_title_prompt),
									getResources().getString(R.string.certification_msg), 
									"确定", "取消", 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(context, CertificationActivity.class));
											dialog.dismiss();
										}
									}, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						} else {
							showToast(all.optString("message"));
							// The used-up case is detected by matching the message text; the
							// detail screen then gets the state 红包已抢完 along with the dealId.
							if (all.optString("message").contains("红包已抢完")) {
								commandEdit.setText("");
								Intent intent = new Intent(RedEnvelopeMainActivity.this, MyReciveRedEnvelopeActivity.class);
								intent.putExtra("redenv_state", "红包已抢完");
								intent.putExtra("redenv_in_num", all.optString("dealId"));
								startActivity(intent);
							}
						}
					} else {

						// On success the detail screen gets only the dealId, with no state extra.
						commandEdit.setText("");
						Intent intent = new Intent(RedEnvelopeMainActivity.this, MyReciveRedEnvelopeActivity.class);
						intent.putExtra("redenv_in_num", all.optString("dealId"));
						startActivity(intent);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showToastResource(R.string.net_error);
			}
		}
	};
}
