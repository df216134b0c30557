/*
 * Service hub screen where each of four injected rows launches a screen when clicked. Three rows
 * open dedicated activities, and the fourth opens CommenWebActivity with a URL from ServerUrls.
 * The back key is intercepted to go to the home screen instead of closing this activity.
 */
package com.elvitor.easylife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.servicewindow.ChuanshiActivity;
import com.elvitor.easylife.activity.servicewindow.ExamActivity;
import com.elvitor.easylife.activity.servicewindow.sdey.SecondHospitalActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;

public class ServiceActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(R.id.hospital_linear) private LinearLayout hospitalLinear;
	@ViewInject(R.id.chuanshi_linear) private LinearLayout chuanshiLinear;
	@ViewInject(R.id.lianhang_linear) private LinearLayout lianhangLinear;
	@ViewInject(R.id.ll_exam) private LinearLayout examLinear;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		// ViewUtils.inject fills the @ViewInject fields from the layout just set, so it must run
		// after setContentView and before the setOnClickListener calls below, which would
		// otherwise hit null fields.
		ViewUtils.inject(this);
		initTitle();
		hospitalLinear.setOnClickListener(this);
		chuanshiLinear.setOnClickListener(this);
		lianhangLinear.setOnClickListener(this);
		examLinear.setOnClickListener(this);
	}
	
	public void initTitle() {
		setTitleText("服务");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hospital_linear:
			Intent intent = new Intent(ServiceActivity.this,SecondHospitalActivity.class);
			startActivity(intent);
			break;
		
		case R.id.chuanshi_linear:
			Intent intent1 = new Intent(ServiceActivity.this,ChuanshiActivity.class);
			startActivity(intent1);
			break;
		case R.id.lianhang_linear:
			// The title and url extras tell CommenWebActivity what to show; ServerUrls supplies
			// the address.
			Intent intent2 = new Intent(this,CommenWebActivity.class);
			intent2.putExtra("title", "服务中心");
			intent2.putExtra("url", ServerUrls.getInstance().apkServiceCenterUrl());
			startActivity(intent2);
			break;
			
		case R.id.ll_exam:
			Intent intent3 = new Intent(ServiceActivity.this,ExamActivity.class);
			startActivity(intent3);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here: it sends the home intent, sets
		// AppConstant.unionBindFlag and returns true, so the activity is not finished. Repeated
		// events from a held key fall through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
			mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mHomeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(mHomeIntent);
			AppConstant.unionBindFlag = true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
