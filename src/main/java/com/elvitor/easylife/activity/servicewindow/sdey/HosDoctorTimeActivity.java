/*
 * Lists the bookable time slots of one doctor on one day for appointment registration and hands
 * the chosen slot on to HosOrderActivity. onCreate reads the office, doctor, day and clinic type
 * from the launching intent, builds the views, then calls loadDoctorTimes, and a pull on the list
 * header calls it again. Each load fetches the schedule, keeps only the slots whose zblb matches
 * the clinic type, and refills the doctorTimes list that TimeAdapter renders, so a tapped row's
 * position indexes the same slot. Network and parse failures show an error view whose retry
 * repeats the request.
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
import com.elvitor.easylife.bean.servicewindow.HosDoctorTimeBean;
import com.elvitor.easylife.model.ServerUrls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约挂号，选择时间段
 */
public class HosDoctorTimeActivity extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener
{

    // 门诊类型，只显示与之相同的时间段
    private String clinicType = "";

    /**
     * officeId, doctorId and time select the schedule in the request URL; time is also shown in
     * the header, while officeName is only passed on to the order screen.
     */
    private String officeId;
    private String officeName;
    private String doctorId;
    private String time;

    @ViewInject(R.id.date_tv) private TextView dateTextView;

    @ViewInject(R.id.mPullRefreshView) private AbPullToRefreshView pullRefreshView;
    @ViewInject(R.id.time_lv) private ListView timeListView;

    private TimeAdapter timeAdapter;
    /**
     * Shared by the adapter and the loader; it is refilled in place rather than replaced, so the
     * adapter keeps reading the same object.
     */
    private ArrayList<HosDoctorTimeBean> doctorTimes = new ArrayList<HosDoctorTimeBean>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_doctortime_layout);
        ViewUtils.inject(this);
        officeId = getIntent().getStringExtra("office_id");
        officeName = getIntent().getStringExtra("office_name");
        doctorId = getIntent().getStringExtra("doctor_id");
        time = getIntent().getStringExtra("time");
        // Overwrites the empty default; this value is compared with each slot's zblb when the
        // response is filtered.
        clinicType = getIntent().getStringExtra("zblb");

        // Views must exist before the first load, because the request callbacks use
        // pullRefreshView and timeAdapter.
        setupViews();

        loadDoctorTimes();
    }

    private void setupViews()
    {
        setTitleText("选择时间段");
        showBackButton();
        dateTextView.setText( time + " 可预约的时间段");

        pullRefreshView.setOnHeaderRefreshListener(this);
        // Only pull-down refresh reloads the list; paging is switched off.
        pullRefreshView.setLoadMoreEnable(false);
        pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
        pullRefreshView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));

        timeAdapter = new TimeAdapter();
        timeListView.setAdapter(timeAdapter);
        timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Forwards the slot's fields under the keys HosOrderActivity reads: qssj as
                // dateTime, ysxm as doctor_name, sxh as code and jlxh as jlxh.
                Intent intent = new Intent(HosDoctorTimeActivity.this, HosOrderActivity.class);
                intent.putExtra("office_id", officeId);
                intent.putExtra("office_name", officeName);
                intent.putExtra("dateTime", doctorTimes.get(position).qssj);
                intent.putExtra("doctor_name", doctorTimes.get(position).ysxm);
                intent.putExtra("code", doctorTimes.get(position).sxh);
                intent.putExtra("jlxh", doctorTimes.get(position).jlxh);
                startActivity(intent);
            }
        });
    }

    /**
     * Renders doctorTimes directly, so its count and rows change whenever that list is refilled
     * and notifyDataSetChanged is called.
     */
    class TimeAdapter extends BaseAdapter {

        @Override
        public int getCount()
        {
            return doctorTimes.size();
        }

        @Override
        public Object getItem(int position)
        {
            return doctorTimes.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are plain positions; no id is taken from the slot data.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            HosDoctorTimeBean bean = doctorTimes.get(position);
            ViewHolder vh;
            // Inflates a row only when no recycled view is offered and caches its two text views
            // in the tag, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(HosDoctorTimeActivity.this).inflate(R.layout.hos_doctortime_item, null);
                vh = new ViewHolder();
                vh.codeView = (TextView)convertView.findViewById(R.id.code_tv);
                vh.timeView = (TextView)convertView.findViewById(R.id.time_tv);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            // Each row shows the slot's sxh and its qssj.
            vh.codeView.setText(bean.sxh);
            vh.timeView.setText(bean.qssj);

            return convertView;
        }

        class ViewHolder {
            TextView codeView;
            TextView timeView;
        }
    }

    private void loadDoctorTimes()
    {
        // The day from the intent goes into the query together with the office and doctor ids.
        String url = ServerUrls.getInstance().doctorScheduleDetailUrl(officeId, doctorId, time);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onStart()
            {
                super.onStart();
                showLoadingDialog();
                hideError();
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        loadDoctorTimes();
                    }
                });
                dismissLoadingDialog();
                // Ends the header's refresh state on failure as well, so a pull-triggered load
                // does not stay in progress.
                pullRefreshView.onHeaderRefreshFinish();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                dismissLoadingDialog();
                hideError();
                pullRefreshView.onHeaderRefreshFinish();
                // A null or empty body does nothing further: the current rows stay on screen and
                // no message appears.
                if (responseInfo.result != null && !"".equals(responseInfo.result)) {
                    try {
                        ArrayList<HosDoctorTimeBean> beans = new ArrayList<HosDoctorTimeBean>();
                        Gson gson = new Gson();
                        JSONObject jo = new JSONObject(responseInfo.result);
                        JSONArray ja  = jo.optJSONArray("data");
                        // Without a data array, beans stays the empty list and the no-data toast
                        // below is shown.
                        if (ja != null) beans = gson.fromJson(ja.toString(), new TypeToken<ArrayList<HosDoctorTimeBean>>(){}.getType());
                        if (beans != null && beans.size() > 0) {
                            ArrayList<HosDoctorTimeBean> doc = new ArrayList<HosDoctorTimeBean>();
                            for (HosDoctorTimeBean j:
                                 beans) {
                               // Example: slots with zblb A, B, A and a clinic type of A leave two
                               // rows. If every slot is filtered out, the list is emptied without
                               // the toast, which only reports an empty server reply.
                               if (j.zblb.equals(clinicType)) {
                                    doc.add(j);
                               }
                            }
                            // Cleared and refilled in place so the adapter, which reads this same
                            // list, shows the new slots after the notify.
                            doctorTimes.clear();
                            doctorTimes.addAll(doc);
                            timeAdapter.notifyDataSetChanged();
                        } else {
                            // The previous rows are left unchanged in this case.
                            showToast("暂无数据");
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON gets the same retry error view as a network failure.
                        showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {

                            @Override
                            public void onClick(View v)
                            {
                                loadDoctorTimes();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onHeaderRefresh(AbPullToRefreshView view)
    {
        // A pull on the header repeats the same request with the same office, doctor and day.
        loadDoctorTimes();
    }
}
