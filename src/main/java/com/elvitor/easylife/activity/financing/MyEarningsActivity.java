/*
 * Shows a fixed list of ten earnings rows. Each row is built from the same index of three parallel
 * string arrays and bound by a SimpleAdapter to the three TextViews of list_item_myearnings. The
 * screen also sets its title and back button.
 */
package com.elvitor.easylife.activity.financing;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的累计收益界面
 */
public class MyEarningsActivity extends BaseActivity {
	private ListView earningsList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myearnings);
		
		/**--------------收益列表开始----------------**/
		String[] date={"2015-09-10","2015-09-11","2015-09-12","2015-09-12","2015-09-12","2015-09-12","2015-09-12","2015-09-12","2015-09-12","2015-09-12"};
		// The loop runs over date.length, so earnings and earnings_source each need at least that
		// many entries.
		String[] earnings={"1.2457","1.3456","1.1254","1.1254","1.1254","1.1254","1.1254","1.1254","1.1254","1.1254"};
		String[] earnings_source={"活期","定期","基金","股票","P2P","活期","定期","基金","股票","P2P"};
		// Each row map uses the keys date, rate and state, which must match the from-keys given to
		// the SimpleAdapter.
		List<Map<String,Object>> listItem=new ArrayList<Map<String,Object>>();
		for(int i=0;i<date.length;i++){
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("date", date[i]);
			map.put("rate", earnings[i]);
			map.put("state", earnings_source[i]);
			listItem.add(map);
		}
		// From-keys and view ids pair by position: date goes to tv_date, rate to tv_earnings and
		// state to tv_earnings_source.
		SimpleAdapter adapter=new SimpleAdapter(
				MyEarningsActivity.this,
				listItem, 
				R.layout.list_item_myearnings,
				new String[]{"date","rate","state"},
				new int[]{R.id.tv_date,R.id.tv_earnings,R.id.tv_earnings_source});
		// Looked up after setContentView, which must come first for findViewById to find the list.
		earningsList=(ListView)findViewById(R.id.listV_myearnings);
		earningsList.setAdapter(adapter);
		/**--------------收益列表结束----------------**/
		
		
		/**---------------title 开始------------------**/
		setTitle(R.string.myearnings_title);
		/**---------------title 结束------------------*/
		showBackButton();
	}
}
