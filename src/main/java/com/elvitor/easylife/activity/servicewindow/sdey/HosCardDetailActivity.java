/*
 * Shows the owner and number of the card passed in the "cardInfo" extra. The right-hand menu image
 * opens `HosCardMenuActivity` for the same card with request 1003. A RESULT_OK from that menu is
 * passed straight back to the caller, and `HosCardActivity` reloads its list on RESULT_OK.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;

public class HosCardDetailActivity extends BaseActivity {
	@ViewInject(R.id.name_tv)
	private TextView ownerText;
	@ViewInject(R.id.card_tv)
	private TextView cardNoText;
	/**
	 * Replaced by the card taken from the extras in `onCreate`.
	 */
	HosCardBean cardInfo = new HosCardBean();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoscard_detail_layout);
		ViewUtils.inject(this);
		cardInfo = (HosCardBean) getIntent().getExtras()
				.getSerializable("cardInfo");
		// If the extra holds no card, the views and the menu button are left unset.
		if(cardInfo!=null){
			initViews();
		}
	}
	private void initViews() {
		setTitleText("一卡通");
		showBackButton();
		ownerText.setText(cardInfo.cardOwner);
		cardNoText.setText(cardInfo.cardNo);
		setRightImage(R.drawable.hos_menu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HosCardDetailActivity.this,
						HosCardMenuActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("cardInfo", cardInfo);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1003);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; the screen closes and reports RESULT_OK to its caller.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} 
	}
}
