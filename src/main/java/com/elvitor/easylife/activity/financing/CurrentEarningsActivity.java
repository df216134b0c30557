/*
 * Shows the earnings of one product: totals passed in intent extras, a rate chart and a per-day
 * earnings list, both filled from a single rate request. onCreate shows the totals, builds an
 * empty chart, prepares the list view and calls loadRates. RequestCallback with rateCallId parses
 * the response into rateList, fills the summary fields and calls drawChart and showRateList.
 * drawChart starts a thread that posts a message every 100 ms to chartHandler, which plots one
 * rateList point per message until the list is used up or onDestroy clears chartRunning. onClick
 * swaps chartContainer between chart and list and opens the history, roll-out or buy screens;
 * request 1 returning result code 1 closes this screen.
 */
package com.elvitor.easylife.activity.financing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ChartBuilder;
import com.elvitor.easylife.model.ProductManager;
import com.elvitor.easylife.model.Product;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活期收益界面
 */
public class CurrentEarningsActivity extends BaseActivity {

	private LinearLayout sevenDayLayout;
	private LinearLayout thousandsLayout;
	private LinearLayout chartContainer;		

	private SimpleAdapter listAdapter;
	private ListView listView;

	/**
	 * Holds listView. onClick puts it into chartContainer in place of chartView and back again.
	 */
	private View thousandsView;
	private View placeholderView;

	private TextView allAssetView;
	private TextView yesterdayView;
	private TextView allEarningsView;
	private TextView sevenDayView;
	private TextView thousandsIncomeView;

	private GraphicalView chartView;

	private ChartBuilder chartBuilder;
	/**
	 * Read from the intent extras, then sent in the rate request and passed on to the screens this
	 * one opens.
	 */
	private String productId = "";

	/**
	 * Filled by the rate callback in server order. The handler, the list adapter and drawChart all
	 * read it.
	 */
	private List<Map<String, String>> rateList = new ArrayList<Map<String, String>>();

	// 定时器用于动态刷新图表动画效果
	private Handler chartHandler;
	// 标增刷新图表的进行时的 X轴坐标
	private double currentIndex = 0;
	/**
	 * Controls the animation thread's loop. The constructor sets it true, and it turns false once
	 * every point is plotted or in onDestroy.
	 */
	private boolean chartRunning;

	private Product product = new Product();

	/**
	 * These ids tell RequestCallback which request a response belongs to.
	 */
	private final int rateCallId = 0;
	private final int buyCallId = 1;

