/*
 * Lists the user's hospital card charge records page by page in a pull-to-refresh list. The pull
 * handlers and ChargeQueryCallback share pageNo and loadMode: onRefresh resets to page 1 and
 * replaces the list, while onLoadMore advances the page and appends to it. Each reply's
 * "chargeRecords" array is turned into HosChargeBean objects with Gson. Tapping a row opens
 * HosChargeDetailActivity with that record under "cardBean", and the help icon opens
 * HosHelpActivity.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosChargeBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.DateUtils;
import com.elvitor.easylife.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HosChargeHistory extends BaseActivity implements XListView.OnLoadListener {

	/**
	 * Tells ChargeQueryCallback whether a returned page replaces charges or is appended to it.
	 */
	private static final int MODE_REFRESH = 0;
	private static final int MODE_LOAD_MORE = 1;

	@ViewInject(R.id.query_list)
	XListView chargeList;
	ChargeAdapter adapter;
	private int loadMode = MODE_REFRESH;
	private int pageSize = 20;
	/**
	 * One-based page index sent with every request; the first load uses page 1.
	 */
	private int pageNo = 1;
	private boolean hasMore = true;
	ArrayList<HosChargeBean> charges = new ArrayList<HosChargeBean>();

	String queryParam = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoscharge_history_layout);
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		setTitleText("充值记录");
		showBackButton();
		setRightImage(R.drawable.hoshelp4, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HosChargeHistory.this,
						HosHelpActivity.class);
				startActivity(intent);
			}
		});

		chargeList.setPullLoadEnable(true);
		chargeList.setXListViewListener(this);
		adapter = new ChargeAdapter();
		chargeList.setAdapter(adapter);
		chargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(HosChargeHistory.this,
						HosChargeDetailActivity.class);
				Bundle bundel = new Bundle();
				// The clicked position is lowered by one before indexing charges, so position 1
				// opens charges.get(0).
				bundel.putSerializable("cardBean", charges.get(position - 1));
				intent.putExtras(bundel);
				startActivity(intent);
			}
		});

		// The first page is requested as soon as the list is set up, in refresh mode.
		loadCharges();
	}

	private void loadCharges() {
		showLoadingDialog();
		AsyncHttpRequest httpRequest = new AsyncHttpRequest(this);
		httpRequest.get2(
				ServerUrls.getInstance().hospitalChargeRecordsUrl(
						String.valueOf(pageSize), String.valueOf(pageNo)), "",
				new ChargeQueryCallback());
	}
	/**
	 * Every callback outcome calls this, so the pull header and footer always stop spinning and
	 * the last-refresh label shows the current time.
	 */
	public void finishLoading() {
		// 刷新或加载结束时调用此方法
		chargeList.stopRefresh();
		chargeList.stopLoadMore();
		chargeList.setRefreshTime(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * 下拉时被调用
	 */
	@Override
	public void onRefresh() {
		loadMode = MODE_REFRESH;
		// Going back to page 1 in refresh mode makes the next reply replace the whole list.
		pageNo = 1;
		chargeList.setPullLoadEnable(true);
		loadCharges();

	}

	/**
	 * 上拉时被调用
	 */
	@Override
	public void onLoadMore() {
		loadMode = MODE_LOAD_MORE;
		// Advances before the request; for example, after the first page pageNo goes from 1 to 2.
		pageNo++;
		chargeList.setPullLoadEnable(true);
		loadCharges();

	}

	class ChargeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return charges.size();
		}

		@Override
		public Object getItem(int position) {
			return charges.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a ViewHolder is built only when convertView is null and is read
			// back from the tag after that.
			HosChargeBean bean = charges.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(HosChargeHistory.this)
						.inflate(R.layout.charge_item, null);
				ViewHolder vh = new ViewHolder();
				vh.amountText = (TextView) convertView
						.findViewById(R.id.class_tv);
				vh.hosPayStateText = (TextView) convertView
						.findViewById(R.id.hoscharge_tv);
				vh.payStateText = (TextView) convertView
						.findViewById(R.id.lhcharge_tv);
				vh.reportTimeText = (TextView) convertView
						.findViewById(R.id.report_time_tv);

				convertView.setTag(vh);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();
			vh.amountText.setText(bean.amount);
			vh.hosPayStateText.setText(bean.hosPayState);
			vh.payStateText.setText(bean.payState);
			vh.reportTimeText.setText(bean.time);

			return convertView;
		}

		class ViewHolder {
			TextView amountText;
			TextView reportTimeText;
			TextView payStateText;
			TextView hosPayStateText;
		}

	}

	class ChargeQueryCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if (null != result && !"".equals(result)) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// getJSONArray throws when "chargeRecords" is missing, which leads to the
					// catch block with the list unchanged.
					String chargeList = jsonObj
							.getJSONArray("chargeRecords")
							.toString();

					Gson gs = new Gson();
					ArrayList<HosChargeBean> list = gs.fromJson(chargeList,
							new TypeToken<ArrayList<HosChargeBean>>() {
							}.getType());
					if (null != list && list.size() != 0) {
						// A refresh clears the old rows before adding the new page, so pulling
						// down never shows records twice.
						if (loadMode == MODE_REFRESH) {
							charges.clear();
							adapter.notifyDataSetChanged();

							charges.addAll(list);
							adapter.notifyDataSetChanged();
						} else {
							charges.addAll(list);
							adapter.notifyDataSetChanged();
						}
						finishLoading();
					} else {
						// An empty page keeps the current rows and only shows a toast: "no more
						// data" while paging, "no data yet" on refresh.
						if (loadMode == MODE_LOAD_MORE) {
							showToast("没有更多数据");
						} else {
							showToast("暂无数据");
						}
						finishLoading();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					finishLoading();
				}
			} else {
				finishLoading();
				// The retry listener reloads with the current pageNo and loadMode, so a failed
				// load-more retries the same page.
				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								hideError();
								loadCharges();
							}
						});
			}
		}
	}
}
