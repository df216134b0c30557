/*
 * Lets the user choose an appointment date for one office and lists the doctors scheduled on that
 * date. onCreate reads the office id and name from the intent, sets the date label to tomorrow and
 * loads that day's schedule. A new query runs when the user picks a date, pulls to refresh or
 * retries after an error. Each response is parsed into the shared doctors list, which
 * DoctorAdapter reads directly. Tapping a row opens HosDoctorTimeActivity with the office, the
 * date shown in timeView, the doctor's id and the zblb value.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosDoctorDetailBean;
import com.elvitor.easylife.model.ServerUrls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HosOrderTimeActivity extends BaseActivity implements View.OnClickListener,
		AbPullToRefreshView.OnHeaderRefreshListener {
	@ViewInject(R.id.time_tv)
	private TextView timeView;
	@ViewInject(R.id.doctor_lv)
	private ListView doctorListView;
	@ViewInject(R.id.mPullRefreshView)
	private AbPullToRefreshView pullRefreshView;
	private DoctorAdapter doctorAdapter;
	/**
	 * Set to tomorrow in initViews and used only there to build the first label text.
	 */
	private Calendar calendar;
	/**
	 * The same list object stays bound to DoctorAdapter, so responses change it in place rather
	 * than replacing it, and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<HosDoctorDetailBean> doctors = new ArrayList<HosDoctorDetailBean>();
	/**
	 * Only formats the default query date when loadDoctors receives an empty string.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Number of days ahead used for the default query date and for the picker's minimum date.
	 */
	private int dayOffset = 1;
	/**
	 * Days ahead used as the picker's maximum date.
	 */
	private int maxDayOffset = 6;

	private String officeId;
	private String officeName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_ordertime_layout);
		ViewUtils.inject(this);

		// Both values go into the schedule URL and are forwarded unchanged to the next screen.
		officeId = getIntent().getStringExtra("office_id");
		officeName = getIntent().getStringExtra("office_name");

		initViews();
		// An empty string makes loadDoctors query today plus dayOffset, the same day the label
		// shows.
		loadDoctors("");
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		setTitleText("选择医生");
		showBackButton();
		timeView.setOnClickListener(this);
		calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.DATE, 1);
		// Zero-pads month and day by hand. For example, month index 2 and day 5 give "03" and
		// "05". Calendar months start at 0, hence the +1.
		String newTime = calendar.get(Calendar.YEAR) + "-"
				+ (((calendar.get(Calendar.MONTH) + 1) < 10) ? ("0" + (calendar.get(Calendar.MONTH) + 1))
						: (calendar.get(Calendar.MONTH) + 1))
				+ "-"
				+ ((calendar.get(Calendar.DATE) < 10) ? ("0" + calendar.get(Calendar.DATE))
						: calendar.get(Calendar.DATE));
		timeView.setText(newTime);

		pullRefreshView.setOnHeaderRefreshListener(this);
		// Only the header refresh is used, because the whole day's schedule arrives in one
		// response.
		pullRefreshView.setLoadMoreEnable(false);
		pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
        pullRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));

		doctorAdapter = new DoctorAdapter();
		doctorListView.setAdapter(doctorAdapter);

		doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HosOrderTimeActivity.this, HosDoctorTimeActivity.class);
				intent.putExtra("office_id", officeId);
				intent.putExtra("office_name", officeName);
				// The date comes from the label, so the next screen gets whatever date was last
				// set there.
				intent.putExtra("time", timeView.getText().toString().trim());
				// position indexes doctors directly, which works because the adapter shows the
				// list in the same order.
				intent.putExtra("doctor_id", doctors.get(position).getYsdm());
				intent.putExtra("zblb", doctors.get(position).getZblb());
				startActivity(intent);
			}
		});
	}

	/**
	 * 按时间段查询医生信息
	 * 
	 * @param date
	 */
	private void loadDoctors(String date) {
		// With dayOffset 1 the default date is now plus 1*24*60*60*1000 = 86,400,000 ms, formatted
		// as yyyy-MM-dd. The product stays within int range even for maxDayOffset 6 (518,400,000).
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		if (date.equals("")) {
			date = dateFormat.format(now.getTimeInMillis() + dayOffset * 24 * 60 * 60 * 1000);
		}
		// The same date is passed as both ends of the range, so the query covers a single day.
		String url = ServerUrls.getInstance().doctorScheduleUrl(officeId, date, date);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog();
				hideError();
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// On failure the list keeps its previous content. The loading dialog and the
				// header spinner are both stopped so neither stays visible.
				showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The retry reloads the date shown in timeView.
						loadDoctors(timeView.getText().toString().trim());
					}
				});
				dismissLoadingDialog();
				pullRefreshView.onHeaderRefreshFinish();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				dismissLoadingDialog();
				hideError();
				pullRefreshView.onHeaderRefreshFinish();
				// A null or empty body changes nothing: the list, and any error view just hidden,
				// stay as they are.
				if (arg0.result != null && !"".equals(arg0.result)) {
					try {
						ArrayList<HosDoctorDetailBean> currentDoctors = new ArrayList<HosDoctorDetailBean>();
						JSONObject jo = new JSONObject(arg0.result);
						JSONArray jsonArray = jo.optJSONArray("data");
						// Each element of "data" may hold a "ysnewlist" array. Doctors from every
						// element are flattened, in order, into one list. The null checks skip a
						// missing "data" or a missing inner array.
						for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
							JSONArray docDetailArray = jsonArray.optJSONObject(i).optJSONArray("ysnewlist");
							for (int j = 0; docDetailArray != null && j < docDetailArray.length(); j++) {
								JSONObject jsonObject1 = docDetailArray.optJSONObject(j);
								HosDoctorDetailBean detailBean = new HosDoctorDetailBean();
								detailBean.setYsdm(jsonObject1.optString("ysdm"));
								detailBean.setYsxm(jsonObject1.optString("ysxm"));
								detailBean.setGzrq(jsonObject1.optString("gzrq"));
								detailBean.setHyzt(jsonObject1.optString("hyzt"));
								detailBean.setPth(jsonObject1.optString("pth"));
								detailBean.setSyh(jsonObject1.optString("syh"));
								detailBean.setTgbz(jsonObject1.optString("tgbz"));
								detailBean.setZblb(jsonObject1.optString("zblb"));
								currentDoctors.add(detailBean);
							}
						}

						// A non-empty result replaces the list. An empty one clears it and shows a
						// toast, so rows from an earlier date are not left on screen.
						if (currentDoctors.size() > 0) {
							doctors.clear();
							doctors.addAll(currentDoctors);
							doctorAdapter.notifyDataSetChanged();
						} else {
							doctors.clear();
							doctorAdapter.notifyDataSetChanged();
							showToast("暂无数据");
						}
					} catch (JSONException e) {
						e.printStackTrace();

						// This retry passes "", so it queries the default date, whereas the
						// failure retry uses the label's date.
						showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								loadDoctors("");
							}
						});
					}
				}
			}

		});
	}

	@SuppressWarnings("deprecation")
	private void showDatePicker() {
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            		    long daymillis = 24*60*60*1000; 
						Calendar selected = Calendar.getInstance();
						// Both the chosen date and today are cut to midnight, so their difference
						// counts whole days. Today gives 0 and is rejected. Tomorrow gives exactly
						// 86,400,000 ms, which is not less than daymillis and is accepted.
						selected.set(year, monthOfYear, dayOfMonth,0,0,0);
						long mincur = selected.getTimeInMillis();
				
				        long currTime = System.currentTimeMillis(); 
				        Calendar mCalendar = Calendar.getInstance();
				        mCalendar.setTime(new Date(currTime)); 
				        int tyear = mCalendar.get(Calendar.YEAR);
				        int tmonth = mCalendar.get(Calendar.MONTH);
				        int tday = mCalendar.get(Calendar.DAY_OF_MONTH); 
				        mCalendar.set(tyear, tmonth, tday,0,0,0);
				        long minToday = mCalendar.getTimeInMillis();
				        
				        if((mincur -minToday) < daymillis){
			        	   showToast("请选择明天或之后的时间预约");
        			    }else{
							// The label gets the zero-padded form, while the query gets the
							// unpadded form. For example, month index 2 and day 5 show as
							// "…-03-05" on screen but "…-3-5" in the URL.
							String newTime = year
									+ "-"
									+ (((monthOfYear + 1) < 10) ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) + "-"
									+ ((dayOfMonth < 10) ? ("0" + dayOfMonth) : dayOfMonth);
							timeView.setText(newTime);
							loadDoctors(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
			        } 
					}
				},
				// initial date is tomorrow
				now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) + 1);
		DatePicker datePicker = datePickerDialog.getDatePicker();

		// Both bounds are offsets from the current time in milliseconds, so the picker spans
		// roughly the next one to six days.
		datePicker.setMinDate(now.getTimeInMillis() + dayOffset * 24 * 60 * 60 * 1000);// +1天
		datePicker.setMaxDate(now.getTimeInMillis() + maxDayOffset * 24 * 60 * 60 * 1000);// +6天
		datePickerDialog.show();

	}

	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		// Pulling to refresh reloads the date shown in timeView.
		loadDoctors(timeView.getText().toString().trim());
	}

	@Override
	public void onClick(View v) {
		// time_tv is the only view registered with this listener.
		switch (v.getId()) {
		case R.id.time_tv:
			showDatePicker();
			break;
		}
	}

	/**
	 * 医生信息适配器
	 */
	class DoctorAdapter extends BaseAdapter {

		/**
		 * getCount reads the activity's doctors list directly, so every change to that list must
		 * be followed by notifyDataSetChanged.
		 */
		@Override
		public int getCount() {
			return doctors.size();
		}

		@Override
		public Object getItem(int position) {
			return doctors.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, since beans carry no numeric key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HosDoctorDetailBean data = doctors.get(position);
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(HosOrderTimeActivity.this).inflate(R.layout.hos_doctor_item, null);
				holder = new ViewHolder();
				holder.shiftView = (TextView) convertView.findViewById(R.id.doctorname_tv);
				holder.nameView = (TextView) convertView.findViewById(R.id.doctor_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String shiftTxt = "";
			// zblb "1" shows 上午 and "2" shows 下午. Any other value, including the empty string
			// optString yields for a missing key, shows 晚上.
			if (data.getZblb().equals("1")) {
				shiftTxt = "上午";
			} else if (data.getZblb().equals("2")) {
				shiftTxt = "下午";
			} else {
				shiftTxt = "晚上";
			}
			holder.shiftView.setText(shiftTxt);

			holder.nameView.setText(data.getYsxm());

			return convertView;
		}

		/**
		 * Caches a row's two TextViews in that row's tag.
		 */
		class ViewHolder {
			TextView shiftView;
			TextView nameView;
		}
	}
}
