/*
 * Lists check reports for the patient's default hospital card over a window of the last three
 * years, and opens a detail screen for the report the user taps. setupPage reads the cached
 * default card. With no card it offers to open the card screen and stops, and a successful return
 * from there runs setupPage again. Otherwise it wires the pull-to-refresh header, the adapter and
 * the item click, builds the yyyyMMdd date window and calls loadReports. ReportCallback replaces
 * the shared reports list that ReportAdapter renders, and pulling the header down repeats the same
 * request.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.DialogInterface;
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
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.hospital.CheckHistory;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.bean.servicewindow.ReportBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * @ClassName: HosReportActivity
 * @Description: 检查报告
 */

public class HosReportActivity extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener {
    @ViewInject(R.id.order_record_lv)
    private ListView reportListView;
    ReportAdapter reportAdapter;
    @ViewInject(R.id.mPullRefreshView)
    private AbPullToRefreshView pullRefreshView;

    /**
     * Filled from CacheManager in setupPage. loadReports reads its mzhm field, so a request can
     * only be built after this holds a non-null card.
     */
    private HosCardBean hosCard;// 默认就诊卡

    /**
     * Backs both ReportAdapter and the item click handler, which index it by list position. Its
     * contents are only replaced as a whole, inside ReportCallback.
     */
    ArrayList<ReportBean> reports = new ArrayList<ReportBean>();
    /**
     * Overwritten with the cached card's cardNo in setupPage, although the request itself is built
     * from hosCard.mzhm.
     */
    String cardNo = "00036147";

    /**
     * yyyyMMdd strings computed once per setupPage run, so a pull-to-refresh reuses the same
     * window rather than moving it forward.
     */
    private String startDate, endDate;

    private String extraFlag;

    /**
     * reportType is passed as the last argument of labListUrl on every request.
     */
    private String fallbackStartDate= "20110101",fallbackEndDate = "20140101",reportType="1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_orderrecord_layout);
        ViewUtils.inject(this);

