/*
 * Shows the details of one charge record, passed as the serializable "cardBean" extra, by filling
 * six text views from its fields. Without a usable extra it renders an empty HosChargeBean
 * instead.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.os.Bundle;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosChargeBean;

public class HosChargeDetailActivity extends BaseActivity {
	@ViewInject(R.id.card_name_tv)
	private TextView cardNameText;
	@ViewInject(R.id.cardno_tv)
	private TextView cardNoText;
	@ViewInject(R.id.amount_tv)
	private TextView amountText;
	@ViewInject(R.id.pay_state_tv)
	private TextView payStateText;
	@ViewInject(R.id.charge_state_tv)
	private TextView chargeStateText;
	@ViewInject(R.id.charge_time_tv)
	private TextView chargeTimeText;

	HosChargeBean charge = new HosChargeBean();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoscharge_detail);
		ViewUtils.inject(this);
		setTitleText("充值详情");
		showBackButton();
		Bundle bundle = getIntent().getExtras();
		// All three checks must pass before the cast; otherwise the fallback bean gives the text
		// views an object to read from.
		if (bundle != null && bundle.containsKey("cardBean") && bundle.getSerializable("cardBean") != null) {
			charge = (HosChargeBean) getIntent().getExtras().getSerializable(
					"cardBean");
		} else {
			charge = new HosChargeBean();
		}
		cardNameText.setText(charge.cardName);
		cardNoText.setText(charge.cardNo);
		// A yuan unit is appended to the amount, so an amount of "50" reads "50元".
		amountText.setText(charge.amount + "元");
		payStateText.setText(charge.payState);
		chargeStateText.setText(charge.hosPayState);
		chargeTimeText.setText(charge.time);
	}
}
