/*
 * Turns a product price list response into ProductPrice objects, stores them in the owning
 * VideoVIPActivity's money lists and redraws its price grid. The loading dialog is closed first
 * whatever the outcome. A null, non-JSON or unparsable response ends in an error view whose retry
 * button, through RetryClickListener, reloads the same product type.
 */
package com.elvitor.easylife.activity.pay;

import com.elvitor.easylife.model.ProductPrice;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PrepaidListCallback implements AsyncHttpRequest.ResultCallback {

	/**
	 * Activity whose fields and views this callback updates; RetryClickListener also reaches it
	 * through this field.
	 */
	final VideoVIPActivity activity;
	/**
	 * Numeric string used as an index into moneyLists, e.g. "1" stores the parsed list at slot 1.
	 */
	final String productType;

	PrepaidListCallback(VideoVIPActivity activity, String productType) {
		this.activity = activity;
		this.productType = productType;
	}

	@Override
	public void callBack(String jsonStr) {

		activity.dismissLoadingDialog();

		// Text starting with neither bracket goes straight to the error view; a JSONException from
		// parsing ends there too.
		if (jsonStr != null && (jsonStr.startsWith("{") || jsonStr.startsWith("["))) {

			try {
				JSONArray jsonArray = new JSONArray(jsonStr);

				List<ProductPrice> list = new ArrayList<ProductPrice>();
				ProductPrice prepaidMembersInfo;

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);

					prepaidMembersInfo = new ProductPrice();
					prepaidMembersInfo.setCostdiscount(jsonObject.optString("costdiscount"));
					prepaidMembersInfo.setCostprice(jsonObject.optString("costprice"));
					prepaidMembersInfo.setFavordiscount(jsonObject.optString("favordiscount"));
					prepaidMembersInfo.setFavorprice(jsonObject.optString("favorprice"));
					prepaidMembersInfo.setOpenFlag(jsonObject.optString("openFlag"));
					prepaidMembersInfo.setPrice(jsonObject.optString("price"));
					prepaidMembersInfo.setProductCode(jsonObject.optString("productCode"));
					prepaidMembersInfo.setProductName(jsonObject.optString("productName"));
					prepaidMembersInfo.setProductType(jsonObject.optString("productType"));

					list.add(prepaidMembersInfo);
				}

				// Resetting the selection and the selected type's index to "0" makes the first
				// entry the chosen one after each load.
				activity.selectedMoney = 0;
				activity.moneyLists.set(Integer.parseInt(productType), list);
				activity.selectedIndices.set(activity.selectedType, "0");

				activity.showMoneyGrid(activity.moneyLists.get(activity.selectedType));

				// Returning here keeps the error view below for failed cases only.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		activity.showError(-1, "网络错误", new RetryClickListener(this));
	}
}