        setupPage();
    }

    private void setupPage() {
        setTitleText("检查报告");
        showBackButton();

        hosCard = (HosCardBean) CacheManager.getInstance(this).getSerializable(
                AppConstant.DEFAULT_CARD);
        // A missing card or a blank card number ends setup here. The list, adapter and refresh
        // header stay unwired until onActivityResult runs setupPage again.
        if (hosCard == null || "".equals(hosCard.cardNo)) {

            showConfirmDialog("", getResources().getText(R.string.unbind_hoscard).toString(),
                    "确定", "取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(HosReportActivity.this,
                                    HosCardActivity.class);
                            // The card screen is started for a result. onActivityResult acts on
                            // RESULT_OK alone and does not check the request code.
                            intent.putExtra("fromFlag", "1");
                            startActivityForResult(intent, 1001);

                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            return;
        } else {
            cardNo = hosCard.cardNo;
        }

        pullRefreshView.setOnHeaderRefreshListener(this);
        pullRefreshView.setLoadMoreEnable(false);
        pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(
                this.getResources().getDrawable(R.drawable.progress_circular));
        pullRefreshView.getFooterView().setFooterProgressBarDrawable(
                this.getResources().getDrawable(R.drawable.progress_circular));

        reportAdapter = new ReportAdapter();
        reportListView.setAdapter(reportAdapter);
        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent intent = new Intent(HosReportActivity.this, HosReportDetailActivity.class);
                // HosReportDetailActivity reads each extra back under the same key. It builds its
                // detail request from reportId and uses the other extras to fill its header.
                intent.putExtra("reportId", reports.get(position).getSqdh());
                intent.putExtra("ys_name", reports.get(position).getSqys());
                intent.putExtra("time", reports.get(position).getJcrq());
                intent.putExtra("item", reports.get(position).getCzlx());
                intent.putExtra("office", reports.get(position).getSqks());
                intent.putExtra("class", reports.get(position).getXmmc());

                startActivity(intent);
            }
        });

        // 查询最近三年的报告
        Calendar date = Calendar.getInstance();
        int curYear = date.get(Calendar.YEAR);
        int lastYear = curYear - 3;

        // Calendar.MONTH counts from zero, hence the +1 to get a calendar month number.
        int curMonth = date.get(Calendar.MONTH) + 1;
        // For example, in year Y on month 3, day 5, endDate becomes Y followed by "03" and "05".
        // startDate is built the same way from Y-3, giving a three-year window that ends today.
        endDate = curYear + padTwoDigits(String.valueOf(curMonth))
                + padTwoDigits(String.valueOf(date.get(Calendar.DATE)));
        startDate = lastYear + padTwoDigits(String.valueOf(curMonth))
                + padTwoDigits(String.valueOf(date.get(Calendar.DATE)));
        loadReports();
    }

    /**
     * Left-pads a one-character string with "0", so "7" becomes "07" while "12" comes back
     * unchanged. Longer strings are never trimmed.
     */
    public String padTwoDigits(String content) {
        if (content.length() < 2) {
            return "0" + content;
        } else {
            return content;
        }
    }

    /**
     * Shows the loading dialog, which ReportCallback dismisses on every path. The result arrives
     * later through ReportCallback, not as a return value.
     */
    public void loadReports() {
        showLoadingDialog();
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this);
        asyncHttpRequest.get2(ServerUrls.getInstance()
                .labListUrl(hosCard.mzhm, startDate, endDate, reportType),
                "", new ReportCallback());
    }

    class ReportCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String str) {

            // Both spinners are closed before the body is checked, so the first load and a pull
            // refresh stop spinning whatever the response turns out to be.
            dismissLoadingDialog();
            pullRefreshView.onHeaderRefreshFinish();
            // A null or empty body shows an error view. Tapping that view hides it and sends the
            // whole request again.
            if (str == null || "".equals(str)) {
                showError(-1, getString(R.string.no_return_data_error),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                hideError();
                                loadReports();
                            }
                        });
                return;
            }

            try {
                ArrayList<String> resultData = new ArrayList<String>();
                Gson gson = new Gson();
                CheckHistory reportData = gson.fromJson(str, CheckHistory.class);

                if (reportData != null) {
                    // Code "0" is taken as success. Any other code only shows a toast and leaves
                    // the current rows on screen.
                    if ("0".equals(reportData.getCode())) {
                        ArrayList<ReportBean> reportList = reportData.getData();
                        // An empty result keeps the old rows.
                        if (reportList == null || reportList.size() == 0) {
                            showToast("暂无数据");
                            return;
                        }

                        // Clearing before adding leaves the list holding exactly the new rows when
                        // the adapter is told to redraw.
                        reports.clear();
                        reports.addAll(reportList);

                        reportAdapter.notifyDataSetChanged();

                    } else {
                        showToast("获取数据失败");
                    }
                } else {
                    // A body that parses to null gets the same retry error view as an empty body.
                    showError(-1, getString(R.string.no_return_data_error),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    hideError();
                                    loadReports();
                                }
                            });
                }

            } catch (Exception e) {
                // Parse failures are only logged; the loading dialog and the refresh header were
                // already closed above.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads using the stored startDate and endDate.
     */
    @Override
    public void onHeaderRefresh(AbPullToRefreshView view) {

        loadReports();
    }

    class ReportAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Object getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, because the rows carry no stable ids of their
            // own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReportViewHolder holder;
            ReportBean reportBean = reports.get(position);

            // A recycled row reuses the holder kept in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {

                convertView = LayoutInflater.from(HosReportActivity.this).inflate(
                        R.layout.report_item, null);
                holder = new ReportViewHolder();
                holder.classView = (TextView) convertView.findViewById(R.id.class_tv);
                holder.timeView = (TextView) convertView.findViewById(R.id.report_time_tv);
                convertView.setTag(holder);
            } else {
                holder = (ReportViewHolder) convertView.getTag();
            }
            holder.classView.setText(reportBean.getXmmc());
            holder.timeView.setText(reportBean.getJcrq());

            return convertView;
        }

        class ReportViewHolder {
            TextView classView;
            TextView timeView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reruns the whole setup. It reads the cached card again and rebuilds the
        // adapter, the click handler and the date window before reloading.
        if (resultCode == RESULT_OK) {
            setupPage();

        }
    }
}
