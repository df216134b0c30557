/*
 * Fetches the hospital's department list and shows each department's ksmc in a list that reloads
 * on pull-down, with load-more disabled. loadDepartments sends a GET through the inherited
 * httpUtils, and its callback replaces departments with the rows parsed from the reply's "data"
 * array. Tapping a row opens HosOrderTimeActivity with that department's ghks as "office_id" and
 * ksmc as "office_name".
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosDepartmentBean;
import com.elvitor.easylife.model.ServerUrls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HosDepartmentActivity extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener {
	
	@ViewInject(R.id.mPullRefreshView)
	private AbPullToRefreshView refreshView;
	@ViewInject(R.id.department_lv)
	private ListView departmentList;
	
	private DepartmentAdapter adapter;
	/**
	 * Backs DepartmentAdapter; it is replaced only when a reply contains at least one row.
	 */
	private ArrayList<HosDepartmentBean> departments = new ArrayList<HosDepartmentBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_department_layout);
		ViewUtils.inject(this);
		initView();
		// The first load starts after initView has created the adapter, so the callback always has
		// an adapter to notify.
		loadDepartments();
	}
	
	private void initView(){
		setTitleText("选择科室");
		showBackButton();
		refreshView.setOnHeaderRefreshListener(this);
		// Only pull-down refresh is offered for this list.
		refreshView.setLoadMoreEnable(false);
		refreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		refreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		adapter = new DepartmentAdapter();
		departmentList.setAdapter(adapter);
		departmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HosDepartmentActivity.this, HosOrderTimeActivity.class);
				intent.putExtra("office_id",departments.get(position).ghks);
				intent.putExtra("office_name",departments.get(position).ksmc);
				startActivity(intent);
			}
		});
	}
	
	private void loadDepartments(){
		String url = ServerUrls.getInstance().yyksListUrl();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			// Any earlier error view is cleared here, so a retry starts from the loading state.
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
				hideError();
			}

			@Override
			public void onFailure(HttpException error, String arg1) {
				// The retry listener calls loadDepartments again, and the pull header is finished
				// so a failed pull does not keep spinning.
				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadDepartments();
							}
						});
				hideLoading();
				refreshView.onHeaderRefreshFinish();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				hideLoading();
				hideError();
				refreshView.onHeaderRefreshFinish();
				// An empty body hides the loading state and keeps the current rows, with no
				// message.
				if (null == arg0.result || "".equals(arg0.result)) {
					return;
				}
				ArrayList<HosDepartmentBean> list_ = new ArrayList<HosDepartmentBean>();
				try {
					Gson gs = new Gson();
					// optJSONArray returns null when "data" is missing; that reply is treated as
					// having no rows.
					JSONArray jsonArray = new JSONObject(arg0.result).optJSONArray("data");
					if (jsonArray != null) {
						list_ = gs.fromJson(jsonArray.toString(),	new TypeToken<ArrayList<HosDepartmentBean>>() {}.getType());
					}
					// Old rows are dropped only when the new list has entries, so an empty reply
					// leaves the previous departments on screen and shows a "no data" toast.
					if(list_ != null && list_.size() > 0){
						departments.clear();
						departments.addAll(list_);
						adapter.notifyDataSetChanged();
					}else{
						showToast("暂无数据");
					}
				} catch (JSONException e) {
					// Malformed JSON shows the same retryable error view as a network failure.
					e.printStackTrace();
					showError(-1, getString(R.string.no_return_data_error),
							new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadDepartments();
						}
					});
					hideLoading();
				}
			}
		});
	}
	
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		loadDepartments();
	}
	
	class DepartmentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return departments.size();
		}

		@Override
		public Object getItem(int position) {
			return departments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused through the ViewHolder stored in the tag; each row
			// shows only the department's ksmc.
			HosDepartmentBean bean = departments.get(position);
			if(convertView == null){
				convertView = LayoutInflater.from(HosDepartmentActivity.this).inflate(R.layout.hos_department_item, null);
				ViewHolder vh = new ViewHolder();
				vh.nameText = (TextView) convertView.findViewById(R.id.department_name_tv);
				convertView.setTag(vh);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();
			vh.nameText.setText(bean.ksmc);
			return convertView;
		}
		
		class ViewHolder{
			TextView nameText;
		}
		
	}
}
