/*
 * Shows the detail screen for a Product passed in the launching intent under the key "product",
 * with three tabs whose entries are lists of title/content maps built in onCreate. onCreate fills
 * the three lists, shows the first tab and registers this activity as the click listener. When a
 * tab is tapped, onClick restyles all three tab labels, sets a new ItemAdapter over that tab's
 * list and calls adjustListViewHeight to resize the list. The related-data link and its divider
 * are visible only on the second tab. The apply button passes the same product on to
 * MMoneyBuyActivity.
 */
package com.elvitor.easylife.activity.financing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 必赢详情页
 */
public class MSurelyWinActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.auto_redemption_linear)
	private LinearLayout autoRedemptionLayout;
	
	@ViewInject(R.id.survey_tv)
	private TextView surveyTv;
	@ViewInject(R.id.describe_tv)
	private TextView describeTv;
	@ViewInject(R.id.fund_approve_tv)
	private TextView fundApproveTv;
	
	@ViewInject(R.id.related_data_tv)
	private TextView relatedDataTv;
	
	@ViewInject(R.id.apply_btn)
	private Button applyBtn;
	
	@ViewInject(R.id.project_info_lv)
	private ListView projectInfoListView;
	
	@ViewInject(R.id.relate_devider)
	private View relateDivider;
	
	
	/**
	 * A new ItemAdapter replaces this one on every tab switch; the old one is not updated in
	 * place.
	 */
	ItemAdapter adapter;
	private Product product;
	
	/**
	 * Each map holds the keys "title" and "content", which ItemAdapter reads. The entries must be
	 * HashMaps, because ItemAdapter.getView casts them to that type.
	 */
	List<Map<String, String>> surveyItems = new ArrayList<Map<String,String>>();
	List<Map<String, String>> describeItems = new ArrayList<Map<String,String>>();
	List<Map<String, String>> fundItems = new ArrayList<Map<String,String>>();
	
	private int defaultTab = -1; // 0项目勘测 1项目描述 2资金审批
	/**
	 * Index of the tab on screen, from 0 to 2 in the order given in the comment above; only
	 * onClick changes it.
	 */
	private int selectedTab = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msurely_win_layout);
		// Must run after setContentView so the annotated views can be found, and before any
		// injected field is used.
		ViewUtils.inject(this);
		showBackButton();
		
		// Requires the launching intent to carry a "product" extra; the same object is later
		// passed unchanged to MMoneyBuyActivity.
		product = (Product)(getIntent().getExtras().get("product"));
		setTitleText(product.getProductName());
		
		String[] titleSurvey = new String[]{"安不安全","钱去哪了","购买准备","怎样赎回","资金到帐日"};
		String[] titleDescribe = new String[]{"项目概述","项目合作方介绍","担保方介绍"};
		String[] titleFund = new String[]{"资金保障","还款来源","挖财风控综述"};
		// Shared by all three tabs: entry i of any tab takes contents[i]. The survey tab uses all
		// five entries, and the other two tabs use the first three. contents needs at least as
		// many entries as the longest title array.
		String[] contents = new String[]{"内容介绍1","内容介绍2","内容介绍3","内容介绍4","内容介绍5"};
		
		for(int i =  0 ; i < titleSurvey.length; i ++ ){
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", titleSurvey[i]);
			map.put("content", contents[i]);
			surveyItems.add(map);
		}
		
		for(int i =  0 ; i < titleDescribe.length; i ++ ){
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", titleDescribe[i]);
			map.put("content", contents[i]);
			describeItems.add(map);
		}
		
		for(int i =  0 ; i < titleFund.length; i ++ ){
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", titleFund[i]);
			map.put("content", contents[i]);
			fundItems.add(map);
		}
		
		// The screen starts on tab 0, which matches selectedTab's initial value; the styling below
		// repeats the survey case in onClick.
		adapter = new ItemAdapter(surveyItems);
		projectInfoListView.setAdapter(adapter);
		adjustListViewHeight(projectInfoListView);
		
		relatedDataTv.setVisibility(View.GONE);
		relateDivider.setVisibility(View.GONE);
		surveyTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
		surveyTv.setTextColor(getResources().getColor(R.color.red_text_color));
		
		surveyTv.setOnClickListener(this);
		describeTv.setOnClickListener(this);
		fundApproveTv.setOnClickListener(this);
		
		autoRedemptionLayout.setOnClickListener(this);
		relatedDataTv.setOnClickListener(this);
		applyBtn.setOnClickListener(this);
		
	}
	
	/**
	 * Sets the list's height to the sum of all its rows plus the dividers between them, so every
	 * row shows without the list scrolling itself. Each row is built through the adapter and
	 * measured with unconstrained specs (0, 0). Example: five rows of 100 px with a 2 px divider
	 * give 500 + 2 × 4 = 508 px. Returns without change when the list has no adapter, and the
	 * adapter must be a BaseAdapter.
	 */
	public void adjustListViewHeight(ListView listview) {
		BaseAdapter mAdapter = (BaseAdapter)listview.getAdapter(); 
        if (mAdapter == null) {
            return;
        }
         
        int totalHeight = 0;
        int len = mAdapter.getCount();
        for (int i = 0; i < len; i++) {
            View listViewItem = mAdapter.getView(i, null, listview);
            listViewItem.measure(0, 0);
            totalHeight += listViewItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight + (listview.getDividerHeight() * (mAdapter.getCount() - 1));
        listview.setLayoutParams(params);
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Each tab case sets the colors of all three labels, not only the tapped one, so the
		// highlight (bg_all background, red text) moves to the new tab. The adapter is replaced
		// and the height recomputed because the tabs have different row counts (5, 3 and 3).
		switch (v.getId()) {
		case R.id.survey_tv:
			
			selectedTab = 0;
			relatedDataTv.setVisibility(View.GONE);
			relateDivider.setVisibility(View.GONE);
			surveyTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
			surveyTv.setTextColor(getResources().getColor(R.color.red_text_color));
			describeTv.setBackgroundColor(getResources().getColor(R.color.white));
			describeTv.setTextColor(getResources().getColor(R.color.black));
			fundApproveTv.setBackgroundColor(getResources().getColor(R.color.white));
			fundApproveTv.setTextColor(getResources().getColor(R.color.black));
			adapter = new ItemAdapter(surveyItems);
			projectInfoListView.setAdapter(adapter);
			adjustListViewHeight(projectInfoListView);
			break;
		case R.id.describe_tv:
			selectedTab = 1;
			// Only the description tab shows the related-data link and its divider.
			relatedDataTv.setVisibility(View.VISIBLE);
			relateDivider.setVisibility(View.VISIBLE);
			surveyTv.setBackgroundColor(getResources().getColor(R.color.white));
			surveyTv.setTextColor(getResources().getColor(R.color.black));
			describeTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
			describeTv.setTextColor(getResources().getColor(R.color.red_text_color));
			fundApproveTv.setBackgroundColor(getResources().getColor(R.color.white));
			fundApproveTv.setTextColor(getResources().getColor(R.color.black));
			adapter = new ItemAdapter(describeItems);
			projectInfoListView.setAdapter(adapter);
			adjustListViewHeight(projectInfoListView);
			break;
			
		case R.id.fund_approve_tv:
			selectedTab = 2;
			relatedDataTv.setVisibility(View.GONE);
			relateDivider.setVisibility(View.GONE);
			surveyTv.setBackgroundColor(getResources().getColor(R.color.white));
			surveyTv.setTextColor(getResources().getColor(R.color.black));
			describeTv.setBackgroundColor(getResources().getColor(R.color.white));
			describeTv.setTextColor(getResources().getColor(R.color.black));
			fundApproveTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
			fundApproveTv.setTextColor(getResources().getColor(R.color.red_text_color));
			adapter = new ItemAdapter(fundItems);
			projectInfoListView.setAdapter(adapter);
			adjustListViewHeight(projectInfoListView);
			break;
			
		case R.id.apply_btn:
			// Passes the same product object on to the purchase screen.
			Intent it = new Intent(this,MMoneyBuyActivity.class);
			it.putExtra("product", product);
			startActivity(it);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Adapter over one tab's list. It keeps the list it was given, so each tab switch gets its own
	 * adapter instance.
	 */
	class ItemAdapter extends BaseAdapter{

		List<Map<String, String>> items;
		public ItemAdapter(List<Map<String, String>> items) {
			super();
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast holds because onCreate fills the lists with HashMaps; a list of any other
			// Map type would fail here.
			HashMap<String, String> item = (HashMap<String, String>)items.get(position);
			TextItemViewHolder viewHolder;
			// Inflates the row once and caches its two TextViews in the view's tag; a recycled row
			// reuses that holder and is only rebound.
			if(convertView == null){
				convertView = LayoutInflater.from(MSurelyWinActivity.this).inflate(R.layout.msurely_win_item, null);
				viewHolder = new TextItemViewHolder();
				viewHolder.titleView = (TextView)convertView.findViewById(R.id.title_tv);
				viewHolder.contentView = (TextView)convertView.findViewById(R.id.content_tv);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (TextItemViewHolder)convertView.getTag();
			}
			
			viewHolder.titleView.setText(item.get("title"));
			viewHolder.contentView.setText(item.get("content"));
			
			return convertView;
		}
		
		class TextItemViewHolder{
			TextView titleView;
			TextView contentView;
		}
		
	}


}
