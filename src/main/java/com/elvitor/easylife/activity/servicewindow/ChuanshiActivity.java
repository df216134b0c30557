/*
 * Shows two entry panels whose target pages come from a signed information list fetched on
 * creation. The response is used only if SignVerifier confirms its "sign" field against the public
 * key stored in the "pkinfo" preferences. Each "infolist" item then becomes a ChuanshiBean. The
 * first bean feeds the activity panel and the second feeds the business culture panel, each opened
 * in CommenWebActivity. A panel whose bean has not loaded shows the no-network toast.
 */
package com.elvitor.easylife.activity.servicewindow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.CommenWebActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.ChuanshiBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.network.JsonRequestHelper;
import com.elvitor.easylife.util.network.RequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChuanshiActivity extends BaseActivity {
	@ViewInject(R.id.activity_layout)
	private LinearLayout activityLayout;
	@ViewInject(R.id.business_culture)
	private LinearLayout businessCultureLayout;
	/**
	 * Null until the first response arrives. Each response replaces it with a fresh list, so a
	 * failed signature check or an unparsable body leaves it empty.
	 */
	ArrayList<ChuanshiBean> beanList;
	private String requestUrl = ServerUrls.getInstance().ecmInformationListUrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chuanshi_layout);
		ViewUtils.inject(this);
		loadChuanshiList();
		setupClickListeners();
	}

	private void setupClickListeners() {
		setTitleText("晨光咖啡");
		showBackButton();
		activityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs at least one loaded bean. The activity page is taken from position 0 of
				// infolist.
				if (beanList != null && beanList.size() > 0 && !"".equals(beanList.get(0))){
					Intent intent = new Intent(ChuanshiActivity.this, CommenWebActivity.class);
					intent.putExtra("title", "店庆活动");
					intent.putExtra("url", beanList.get(0).clickUrl);
					startActivity(intent);
				} else {
					showToast(getString(R.string.no_network_connection));
				}

			}
		});
		businessCultureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs at least two beans, because the culture page is the second item.
				if (beanList != null && beanList.size() > 1 && !"".equals(beanList.get(1))) {
					Intent intent = new Intent(ChuanshiActivity.this, CommenWebActivity.class);
					intent.putExtra("title", "企业文化");
					intent.putExtra("url", beanList.get(1).clickUrl);
					startActivity(intent);
				}else {
					showToast(getString(R.string.no_network_connection));
				}

			}
		});
	}
	private void loadChuanshiList() {
		showLoading();
		JsonRequestHelper.requestString(this,
				requestUrl, new JsonRequestHelper.ResponseCallback() {
					@Override
					public void onSuccess(String response) {
						beanList = new ArrayList<ChuanshiBean>();
						hideLoading();
						// A body that is null or does not start with "{" leaves beanList empty and
						// shows no error.
						if (response != null && response.startsWith("{")) {
							new JSONTokener(response);
							try {
								JSONObject jo = new JSONObject(response);
								String publickey = getSharedPreferences("pkinfo", 0).getString("publickey", "");
								if (SignVerifier.verifySign(response, publickey, jo.optString("sign"))) {
									JSONArray jsonArray = jo.optJSONArray("infolist");
									for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
										JSONObject jsonElement = jsonArray.getJSONObject(i);
										ChuanshiBean bean = new ChuanshiBean();
										// getString throws when "ClickUrl" or "id" is missing. The
										// loop then ends in the catch below, and only the beans
										// added so far are kept.
										bean.clickUrl = jsonElement.getString("ClickUrl");
										bean.id = jsonElement.getString("id");
										beanList.add(bean);
									}
								} else {
									showErrorResource(-1, R.string.check_sign_fail, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											loadChuanshiList();
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new JsonRequestHelper.TimeOutCallback() {
					@Override
					public void onFailure(String errorMsg) {
						hideLoading();
						showErrorResource(-1, R.string.no_network_connection, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Hides the error view, then fetches the list again behind the
								// loading indicator.
								hideError();
								loadChuanshiList();
							}
						});
					}
				}, RequestManager.getInstance(this).getRequestQueue());
	}
}
