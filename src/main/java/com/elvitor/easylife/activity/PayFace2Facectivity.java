/*
 * Screen with two actions: the paycode view opens MyQRCodeActivity and the scancode view opens the
 * Capture scanner, and clicks that come too fast are dropped.
 */
package com.elvitor.easylife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.myaccount.MyQRCodeActivity;
import com.elvitor.easylife.qrcode.Capture;
import com.elvitor.easylife.util.AppUtil;

public class PayFace2Facectivity extends BaseActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payrightnow);
		setTitleText("当面付");
		showBackButton();
	}

	public void onClick(View view) {
		//快速点击控制
		if(AppUtil.isFastClick()){
			return;
		}
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.paycode:
			intent = new Intent(this, MyQRCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.scancode:
			intent = new Intent(this, Capture.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