	/**
	 * Handler() with no Looper argument binds to the looper of the thread that runs this
	 * constructor. handleMessage therefore runs on that thread, the UI thread when the system
	 * creates the activity, so it may touch the chart.
	 */
	public CurrentEarningsActivity() {
		chartRunning = true;
		chartHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Each message plots at most one point. With 5 rates, messages 0 to 4 add points
				// at x = 0 to 4, and the sixth message sets chartRunning false.
				if(currentIndex < rateList.size()) {
					int index = (int) currentIndex;
					List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					Map<String, Object> map = new HashMap<String, Object>();
					// A point whose "rate" is empty or not numeric is skipped, since
					// optString yields "" for a missing field.
					try {
						double yCode = Double.parseDouble(rateList.get(index).get("rate"));
						map.put("x", currentIndex); // x轴上的坐标
						map.put("y", yCode); // y轴上的坐标
						data.add(map);
						
						chartBuilder.updateSeries(data);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if(currentIndex >= rateList.size()){
					chartRunning = false;
				}
				// The index moves on even when a point was skipped, so a bad rate leaves a gap
				// instead of shifting later points left.
				currentIndex++;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_currentearnings);

		Bundle bundle = this.getIntent().getExtras();
		productId = bundle.getString("productId");

		allAssetView = (TextView) findViewById(R.id.tv_all_asset);
		yesterdayView = (TextView) findViewById(R.id.tv_yesterday_earnings);
		allEarningsView = (TextView) findViewById(R.id.tv_all_earnings);
		sevenDayView = (TextView) findViewById(R.id.tv_sevenday_eranings);
		thousandsIncomeView = (TextView) findViewById(R.id.tv_thousands_income);

		sevenDayLayout = (LinearLayout) findViewById(R.id.ll_seven_day_en);
		thousandsLayout = (LinearLayout) findViewById(R.id.ll_thousands_income);
		chartContainer = (LinearLayout) findViewById(R.id.ll_addview_body);
		// Inflated with no parent so onClick can add it to chartContainer later.
		thousandsView = this.getLayoutInflater().inflate(R.layout.view_child_thousandsincome, null);
		View footView = this.getLayoutInflater().inflate(R.layout.footview_thousandsin_childlistview, null);

		allAssetView.setText(bundle.getString("AllAssect"));
		yesterdayView.setText(bundle.getString("YesterdayEarnings"));
		allEarningsView.setText(bundle.getString("AllEarnings"));

		List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
		// 曲线上的点
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(this.getResources().getColor(R.color.mmoney_current_product_line));
		r.setFillBelowLine(true);
		r.setFillBelowLineColor(this.getResources().getColor(R.color.mmoney_current_product_fill));
		((List) renderers).add(r);

		chartBuilder = new ChartBuilder(this);
		chartBuilder.fillDataset(new String[] { "本产品" }, null, null);
		// 绘制主图
		chartBuilder.setupRenderer(6, 6, "", "日期", "收益率", Color.GRAY, Color.GRAY,
				R.color.mmoney_current_product_yaxle, (List) renderers);

		// This first chart has no labels and an empty series, so the container is not empty while
		// rates load. drawChart replaces it.
		chartView = chartBuilder.buildChart();
		chartContainer.addView(chartView);

		listView = (ListView) thousandsView.findViewById(R.id.listV_thousandsin);
		// The footer goes on here, before showRateList sets the adapter, which older ListView
		// versions require.
		listView.addFooterView(footView);

		setTitleText(bundle.getString("productName"));
		showBackButton();

		loadRates();
	}

	/* 获取收益率 */
	private void loadRates() {
		showLoadingDialog();
		// Keys and values are joined with "#,#", and the dates are left empty. For example, id
		// "P1" gives "productId#,#P1#,#beginDate#,##,#endDate#,##,#".
		String requestData = "productId#,#" + this.productId + "#,#beginDate#,##,#endDate#,##,#";

		String dataUrl = ServerUrls.getInstance().ecuRateUrl();
		// RequestCallback(rateCallId) handles the response and dismisses the loading dialog.
		new AsyncHttpRequest(this).get2(dataUrl, requestData, new RequestCallback(rateCallId));
	}

	private void showRateList(List<Map<String, String>> data) {
		// Binds the "date" and "earn" keys of each rateList entry to the two text views of a row.
		listAdapter = new SimpleAdapter(CurrentEarningsActivity.this, data, R.layout.list_item_thousandsincome,
				new String[] { "date", "earn" }, new int[] { R.id.tv_listitem_date, R.id.tv_listitem_earnings });
		listView.setAdapter(listAdapter);
	}

	private void drawChart(List<Map<String, String>> data) {
		/*X轴的label和坐标*/
		String[] xIndex = new String[] { "0", "1", "2", "3", "4", "5", "6" };
		String[] xStr = new String[xIndex.length];
		// X labels come from at most the first seven entries. Each date loses its first five
		// characters, so a "yyyy-MM-dd" value becomes "MM-dd".
		for (int i = 0; i < data.size(); i++) {
			if (i == 7) {
				break;
			}
			xStr[i] = data.get(i).get("date").substring(5);
		}
		List<Map<String, String>> xLabels = new ArrayList<Map<String, String>>();
		for (int i = 0; i < xIndex.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("index", xIndex[i]);
			map.put("str", xStr[i]);
			xLabels.add(map);
		}

		/*Y轴的label和坐标*/
		String[] yIndex = new String[] { "0", "1", "2", "3", "4", "5", "6" };
		// The y labels are fixed, whatever the data: position n is labelled "n.00%".
		String[] yStr = new String[] { "0.00%", "1.00%", "2.00%", "3.00%", "4.00%", "5.00%", "6.00%" };
		List<Map<String, String>> yLabels = new ArrayList<Map<String, String>>();
		for (int i = 0; i < yIndex.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("index", yIndex[i]);
			map.put("str", yStr[i]);
			yLabels.add(map);
		}

		chartBuilder.addXLabels(xLabels);
		chartBuilder.addYLabels(yLabels);

		//第二次请求结果，刷新
		if (chartContainer.getChildAt(0) == this.chartView) {
			chartContainer.removeView(chartView);
		}

		chartView = chartBuilder.buildChart();
		chartContainer.addView(chartView);

		// 这里新建一个线程处理图表的动画效果
		new Thread() {
			public void run() {
				while (chartRunning && rateList.size() > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					chartHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	@SuppressLint("ResourceAsColor")
	public void onClick(View v) {
		Intent intent = new Intent();
		TextView sevenDayTextView = (TextView) findViewById(R.id.tv_sevenday_detail);

		switch (v.getId()) {

		// The two tab layouts mirror each other: the tapped tab turns red, the other turns grey,
		// and chartContainer swaps its content.
		case R.id.ll_seven_day_en:

			sevenDayTextView.setTextColor(Color.RED);
			sevenDayView.setTextColor(Color.RED);
			sevenDayLayout.setBackgroundResource(R.drawable.mmoney_tab_background_red);

			// 切换至图表
			chartContainer.removeView(thousandsView);
			// The view is added only when it is not already the first child, because adding a view
			// that already has a parent throws IllegalStateException.
			if (chartContainer.getChildAt(0) != chartView) {
				chartContainer.addView(chartView);
			}

			TextView thousandsTextView = (TextView) findViewById(R.id.tv_thousands_detail);
			thousandsTextView.setTextColor(getResources().getColor(R.color.dark_gray));
			thousandsIncomeView.setTextColor(getResources().getColor(R.color.dark_gray));
			thousandsLayout.setBackgroundResource(0);

			break;

		case R.id.ll_thousands_income:
			TextView thousandsTextView2 = (TextView) findViewById(R.id.tv_thousands_detail);
			thousandsTextView2.setTextColor(Color.RED);
			thousandsIncomeView.setTextColor(Color.RED);
			thousandsLayout.setBackgroundResource(R.drawable.mmoney_tab_background_red);

			// 切换至数据列表
			chartContainer.removeView(chartView);
			if (chartContainer.getChildAt(0) != thousandsView) {
				chartContainer.addView(thousandsView);
			}

			TextView sevenDayTextView2 = (TextView) findViewById(R.id.tv_sevenday_detail);
			sevenDayTextView2.setTextColor(getResources().getColor(R.color.dark_gray));
			sevenDayView.setTextColor(getResources().getColor(R.color.dark_gray));
			sevenDayLayout.setBackgroundResource(0);

			break;

		case R.id.tv_thounsandsin:
			intent.setClass(CurrentEarningsActivity.this, HistoryThousandsInActivity.class);
			intent.putExtra("productId", productId);
			CurrentEarningsActivity.this.startActivity(intent);

			break;

		case R.id.tv_rool_out:
			intent.setClass(this, RollOutActivity.class);
			intent.putExtra("productId", productId);
			// Request code 1 is shared with the buy screen. onActivityResult closes this screen
			// when either one returns result code 1.
			this.startActivityForResult(intent, 1);
			break;

		case R.id.tv_rool_in:
			// 查询产品详情是否存在。
			ProductManager.getInstance(this).queryProductById(productId, new RequestCallback(buyCallId));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			// Compares against a raw 1, which differs from RESULT_OK (-1).
			if (resultCode == 1) {
				finish();
			}
		}
	}

	private class RequestCallback implements AsyncHttpRequest.ResultCallback {
		private int callId = -1;

		public RequestCallback(int id) {
			callId = id;
		}

		@Override
		public void callBack(String resultData) {
			// The loading dialog and any error view are cleared for both request kinds before
			// branching.
			dismissLoadingDialog();
			hideError();

			if (callId == rateCallId) {
				// A null body, or one that does not start with "{", counts as a network failure,
				// and its retry action calls loadRates again.
				if (resultData != null && resultData.startsWith("{")) {
					try {
						JSONObject dataResult = new JSONObject(resultData);
						JSONArray rateArray = dataResult.getJSONArray("rateList");
						double sevenDaysEarnings = 0d;
						// Clearing first lets a retry replace the old entries instead of appending
						// to them.
						rateList.clear();
						for (int i = 0; i < rateArray.length(); i++) {
							JSONObject element = rateArray.getJSONObject(i);
							Map<String, String> item = new HashMap<String, String>();
							item.put("date", element.optString("creatDate"));
							item.put("rate", element.optString("annualizedRate"));
							item.put("earn", element.optString("daysErn"));
							rateList.add(item);
							// Only the first seven entries add to the seven-day sum.
							if(i < 7) {
								sevenDaysEarnings = sevenDaysEarnings + element.optDouble("daysErn");
							}
						}
						if(rateList.size() > 0) {
							DecimalFormat decimalFormat = new DecimalFormat("#####0.00");
							// For example, a seven-day sum of 7.00 gives 7 / 7 * 365 / 10000 * 100
							// = 3.65, which the pattern prints with two decimals as "3.65".
							double yearRate = sevenDaysEarnings / 7 * 365 / 10000 * 100;
							sevenDayView.setText(decimalFormat.format(yearRate));
							thousandsIncomeView.setText(rateList.get(0).get("earn"));
						}
						// Both run even when rateList is empty.
						drawChart(rateList);
						showRateList(rateList);
					} catch (JSONException jsonE) {
						jsonE.printStackTrace();
					}
				} else {
					showError(-1, "网络错误，请重试！", new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							loadRates();
						}
					});
				}
			} else if (callId == buyCallId) {
				if (resultData != null && resultData.startsWith("{")) {
					try {
						JSONObject productResult = new JSONObject(resultData);
						ProductManager mgr = ProductManager.getInstance(CurrentEarningsActivity.this);
						// Parses the "product" object of the response into the product passed to
						// the buy screen.
						product = mgr.parseProduct(productResult.optJSONObject("product"));

						Intent intent = new Intent(CurrentEarningsActivity.this, MMoneyBuyActivity.class);
						intent.putExtra("product", product);
						intent.putExtra("ActivityForResult", true);
						startActivityForResult(intent, 1);
					} catch (JSONException jsonE) {
						jsonE.printStackTrace();
						showToast("数据异常，请重试！");
					}
				} else {
					showToast("请求出错，请重试！");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the animation loop, which exits after its current 100 ms sleep.
		chartRunning = false;
		super.onDestroy();
	}
}
