/*
 * Retry handler that asks the activity to reload prices for the product type of the callback whose
 * request failed.
 */
package com.elvitor.easylife.activity.pay;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

	final PrepaidListCallback callback;

	RetryClickListener(PrepaidListCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		callback.activity.loadProducts(callback.productType);
	}
}
