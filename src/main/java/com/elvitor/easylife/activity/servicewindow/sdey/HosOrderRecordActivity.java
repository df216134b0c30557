/*
 * Lists the hospital appointment records for the cached default card and lets a pending one be
 * cancelled. setupPage reads the card; when one is bound it wires the pull-to-refresh view, list
 * adapter and item clicks, builds a yyyyMMdd window from 30 days back to 7 days ahead, and calls
 * fetchOrderList; otherwise it offers to open HosCardActivity. fetchOrderList fills the shared
 * orderRecords list that OrderRecordAdapter draws and that item clicks and cancelOrder index by
 * position. A cancel sends a GET and, when the server answers code "1", reloads the list; any
 * child returning RESULT_OK clears the list and reruns setupPage.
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
import com.google.gson.JsonParseException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.hospital.OrderHistory;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.bean.servicewindow.OrderRecordBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.CacheManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ProjectName EasyLife
 * @ClassName HosOrderRecordActivity
 * @Description 医院预约历史
 */
public class HosOrderRecordActivity extends BaseActivity implements
        AbPullToRefreshView.OnHeaderRefreshListener {
    /**
     * Replaced by the card's cardNo in setupPage whenever a card is bound.
     */
    String hospitalCode = "00036147";
    private String cancelReason;
    OrderRecordAdapter adapter;
    @ViewInject(R.id.mPullRefreshView)
    private AbPullToRefreshView pullRefreshView;
    @ViewInject(R.id.order_record_lv)
    private ListView orderListView;
    // 查询的默认开始日期和结束日期，格式为 yyyyMMdd
    String defaultStartDate = "20150401";
    String defaultEndDate = "20150503";
    private String startDate;
    private String endDate;

    /**
     * Shared by the adapter, the item click handler and cancelOrder, which all index it by list
     * position, so its contents are only replaced in place and followed by notifyDataSetChanged.
     */
    ArrayList<OrderRecordBean> orderRecords = new ArrayList<OrderRecordBean>();
    /**
     * Set in setupPage; fetchOrderList, item clicks and cancelOrder all read hosCard.mzhm, and
     * they are only reachable once the bound-card branch has run, so it is non-null there.
     */
    private HosCardBean hosCard; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_orderrecord_layout);
        ViewUtils.inject(this);
        setupPage();
    }

    /**
     * 功       能: 下级页面返回
     * 参       数: requestCode——请求的标识
     *          resultCode——返回的标识
     *          data——intent
     * 返       回: 无
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a RESULT_OK from either the card screen (1001) or
        // the detail screen (1002) triggers a full reload; the list is cleared first so no stale
        // rows show while setupPage builds a new adapter.
        if (resultCode == RESULT_OK) {
            orderRecords.clear();
            setupPage();
        }
    }

    private void setupPage() {
        setTitleText("预约记录");
        showBackButton();
        CacheManager maxManager = CacheManager.getInstance(this);
        hosCard = (HosCardBean) maxManager.getSerializable(AppConstant.DEFAULT_CARD);
        // A card counts as bound only when it is cached and its cardNo is non-empty; otherwise no
        // listener, adapter or dates are set up and only the dialog is shown.
        if (hosCard != null && !"".equals(hosCard.cardNo) ) {
            hospitalCode = hosCard.cardNo;
            pullRefreshView.setOnHeaderRefreshListener(this);
            // Only header refresh is used; each fetch returns the whole date window at once.
            pullRefreshView.setLoadMoreEnable(false); // 取消自动加载更多
            // 创建fresh的进度条
            pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
            pullRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
            adapter = new OrderRecordAdapter();
            orderListView.setAdapter(adapter);
            // The clicked position arg2 indexes orderRecords directly, which matches because the
            // adapter maps each position to the same list and the list view has no header rows
            // added here.
            orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                        int arg2, long arg3) {
                    Intent intent = new Intent(HosOrderRecordActivity.this, HosRecordDetailActivity.class);
                    intent.putExtra("doctor_name", orderRecords.get(arg2).getDocname());
                    intent.putExtra("date", orderRecords.get(arg2).getYyrq());
                    intent.putExtra("booking_id", orderRecords.get(arg2).getYyxh_id());
                    intent.putExtra("departmentNum", hosCard.mzhm);
                    intent.putExtra("status", orderRecords.get(arg2).getState());
                    intent.putExtra("department", orderRecords.get(arg2).getDeptname());
                    // If the detail screen finishes with RESULT_OK, onActivityResult reloads the
                    // records.
                    startActivityForResult(intent,1002);
                }
            });
            // 设置起止日期
            Calendar calendar = Calendar.getInstance();
            int curYear = calendar.get(Calendar.YEAR);
            int curMonth = calendar.get(Calendar.MONTH) + 1;
            int curDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Resets the calendar to today before moving it; curMonth is 1-based, so 1 is taken
            // off again for Calendar's 0-based month.
            calendar.set(curYear, curMonth - 1, curDay);
            // Calendar.add rolls across months and years, e.g. day 5 of month 1 minus 30 days
            // lands on day 6 of month 12 of the prior year.
            calendar.add(Calendar.DATE, -30);
            // Calendar months are 0-based, so 1 is added; padTwoDigits turns "3" into "03", giving
            // an 8-character yyyyMMdd string such as YYYY1206 for the case above.
            startDate = "" + calendar.get(Calendar.YEAR)
                    + padTwoDigits(String.valueOf(calendar.get(Calendar.MONTH) + 1))
                    + padTwoDigits(String.valueOf(calendar.get(Calendar.DATE)));

            // The earlier add moved the calendar, so it is reset to today again; without this the
            // end date would be today minus 23 days.
            calendar.set(curYear, curMonth - 1, curDay);
            calendar.add(Calendar.DATE, 7);
            endDate = "" + calendar.get(Calendar.YEAR)
                    + padTwoDigits(String.valueOf(calendar.get(Calendar.MONTH) + 1))
                    + padTwoDigits(String.valueOf(calendar.get(Calendar.DATE)));

            fetchOrderList();  // 30天前到7天后的日期。
        } else { // 未绑定就诊卡
            showConfirmDialog("", getResources().getText(R.string.unbind_hoscard).toString(), "确定", "取消", 
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            Intent intent = new Intent(HosOrderRecordActivity.this, HosCardActivity.class);
                            intent.putExtra("fromFlag", "1");
                            startActivityForResult(intent,1001); // 去绑定和更换就诊卡
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
        }
    }
    /**
     * 补齐两位数
     *
     * @param content
     * @return
     */
    public String padTwoDigits(String content) {
        // Prepends at most one zero: "7" becomes "07", while strings of length 2 or more pass
        // through unchanged.
        if(content.length() < 2) {
            content = "0" + content;
        }
        return content;
    }

    /**
     * 获取已预约记录
     */
    private void fetchOrderList() {
        // The same startDate and endDate from setupPage are reused on every call, including
        // refreshes and retries, so the window is not recomputed until setupPage runs again.
        String url = ServerUrls.getInstance().orderListUrl(hosCard.mzhm, startDate, endDate);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            
            @Override
            public void onStart() {
                super.onStart();
                showLoadingDialog(); // 启动进度条
                // Clears any earlier error view so a retry starts from a clean screen.
                hideError();
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // The error view's click reruns this same fetch; the header refresh is finished as
                // well so a pull-to-refresh spinner does not keep spinning.
                showError(-1, "系统出错", new View.OnClickListener() {     
                    @Override
                    public void onClick(View v) {
                        fetchOrderList();
                    }
                });
                dismissLoadingDialog(); // 禁用进度条
                pullRefreshView.onHeaderRefreshFinish();
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                hideError();
                dismissLoadingDialog(); 
                // Loading and refresh indicators are stopped before parsing, so every outcome
                // below leaves the screen idle.
                pullRefreshView.onHeaderRefreshFinish();
                if (arg0.result == null || "".equals(arg0.result)) {
                    showError(-1, getString(R.string.no_return_data_error),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideError();
                                    fetchOrderList();
                                }
                            });
                    return;
                }
                ArrayList<OrderRecordBean> orderRecord = new ArrayList<OrderRecordBean>();
                Gson gson = new Gson();
                OrderHistory orderRecordList = null;
                try {
                    orderRecordList = gson.fromJson(arg0.result, OrderHistory.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (orderRecordList != null) {
                    // Code "0" marks success; any other code shows a toast and leaves the rows
                    // already on screen untouched.
                    if ("0".equals(orderRecordList.getCode())) {
                        orderRecord = orderRecordList.getData();
                        // A missing or empty data list keeps the previously shown rows; only a
                        // non-empty result replaces them.
                        if (orderRecord != null && orderRecord.size() > 0) {
                                // Clearing and refilling keeps the same list object the adapter
                                // reads, and notifyDataSetChanged then redraws the rows.
                                orderRecords.clear();
                                orderRecords.addAll(orderRecord);
                                adapter.notifyDataSetChanged();
                        } else {
                            showToast("暂无数据");
                        }
                    }else {
                        showToast("获取数据失败");
                    }
                } else {
                    // This branch is reached when Gson yields null for the body, or when the
                    // body is malformed JSON and fromJson throws.
                    showError(-1, getString(R.string.no_return_data_error),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideError();
                                    fetchOrderList();
                                }
                            });
                }
            }
        });
    }

    /**
     * Reads orderRecords directly with no copy of its own; an item's id is just its position.
     */
    class OrderRecordAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return orderRecords.size();
        }

        @Override
        public Object getItem(int position) {
            return orderRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            OrderRecordBean entity = orderRecords.get(position);
            ViewHolder holder;
            // Rows are inflated once and their views cached in the tag; recycled rows reuse the
            // holder, so each bind must set every field, including the cancel view's visibility,
            // which both branches below do.
            if(convertView==null){
                convertView = LayoutInflater.from(HosOrderRecordActivity.this).inflate(R.layout.order_record_item, null);
                holder=new ViewHolder();
                holder.doctorNameTv = (TextView) convertView.findViewById(R.id.doctor_name_tv);
                holder.statusTv = (TextView) convertView.findViewById(R.id.status_tv);
                holder.dateTv = (TextView) convertView.findViewById(R.id.date_tv);
                holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
                holder.cancelTv = (TextView) convertView.findViewById(R.id.order_cancel_tv);
                convertView.setTag(holder);
            }else{
                holder =(ViewHolder)convertView.getTag();
            }
            holder.doctorNameTv.setText(entity.getDocname().toString());
            holder.dateTv.setText(formatDate(entity.getYyrq().toString()));
            holder.timeTv.setText(entity.getBtime().toString() + "至" + entity.getEtime().toString());
            // An empty state means the appointment is still pending; any other state text is shown
            // as-is with the cancel view hidden. The listener is set again on each bind, so a
            // recycled row always cancels its current position.
            if(entity.getState().equals("")){//未到诊，则显示取消预约的按钮
                holder.statusTv.setText("预约成功");
                holder.cancelTv.setVisibility(View.VISIBLE);
                holder.cancelTv.setOnClickListener(new View.OnClickListener() { //取消预约事件
                    @Override
                    public void onClick(View arg0) {
                        showConfirmDialog
                        ("", "确定取消预约？", "确定", "不取消", 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {  
                                        dialog.dismiss();
                                        // cancelOrder looks up the record by this position in
                                        // orderRecords when it runs.
                                        cancelOrder(position);
                                    }}, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {  
                                        dialog.dismiss();
                                    }} 
                        );  
                    }
                });
            }else{
                holder.statusTv.setText(entity.getState());
                holder.cancelTv.setVisibility(View.GONE);
            }
           return convertView;
        }
        class ViewHolder
        {
            TextView doctorNameTv;
            TextView statusTv;
            TextView dateTv;
            TextView timeTv;
            TextView cancelTv;
        }
    }
    @Override
    public void onHeaderRefresh(AbPullToRefreshView arg0) {
        // Pulling down reruns the fetch with the dates computed in setupPage.
        fetchOrderList();
    }

    /**
     * 取消预约
     */
    public void  cancelOrder(int position) {
        // The URL is built from the card's mzhm, this record's Yyxh_id and cancelReason.
        OrderRecordBean entity = orderRecords.get(position);
        String url = ServerUrls.getInstance().cancelAppointmentUrl(hosCard.mzhm, entity.getYyxh_id(), cancelReason);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            
            @Override
            public void onStart() {
                super.onStart();
                showLoadingDialogWithMessage("正在处理");
                dismissLoadingDialog(); 
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                dismissLoadingDialog();
                hideError();
                // An empty body ends the request with no dialog or message.
                if (arg0.result == null || "".equals(arg0.result)) {
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(arg0.result);
                    String code = jo.getString("code");
                    // Cancel success is code "1", unlike the list fetch, which uses "0"; the
                    // server's description is shown either way, and only on success does
                    // confirming the dialog reload the list.
                    if("1".equals(code)){
                        showSimpleDialog("", jo.getString("description"), "确定", 
                                new DialogInterface.OnClickListener(){ //确定按钮被单击后，刷新预约记录
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        dialog.dismiss();
                                        fetchOrderList();
                                    }
                                });
                    }else{
                        showSimpleDialog("", jo.getString("description"), "确定",
                                new DialogInterface.OnClickListener(){ 
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // Passing no click listener means this error view offers no retry.
                showError(-1, "请求出错", null);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 格式化日期
     *
     * @param time yyyy/m/d h:mm:ss
     * @return yyyy-mm-dd
     */
    public String formatDate(String time) {
        // Expects "yyyy/M/d" before the first space, e.g. "Y/4/3 9:00:00" becomes "Y-04-03"; a
        // date part with fewer than two slashes throws ArrayIndexOutOfBoundsException.
        String[] tmp = time.split(" "); // 只取日期部分
        String result = "";
        String[] time3 = tmp[0].split("/");
        // Month and day are padded to two digits the same way padTwoDigits does; the year is kept
        // as given.
        if(time3[1].length() < 2) {
            time3[1] = "0" + time3[1];
        }
        if(time3[2].length() < 2) {
            time3[2] = "0" + time3[2];
        }
        result = time3[0] + "-" + time3[1] + "-" + time3[2];
        return result;
    }

}
