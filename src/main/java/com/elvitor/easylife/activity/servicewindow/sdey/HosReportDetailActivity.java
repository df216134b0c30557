/*
 * Shows one report. Its header fields come from the extras sent by the report list, and its result
 * rows are fetched by report id. onCreate copies the extras into fields, then setupPage writes
 * them into the header views and attaches ReportInfoAdapter. loadDetails then sends the request,
 * and DetailCallback replaces the shared reportItems list that the adapter draws. Pulling the
 * refresh header down repeats the request.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.hospital.CheckDetail;
import com.elvitor.easylife.bean.servicewindow.ReportInfoBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.ArrayList;

/**
 * @ClassName: HosReportDetailActivity
 * @Description: 检查详情
 */
public class HosReportDetailActivity extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener {

    @ViewInject(R.id.order_record_lv)
    private ListView detailListView;
    ReportInfoAdapter detailAdapter;
    @ViewInject(R.id.mPullRefreshView)
    private AbPullToRefreshView pullRefreshView;

    /**
     * Shared between DetailCallback, which replaces its contents, and ReportInfoAdapter, which
     * reads it on each redraw.
     */
    ArrayList<ReportInfoBean> reportItems = new ArrayList<ReportInfoBean>();
    /**
     * These empty initial values are replaced in onCreate by whatever the list screen put under
     * the matching extra keys.
     */
    String reportId = "";
    String doctorName = "";
    String officeName = "";
    String itemType = "";
    String time = "";
    String className = "";

    @ViewInject(R.id.xm_tv)
    private TextView itemNameView;
    @ViewInject(R.id.dh_tv)
    private TextView reportIdView;
    @ViewInject(R.id.ys_tv)
    private TextView doctorView;
    @ViewInject(R.id.time_tv)
    private TextView timeView;
    @ViewInject(R.id.lb_tv)
    private TextView categoryView;
    @ViewInject(R.id.ks_tv)
    private TextView departmentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_info_layout);
        ViewUtils.inject(this);

        // The extras are read before setupPage runs, because setupPage copies these fields into
        // the header text views.
        reportId = getIntent().getStringExtra("reportId");
        doctorName = getIntent().getStringExtra("ys_name");

        itemType = getIntent().getStringExtra("item");
        time = getIntent().getStringExtra("time");
        officeName = getIntent().getStringExtra("office");
        className = getIntent().getStringExtra("class");

        // setupPage must run before loadDetails so that detailAdapter already exists when
        // DetailCallback notifies it.
        setupPage();
        loadDetails();
    }

    private void setupPage() {
        setTitleText("报告详情");
        showBackButton();

        itemNameView.setText(className);
        reportIdView.setText(reportId);
        categoryView.setText(itemType);
        doctorView.setText(doctorName);
        departmentView.setText(officeName);
        timeView.setText(time);

        pullRefreshView.setOnHeaderRefreshListener(this);
        // Only the header pull is used; loading more from the footer is turned off.
        pullRefreshView.setLoadMoreEnable(false);
        pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(
                this.getResources().getDrawable(R.drawable.progress_circular));
        pullRefreshView.getFooterView().setFooterProgressBarDrawable(
                this.getResources().getDrawable(R.drawable.progress_circular));

        detailAdapter = new ReportInfoAdapter();
        detailListView.setAdapter(detailAdapter);

    }

    /**
     * Builds the request from reportId alone. DetailCallback dismisses the dialog shown here as
     * its first step.
     */
    public void loadDetails() {
        showLoadingDialog();
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this);
        asyncHttpRequest.get2(ServerUrls.getInstance().labDetailUrl(reportId),
                "", new DetailCallback());
    }

    class DetailCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String str) {

            dismissLoadingDialog();
            pullRefreshView.onHeaderRefreshFinish();
            // A null or empty body shows an error view. Tapping that view hides it and calls
            // loadDetails again.
            if (str == null || "".equals(str)) {
                showError(-1, getString(R.string.no_return_data_error),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                hideError();
                                loadDetails();
                            }
                        });
                return;
            }

            try {
                ArrayList<String> resultData = new ArrayList<String>();
                Gson gson = new Gson();
                CheckDetail reportData = gson.fromJson(str, CheckDetail.class);

                // The parsed object is used without a null check. A null result therefore throws
                // inside the try and ends in the catch below, which only prints a stack trace.
                if ("0".equals(reportData.getCode())) {
                    ArrayList<ReportInfoBean> reportList = reportData.getData();
                    // No rows keeps the current list.
                    if (reportList == null || reportList.size() == 0) {
                        showToast("暂无数据");
                        return;
                    }

                    // The list is emptied and redrawn, then filled and redrawn again. The adapter
                    // reads reportItems directly, so each notify shows the list as it is at that
                    // moment.
                    reportItems.clear();
                    detailAdapter.notifyDataSetChanged();
                    reportItems.addAll(reportList);

                    detailAdapter.notifyDataSetChanged();

                } else {
                    // A code other than "0" keeps the current rows and only shows a toast.
                    showToast("获取数据失败");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onHeaderRefresh(AbPullToRefreshView view) {

        loadDetails();
    }

    class ReportInfoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reportItems.size();
        }

        @Override
        public Object getItem(int position) {
            return reportItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReportInfoViewHolder holder;
            ReportInfoBean reportBean = reportItems.get(position);

            // A recycled row reuses the holder kept in its tag, so the four findViewById lookups
            // run only when a row is first inflated.
            if (convertView == null) {

                convertView = LayoutInflater.from(HosReportDetailActivity.this).inflate(
                        R.layout.report_info_item, null);
                holder = new ReportInfoViewHolder();
                holder.itemView = (TextView) convertView.findViewById(R.id.item_tv);
                holder.valueView = (TextView) convertView.findViewById(R.id.value_tv);
                holder.spanView = (TextView) convertView.findViewById(R.id.span_tv);
                holder.oneView = (TextView) convertView.findViewById(R.id.one_tv);
                convertView.setTag(holder);
            } else {
                holder = (ReportInfoViewHolder) convertView.getTag();
            }

            // Four fields of the row bean go straight into the four text views, with names used
            // exactly as the bean declares them.
            holder.itemView.setText(reportBean.reportName);
            holder.valueView.setText(reportBean.reportValue);
            holder.spanView.setText(reportBean.recorptSpan);
            holder.oneView.setText(reportBean.reportMl);

            return convertView;
        }

        class ReportInfoViewHolder {
            TextView itemView;
            TextView valueView;
            TextView spanView;
            TextView oneView;
        }
    }

}
