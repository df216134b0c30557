/*
 * Shows the signed-in user's account details and the linked account for system "ysh", using two
 * sources. onResume reloads the cached LoginModel and refreshViews renders it. onCreate asks the
 * SSO session manager for the account list, and AccountListCallback fills the linked-account row
 * or shows a retry error. Tapping the certification row opens CertificationActivity only while the
 * model says the user is not yet verified.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户信息详情页
 */
public class InfoDetailActivity extends BaseActivity {
	@ViewInject(R.id.tv_name)
	TextView nameText;
	@ViewInject(R.id.tv_accid)
	TextView accountIdText;
	@ViewInject(R.id.tv_truename_confirm)
	TextView trueNameConfirmText;
	@ViewInject(R.id.tv_bindphone)
	TextView bindPhoneText;
	@ViewInject(R.id.tv_bindYsh)
	TextView bindYshText;
	@ViewInject(R.id.tv_bindpAcc)
	TextView bindPaccText;
	@ViewInject(R.id.tv_idcard)
	TextView idCardText;
	// 实名认证箭头
	@ViewInject(R.id.img_next_certification) 
	ImageView certificationArrow;

	/**
	 * The loading dialog shown here is closed by AccountListCallback.callBack when the session
	 * result arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info_detail);
		ViewUtils.inject(this);
		try {
			showLoadingDialog();
			SsoSessionManager.getInstance(this).requestSession(new AccountListCallback());
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cache is read on every resume, not once in onCreate, so the screen shows whatever
		// login model is cached when the user returns from another screen.
		loginModel = (LoginModel) CacheManager.getInstance(this).getSerializable(AppConstant.PRE_LOGIN_MODEL_KEY);
		refreshViews();
	}

	/**
	 * 绘制界面
	 */
	public void refreshViews() {
		showBackButton();
		setTitleText("账户详情");
		if (loginModel != null) {
			// Only "0" counts as unbound; any other value, including null, shows accountId as the
			// bound phone.
			if ("0".equals(loginModel.checkPhone)) {
				bindPhoneText.setText("未绑定");
			} else {
				bindPhoneText.setText(loginModel.accountId);
			}
			accountIdText.setText(loginModel.accountId);
			// checkId "0" gives the blue "verify now" link with its arrow. Any other value, null
			// included, hides the arrow and shows the verified text; onClick uses the same test.
			if ("0".equals(loginModel.checkId)) {
				certificationArrow.setVisibility(View.VISIBLE);
				trueNameConfirmText.setText("立即认证");
				trueNameConfirmText.setTextColor(getResources().getColor(R.color.light_blue));
			} else {
				certificationArrow.setVisibility(View.GONE);
				trueNameConfirmText.setTextColor(getResources().getColor(R.color.black));
				trueNameConfirmText.setText("已实名认证");
			}
			String name = loginModel.accountName;
			// Only null falls back to the placeholder; an empty name sets empty text.
			if (name != null) {
				nameText.setText(name);
			} else {
				nameText.setText("未填写真实姓名");
			}
			String idCardString = loginModel.accountIdCard;
			if (idCardString != null && !"".equals(idCardString)) {
				// IDs shorter than 18 characters are shown whole. Longer ones keep only the first
				// and last character around a fixed 17 asterisks, so an 18-character value shows
				// as 19 characters.
				if (loginModel.accountIdCard.length() < 18) {
					idCardText.setText(loginModel.accountIdCard);
				} else {
					String cardIdPre = loginModel.accountIdCard.substring(0, 1);
					String cardIdSufix = loginModel.accountIdCard.substring(loginModel.accountIdCard.length() - 1,
							loginModel.accountIdCard.length());
					idCardText.setText(cardIdPre + "*****************" + cardIdSufix);
				}
			} else {
				idCardText.setText("未填写身份证号");
			}

		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.realtive_certification:
			// The row opens certification only while checkId is "0". Like refreshViews, this
			// does nothing when loginModel is null.
			if (loginModel != null && "0".equals(loginModel.checkId)) {
				// 实名认证
				Intent toCertification = new Intent(context,
						CertificationActivity.class);
				startActivity(toCertification);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 请求绑定账户回调
	 */
	class AccountListCallback implements UnionHttpConnection.CallbackListener {
		/**
		 * Only results starting with "{" are parsed. A response that has an "sso_error" key
		 * changes nothing. Each account whose systemId is "ysh" writes its accountId, so if
		 * several match, the last one is shown.
		 */
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if (null != result && result.startsWith("{")) {
				hideError();
				try {
					JSONObject json = new JSONObject(result);
					if (!json.has("sso_error")) {
						JSONArray json1 = json.getJSONArray("accounts");
						for (int i = 0; i < json1.length(); i++) {
							JSONObject obj = json1.getJSONObject(i);
							if ("ysh".equals(obj.optString("systemId")))
								bindYshText.setText(obj.optString("accountId"));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// A null or non-JSON result shows an error view whose retry button reopens the
				// loading dialog and sends a new request with a fresh callback, repeating this
				// path.
				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showLoadingDialog();
								try {
									SsoSessionManager.getInstance(
											InfoDetailActivity.this)
											.requestSession(
													new AccountListCallback());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}
		}
	}
}
