/*
 * Shows the balance of the default card cached under `AppConstant.DEFAULT_CARD`. If that card is
 * missing, or its id, number or owner is empty, a dialog offers to open the card list with
 * `fromFlag` "1". A RESULT_OK from that list runs `refreshCardInfo` again, which re-reads the
 * cache. When a card is present, its number is used to request the balance. The first record of
 * the reply's data fills the balance and total fields.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBalanceBean;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 一卡通余额
 */
public class HosCardBalanceActivity extends BaseActivity {
	@ViewInject(R.id.tv_name)
	TextView ownerText;
	@ViewInject(R.id.card_no)
	TextView cardNoText;
	@ViewInject(R.id.tv_balance)
	TextView balanceText;
	@ViewInject(R.id.tv_all)
	TextView totalText;

	/**
	 * Holds `zhye` from the latest successful reply.
	 */
	String balance = "";// 余额
	String cardId = "";
	String cardNo = "";
	String cardOwner = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoscard_balance_layout);
		ViewUtils.inject(this);

		refreshCardInfo();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; re-reading the cache picks up a default card set on the
		// list screen.
		if (resultCode == RESULT_OK) {
			refreshCardInfo();
		}
	}

	private void refreshCardInfo() {
		showBackButton();
		setTitleText("一卡通余额");
		HosCardBean bean = (HosCardBean) CacheManager.getInstance(this)
				.getSerializable(AppConstant.DEFAULT_CARD);
		// Only empty strings count as missing here; the charge screen does not require the owner.
		if (bean == null || "".equals(bean.cardId) || "".equals(bean.cardNo)
				|| "".equals(bean.cardOwner)) {
			showConfirmDialog("",
					getResources().getText(R.string.unbind_hoscard).toString(),
					"确定", "取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							Intent intent = new Intent(
									HosCardBalanceActivity.this,
									HosCardActivity.class);
							// `fromFlag` "1" makes the list screen return RESULT_OK on exit, which
							// leads back into `onActivityResult` here.
							intent.putExtra("fromFlag", "1");
							startActivityForResult(intent, 1001);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});

		} else {
			cardNo = bean.cardNo;
			cardId = bean.cardId;
			cardOwner = bean.cardOwner;
			cardNoText.setText(cardNo);
			ownerText.setText(cardOwner);

			queryBalance();
		}
	}

	/**
	 * 余额查询
	 */
	private void queryBalance() {
		showLoadingDialog();
		// The request is sent only when `cardId` is non-empty, but the URL is built from `cardNo`.
		if (cardId != null && !"".equals(cardId)) {
			String url = ServerUrls.getInstance().moneyLeftUrl(cardNo);
			new AsyncHttpRequest(this).get2(url, "",
					new BalanceResponseCallback());
		}
	}

	/**
	 * 金额查询响应
	 */
	class BalanceResponseCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// Any non-empty reply is accepted here; a null or empty one shows an error whose retry
			// calls `queryBalance` again.
			if (result != null && !"".equals(result)) {
				hideError();
			} else {
				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideError();
								queryBalance();
							}
						});
				return;
			}
			try {
				// The reply must be a JSON array whose first object carries "code" and, on
				// success, a "data" array.
				JSONArray jaArray = new JSONArray(result);
				JSONObject json = jaArray.getJSONObject(0);
				// Code "-1" shows the server's message in a dialog and leaves the balance fields
				// unchanged.
				if ("-1".equals(json.getString("code")))// 错误
				{
					showSimpleDialog("", json.getString("message"), "确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
				} else {
					// The "data" array is turned back into text so Gson can map it onto
					// `HosCardBalanceBean`. Only the first element is shown: data
					// `[{"zhye":"12.5","ljfy":"30"}]` shows "12.5元" and "30元".
					String data = json.getJSONArray("data").toString();
					Gson gson = new Gson();
					ArrayList<HosCardBalanceBean> list = new ArrayList<HosCardBalanceBean>();
					if (data != null && !"".equals(data)) {
						list = gson.fromJson(data,
								new TypeToken<ArrayList<HosCardBalanceBean>>() {
								}.getType());
						if (list != null && !list.isEmpty()) {
							balance = list.get(0).zhye;
							balanceText.setText(balance + "元");
							totalText.setText(list.get(0).ljfy + "元");
						}
					}
				}

			} catch (JSONException e) {
				// A missing key or malformed JSON ends up here, and the views keep their previous
				// text.
				e.printStackTrace();
			}
		}
	}
}
