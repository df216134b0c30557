/*
 * Shows the money-management screen with its title and back button, and opens the
 * accumulated-earnings screen when the view with id relative_all_earnings is clicked.
 */
package com.elvitor.easylife.activity.financing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

/**
 * 钱管理界面
 */
public class ManageMoneyActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_managemoney);
		setTitle(R.string.account_manager_money);
		showBackButton();
	}
	
	/**
	 * Public, takes one View, and is not set as a listener in this class; any id other than
	 * relative_all_earnings is ignored.
	 */
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.relative_all_earnings://我的累计收益
			intent.setClass(this, MyEarningsActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
