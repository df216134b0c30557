/*
 * Shows a fund-product screen on the same layout as the live-product screen, with held and history
 * tabs over a list whose adapter never gets rows. Nothing is requested or parsed here.
 * Pull-to-refresh only stops the refresh animation, tab clicks only restyle the tabs and set
 * holdTabSelected, and the all-earnings entry opens MyEarningsActivity.
 */
package com.elvitor.easylife.activity.financing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.util.DateUtils;
import com.elvitor.easylife.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyOtherProductActivity extends BaseActivity {
	private XListView listView;
	private TextView holdTab, historyTab;
	private boolean holdTabSelected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myliveproduct);
		// Nothing is ever added to this list, so the adapter shows no rows; its keys and view ids
		// match those the other product screens bind.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.list_item_liveproduct, new String[] { "state", "money",
						"yesterdayEar", "allEar" }, new int[] {
						R.id.tv_product_state, R.id.tv_product_money,
						R.id.tv_product_yesterday_earnings,
						R.id.tv_product_all_earnings });

		holdTab = (TextView) findViewById(R.id.tv_hold_assects);
		historyTab = (TextView) findViewById(R.id.tv_history_assects);
		listView = (XListView) findViewById(R.id.listV_myliveproduct);

		listView.setPullLoadEnable(true);
		listView.hideFooter();
		listView.setXListViewListener(new XListView.OnLoadListener() {
			@Override
			public void onLoadMore() {
			}

			@Override
			public void onRefresh() {
				// There is no data to load, so a refresh only ends the animation and updates the
				// time stamp.
				finishRefresh();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (holdTabSelected) {
					// 持有资产
				} else {
					// 历史资产
				}
			}
		});

		listView.setAdapter(adapter);

		setTitle(R.string.mmoney_fund_product);
		showBackButton();

	}

	private void finishRefresh() {
		listView.stopRefresh();
		listView.setRefreshTime(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Tab clicks here rebind nothing; only the holdTabSelected flag and the tab colours and
	 * backgrounds change.
	 */
	@SuppressLint("ResourceAsColor")
	public void onClick(View v) {
		// Created on every click but used only by the all-earnings case, which starts it with no
		// extras.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_hold_assects:
			holdTabSelected = true;
			holdTab.setTextColor(Color.RED);
			holdTab.setBackgroundResource(R.drawable.mmoney_tab_background_red);
			historyTab.setTextColor(R.color.dark_gray);
			historyTab.setBackgroundResource(0);
			break;
		case R.id.tv_history_assects:
				holdTabSelected = false;
			historyTab.setTextColor(Color.RED);
			historyTab.setBackgroundResource(R.drawable.mmoney_tab_background_red);
			holdTab.setTextColor(R.color.dark_gray);
			holdTab.setBackgroundResource(0);
			break;
		case R.id.relative_all_earnings: // 累计收益页面
			intent.setClass(this, MyEarningsActivity.class);
			startActivity(intent);
			break;
		}
	}
}
