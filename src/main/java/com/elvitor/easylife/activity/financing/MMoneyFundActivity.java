/*
 * Shows one financing product's details and animates its rate history on a line chart for a 30-,
 * 90-, 180- or 365-day period. onCreate reads the product from the launching intent and requests
 * the last 30 days of rates. loadRates sends the request, and rateCallback parses the reply into
 * rateList. drawRateChart then rebuilds the chart, and a background thread drives animHandler,
 * which adds one point per tick. The shared animating flag ties these together: while it is true,
 * taps on the period tabs are ignored, so only one load and animation runs at a time.
 */
package com.elvitor.easylife.activity.financing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ChartBuilder;
import com.elvitor.easylife.model.Product;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.DateUtils;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMoneyFundActivity  extends BaseActivity implements View.OnClickListener{

	
	/**
	 * Comes from the "product" extra of the launching intent; onCreate reads it without a null
	 * check, so the caller must supply it.
	 */
	private Product product;
	@ViewInject(R.id.three_tv)
	private TextView threeTv;
	@ViewInject(R.id.nine_tv)
	private TextView nineTv;
	@ViewInject(R.id.half_year_tv)
	private TextView halfYearTv;
	@ViewInject(R.id.one_year_tv)
	private TextView oneYearTv;
	@ViewInject(R.id.fund_suevey_linear)
	private LinearLayout fundSurveyLayout;
	@ViewInject(R.id.redemption_linear)
	private LinearLayout redemptionLayout;
	@ViewInject(R.id.apply_btn)
	private Button applyButton;
	@ViewInject(R.id.ll_Earnings_rate)
	private LinearLayout earningsRateLayout;
	@ViewInject(R.id.tv_annualizedRate)
    private TextView annualizedRateTv;
    @ViewInject(R.id.tv_daysErn)
    private TextView daysErnTv;
    @ViewInject(R.id.tv_PProviderName)
    private TextView providerNameTv;
	
	
	
	
	/**
	 * The chart currently attached to earningsRateLayout; drawRateChart replaces it with a freshly
	 * built view on each load.
	 */
	private GraphicalView chartView;
	private ChartBuilder chartBuilder;
	/**
	 * Holds the single renderer for the product's line, configured in onCreate and reused on every
	 * rebuild.
	 */
	private List<XYSeriesRenderer> seriesRenderers;
	/**
	 * The next x position the handler plots. It is reset to 0 by each period tab and incremented
	 * once per handler message.
	 */
	private double animStep = 0;
	
	/**
	 * This one list instance is cleared and refilled by rateCallback and read by both
	 * drawRateChart and the handler; each entry has "date" (yyyy-MM-dd) and "rate" keys.
	 */
	private List<Map<String,String>> rateList = new ArrayList<Map<String,String>>();
	
	/**
	 * The selected period length. calcDateRange sets it as a side effect, and drawRateChart uses
	 * it to pick the label layout.
	 */
	private int days = 0;
	/**
	 * The x-axis length, which is the larger of the rate count and the period length.
	 */
	private int pointCount = 0;
	/**
	 * Starts true, so the period tabs stay locked until the first load ends. It is cleared when
	 * the animation reaches pointCount, when no rates arrive, on a network error, or in onDestroy.
	 */
	private boolean animating = true;
	
	// Adds one point per message so the rate line is drawn step by step
	private Handler animHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			if(rateList.size() > 0){
                // The background loop may post a few more messages before it sees animating turn
                // false. Once animStep reaches pointCount, those messages only increment animStep.
                if(animStep < pointCount){
                	
                	int x = (int)animStep;
                	
                	List<Map<String,Object>> pointValue = new ArrayList<>();
            		Map<String,Object> map = new HashMap<>();
            		map.put("x", animStep);
            		double value = 0.0;
            		// A point whose "rate" is empty or not numeric is skipped
            		try {
            		// With fewer rates than points, the rates fill the right end of the axis
            		if(rateList.size() < pointCount){
            			// Example: pointCount 30 and 20 rates. x values 0 to 9 keep value 0.0, and
            			// x 10 reads rateList[0], so the newest rate lands at x 29.
            			if(x >= pointCount - rateList.size()){
            				value = Double.parseDouble(rateList.get(x - (pointCount - rateList.size())).get("rate"));
            			}
            		}else{
            			value = Double.parseDouble(rateList.get(x).get("rate"));
            		}
            		map.put("y", value);
            		pointValue.add(map);
            		
            		chartBuilder.updateSeries(pointValue);
            		} catch (NumberFormatException e) {
            			e.printStackTrace();
            		}
                }
            }
			
			// This check runs after the plot step, so the message that arrives when animStep
			// equals pointCount ends the animation and releases the tabs.
			if(animStep >= pointCount){
				animating = false;
			}
			
			animStep++;
			
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the shared activity stack from BaseActivity; onDestroy removes it again.
		activityStack.add(this);
		setContentView(R.layout.mfund_layout);
		ViewUtils.inject(this);
		
		setTitle(R.string.mmoney_money_fund);
		showBackButton();
		threeTv.setOnClickListener(this);
		nineTv.setOnClickListener(this);
		halfYearTv.setOnClickListener(this);
		oneYearTv.setOnClickListener(this);
		fundSurveyLayout.setOnClickListener(this);
		redemptionLayout.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		seriesRenderers = new ArrayList<>();
		// Draws the product's line with a filled area underneath, using the line and fill colours
		// from resources.
		XYSeriesRenderer currentSeriesRenderer = new XYSeriesRenderer();
		currentSeriesRenderer.setColor(getResources().getColor(R.color.mmoney_current_product_line));
		currentSeriesRenderer.setFillBelowLine(true);
		currentSeriesRenderer.setFillBelowLineColor(getResources().getColor(R.color.mmoney_current_product_fill));
		seriesRenderers.add(currentSeriesRenderer);
		
		chartBuilder = new ChartBuilder(MMoneyFundActivity.this);
		chartBuilder.fillDataset(new String[]{"本产品"}, null,null);
		// Builds a placeholder axis of 30 by 6 so an empty chart shows while the first request is
		// pending; drawRateChart later replaces the x range with pointCount.
		chartBuilder.setupRenderer(30.0, 6.0, "", "日期", "收益率", Color.GRAY, Color.GRAY, R.color.mmoney_current_product_yaxle,seriesRenderers);
	
		
		chartView = chartBuilder.buildChart();
		earningsRateLayout.addView(chartView);
		
		
		product = (Product) getIntent().getExtras().get("product");
		setTitleText(product.getProductName());
		
		annualizedRateTv.setText(product.getAnnualizedRate()+"%");
        daysErnTv.setText(product.getDaysErn()+"元");
        providerNameTv.setText(product.getProviderName());
        
        // calcDateRange(30) also sets days to 30, which drawRateChart relies on when the reply
        // arrives.
        String[] str = calcDateRange(30);
        loadRates(str[0], str[1]);
		
	}
	
	
	/**
	 * Shows the loading dialog before the request; rateCallback dismisses it whatever the outcome.
	 */
	private void loadRates(String beginDate,String endDate){
		
		showLoadingDialog();
		
		// Keys and values are joined with "#,#"
		String productIdkey = "productId#,#";
		String productIdvalue = "" + product.getProdId() + "#,#";
		String beginDatekey = "beginDate#,#";
		String beginDatevalue = beginDate + "#,#";
		String endDatekey = "endDate#,#";
		String endDatevalue = endDate + "#,#";
		
		// The result alternates key and value, each followed by the separator, for productId,
		// beginDate and endDate.
		String params = productIdkey + productIdvalue + beginDatekey + beginDatevalue + endDatekey + endDatevalue;
		AsyncHttpRequest request = new AsyncHttpRequest(this);
		request.get2(ServerUrls.getInstance().ecuRateUrl(), params, rateCallback);
		
	}
	
	/**
	 * Computes the begin date by editing the month and year fields of today's yyyy-MM-dd string.
	 * The day part is copied unchanged. The returned array holds the begin date, then today. Any
	 * period other than 30, 90, 180 or 365 yields an empty begin date.
	 */
	private String[] calcDateRange(int days){
		
		this.days = days;
		
		String endDate = DateUtils.format(new Date(), "yyyy-MM-dd");
		int firIndex = endDate.indexOf("-");
		// firIndex is the dash after the year, so this extracts the two-digit month.
		String month = endDate.substring(firIndex+1, firIndex+3);
		int currentMonth = Integer.parseInt(month);
		
		String beginDate = "";
		switch (days) {
		case 30:
			// Example: month 7 becomes month 06 of the same year. Month 1 becomes month 12 of the
			// previous year.
			if(currentMonth > 1){
				if(currentMonth - 1 >= 10){
					beginDate = endDate.substring(0, firIndex) + "-" + (currentMonth - 1) + endDate.substring(firIndex+3);
				}else{
					beginDate = endDate.substring(0, firIndex) + "-" + "0"+(currentMonth - 1) + endDate.substring(firIndex+3);
				}
			}else{
				int last_year = Integer.parseInt(endDate.substring(0, firIndex));
				beginDate = (last_year-1) + "-12" + endDate.substring(firIndex+3);
			}
			break;
		case 90:
			// For months 4 to 12, the result is 1 to 9, so the leading "0" always gives a
			// two-digit month.
			if(currentMonth > 3){
				beginDate = endDate.substring(0, firIndex) + "-" + "0"+(currentMonth - 3) + endDate.substring(firIndex+3);
			}else{
				int last_year = Integer.parseInt(endDate.substring(0, firIndex));
				String beginDateMonth = "";
				// Months 1 to 3 wrap into the previous year: month 2 minus three months is month
				// 11.
				switch (currentMonth) {
				case 3:
					beginDateMonth = "12";
					break;
				case 2:
					beginDateMonth = "11";
					break;
				case 1:
					beginDateMonth = "10";
					break;

				default:
					break;
				}
				beginDate = (last_year-1) + "-" + beginDateMonth + endDate.substring(firIndex+3);
			}
			break;
		case 180:
			// For months 7 to 12, the result is 1 to 6; months 1 to 6 wrap to 07 to 12 of the
			// previous year.
			if(currentMonth > 6){
				beginDate = endDate.substring(0, firIndex) + "-" + "0"+(currentMonth - 6) + endDate.substring(firIndex+3);
			}else{
				int last_year = Integer.parseInt(endDate.substring(0, firIndex));
				String beginDateMonth = "";
				switch (currentMonth) {
				case 6:
					beginDateMonth = "12";
					break;
				case 5:
					beginDateMonth = "11";
					break;
				case 4:
					beginDateMonth = "10";
					break;
				case 3:
					beginDateMonth = "09";
					break;
				case 2:
					beginDateMonth = "08";
					break;
				case 1:
					beginDateMonth = "07";
					break;

				default:
					break;
				}
				beginDate = (last_year-1) + "-" + beginDateMonth + endDate.substring(firIndex+3);
			}
			break;
		case 365:
			int last_year = Integer.parseInt(endDate.substring(0, firIndex));
			// Keeps "-MM-dd" and only lowers the year by one.
			beginDate = (last_year-1) + endDate.substring(firIndex);
			break;

		default:
			break;
		}
	
		String[] dateStr = {beginDate,endDate};
		return dateStr;
	}
	
	@SuppressLint("SimpleDateFormat")
	private String shiftDate(String strBeginDate,int addDays){
		SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd");
        
		Date beginDate = null;
		try {
			beginDate = simpl.parse(strBeginDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}  
		
        GregorianCalendar gregCalBegin = new GregorianCalendar();
        gregCalBegin.setTime(beginDate);
        
        long futureDate= gregCalBegin.getTimeInMillis() + 86400000L*addDays;
        Date resultdate= new Date(futureDate);
        
        return simpl.format(resultdate);
	}
	

	/**
	 * Receives the rateList field itself, so the handler later reads the same entries.
	 */
	private void drawRateChart(List<Map<String,String>> rateList){
		
		int size = rateList.size();
		// Example: 30-day period with 20 rates gives pointCount 30; 35 rates gives 35.
		pointCount = size > this.days?rateList.size(): this.days;

		// Called again only to get the begin date; it re-stores the same period in days.
		String[] date = calcDateRange(this.days);
		String[] temXStr = null;
		String[] XStr = null;
		String[] XIndex = null;
		switch (this.days) {
		// The 30-day view gets four ticks at 7, 14, 21 and 28, each labelled with the begin date
		// shifted by that many days in MM-dd form.
		case 30:
			temXStr = new String[4];
			XStr = new String[4];
			XIndex = new String[]{"7","14","21","28"};
			for(int i=0;i<4;i++){
				if(i==0){
					temXStr[i] = shiftDate(date[0],7);
				}
				else{
					temXStr[i] = shiftDate(temXStr[i-1],7);
				}	
				XStr[i] = temXStr[i].substring(5);
			}
			break;
		// The longer periods get three ticks each, spaced 30, 60 or 120 days apart and labelled
		// yyyy-MM.
		case 90:
			temXStr = new String[3];
			XStr = new String[3];
			XIndex = new String[]{"30","60","90"};
			for(int i=0;i<3;i++){
				if(i==0){
					temXStr[i] = shiftDate(date[0],30);
				}
				else{
					temXStr[i] = shiftDate(temXStr[i-1],30);
				}	
				XStr[i] = temXStr[i].substring(0,7);
			}
			break;
		case 180:
			temXStr = new String[3];
			XStr = new String[3];
			XIndex = new String[]{"60","120","180"};
			for(int i=0;i<3;i++){
				if(i==0){
					temXStr[i] = shiftDate(date[0],60);
				}
				else{
					temXStr[i] = shiftDate(temXStr[i-1],60);
				}	
				XStr[i] = temXStr[i].substring(0,7);
			}
			break;
		case 365:
			temXStr = new String[3];
			XStr = new String[3];
			XIndex = new String[]{"120","240","360"};
			for(int i=0;i<3;i++){
				if(i==0){
					temXStr[i] = shiftDate(date[0],120);
				}
				else{  
					temXStr[i] = shiftDate(temXStr[i-1],120);
				}	
				XStr[i] = temXStr[i].substring(0,7);
			}
			break;	
	}

		
		// Each label pairs an x position ("index") with its text ("str").
		List<Map<String,String>> xLabels = new ArrayList<>();
		for(int i=0;i<XIndex.length;i++){
			Map<String,String> xmap = new HashMap<>();
			xmap.put("index", XIndex[i]);
			xmap.put("str",XStr[i]);
			xLabels.add(xmap);
		}
		
		// The y axis is fixed at 0 to 6, labelled as percentages, matching the maximum of 6.0
		// passed to setupRenderer.
		String[] y_rate = new String[]{"0","1","2","3","4","5","6"};
		String[] YStr = new String[]{"0.00%","1.00%","2.00%","3.00%","4.00%","5.00%","6.00%"};
		
		List<Map<String,String>> yLabels = new ArrayList<>();
		for(int i=0;i<y_rate.length;i++){
			Map<String,String> ymap = new HashMap<>();
			ymap.put("index", y_rate[i]);
			ymap.put("str",YStr[i]);
			yLabels.add(ymap);
		}
		
		// Passes pointCount as the x range so the whole period fits the axis.
		chartBuilder.setupRenderer(pointCount, 6.0, "", "日期", "收益率",Color.GRAY,Color.GRAY,R.color.mmoney_current_product_yaxle,seriesRenderers);
		chartBuilder.addXLabels(xLabels);
		chartBuilder.addYLabels(yLabels);
		
		// Removes the old view only when it is the layout's first child, before the rebuilt chart
		// is added.
		if(earningsRateLayout.getChildAt(0) == chartView){
			earningsRateLayout.removeView(chartView);
		}
		
		chartView = chartBuilder.buildChart();
		earningsRateLayout.addView(chartView);
		
		// This posts one message every 10 ms until animating turns false. The handler was created
		// on the main thread, so the chart is only touched from there. The loop exits at once if
		// no rates arrived, and animating is cleared in that case.
		new Thread(){
            public void run() {
            	
            	while(animating){
	            	if(rateList.size() > 0){
	            		try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
	            		animHandler.sendEmptyMessage(0);
	            	}else{
	            		animating = false;
	            		break;
	            	}
            	}
            };
        }.start();

	}
	
	
	
	
	
	private AsyncHttpRequest.ResultCallback rateCallback = new  AsyncHttpRequest.ResultCallback(){
		// Runs as AsyncHttpRequest's result callback. Any reply that is null or not a JSON object
		// counts as a network failure: it shows a toast and unlocks the tabs without redrawing.
		public void callBack(String response) {
			
			dismissLoadingDialog();
			
			if (response == null || !response.startsWith("{")) {
				showToast("网络错误，获取利率失败！");
				animating = false;
				return;
			}

			try {
				JSONObject result = new JSONObject(response);
				JSONArray jsonArray = result.getJSONArray("rateList");
				// Clearing first means a new period's rates replace the previous period's rather
				// than adding to them.
				rateList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<>();
					// Keeps only the first 10 characters of creatDate, the yyyy-MM-dd part. The
					// rate is stored as text and parsed later by the handler.
					map.put("date", obj.optString("creatDate").substring(0,10));
					map.put("rate", obj.optString("annualizedRate"));
					rateList.add(map);
				}
				
				drawRateChart(rateList);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	
	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		
		// Each period tab follows the same order: ignore the tap while animating, lock, highlight
		// itself, reset the others, rewind the chart, then reload.
		switch (v.getId()) {
		case R.id.three_tv:
			if(animating){
				return;
			}
			animating = true;
			// The left and right tabs use rounded-end backgrounds; the middle two use plain ones.
			threeTv.setBackgroundResource(R.drawable.roundimg_gray_leftround_selected_bg);
			threeTv.setTextColor(getResources().getColor(R.color.red_text_color));
			nineTv.setBackgroundResource(R.drawable.roundimg_gray_bg);
			nineTv.setTextColor(getResources().getColor(R.color.black));
			halfYearTv.setBackgroundResource(R.drawable.roundimg_gray_bg);
			halfYearTv.setTextColor(getResources().getColor(R.color.black));
			oneYearTv.setBackgroundResource(R.drawable.roundimg_gray_rightround_bg);
			oneYearTv.setTextColor(getResources().getColor(R.color.black));
			chartBuilder.skipPoints(0);
			// Rewinding to 0 makes the next animation start from the left edge of the new axis.
			animStep = 0;
			String[] strings = calcDateRange(30);
			loadRates(strings[0], strings[1]);
			break;
		case R.id.nine_tv:
			if(animating){
				return;
			}
			animating = true;
			nineTv.setBackgroundResource(R.drawable.roundimg_gray_selected_bg);
			nineTv.setTextColor(getResources().getColor(R.color.red_text_color));
			threeTv.setBackgroundResource(R.drawable.roundimg_gray_leftround_bg);
			threeTv.setTextColor(getResources().getColor(R.color.black));
			halfYearTv.setBackgroundResource(R.drawable.roundimg_gray_bg);
			halfYearTv.setTextColor(getResources().getColor(R.color.black));
			oneYearTv.setBackgroundResource(R.drawable.roundimg_gray_rightround_bg);
			oneYearTv.setTextColor(getResources().getColor(R.color.black));
			chartBuilder.skipPoints(0);
			animStep = 0;
			String[] strings1 = calcDateRange(90);
			loadRates(strings1[0], strings1[1]);
			break;
		case R.id.half_year_tv:
			if(animating){
				return;
			}
			animating = true;
			halfYearTv.setBackgroundResource(R.drawable.roundimg_gray_selected_bg);
			halfYearTv.setTextColor(getResources().getColor(R.color.red_text_color));
			nineTv.setBackgroundResource(R.drawable.roundimg_gray_bg);
			nineTv.setTextColor(getResources().getColor(R.color.black));
			threeTv.setBackgroundResource(R.drawable.roundimg_gray_leftround_bg);
			threeTv.setTextColor(getResources().getColor(R.color.black));
			oneYearTv.setBackgroundResource(R.drawable.roundimg_gray_rightround_bg);
			oneYearTv.setTextColor(getResources().getColor(R.color.black));
			chartBuilder.skipPoints(0);
			animStep = 0;
			String[] strings2 = calcDateRange(180);
			loadRates(strings2[0], strings2[1]);
			break;
		case R.id.one_year_tv:
			if(animating){
				return;
			}
			animating = true;
			oneYearTv.setBackgroundResource(R.drawable.roundimg_gray_rightround_selected_bg);
			oneYearTv.setTextColor(getResources().getColor(R.color.red_text_color));
			nineTv.setBackgroundResource(R.drawable.roundimg_gray_bg);
			nineTv.setTextColor(getResources().getColor(R.color.black));
			halfYearTv.setBackgroundResource(R.drawable.roundimg_gray_bg);
			halfYearTv.setTextColor(getResources().getColor(R.color.black));
			threeTv.setBackgroundResource(R.drawable.roundimg_gray_leftround_bg);
			threeTv.setTextColor(getResources().getColor(R.color.black));
			chartBuilder.skipPoints(0);
			animStep = 0;
			String[] strings3 = calcDateRange(365);
			loadRates(strings3[0], strings3[1]);
			break;
		case R.id.apply_btn:
			// Passes the same product to the purchase screen under the same "product" key.
			Intent intent = new Intent(MMoneyFundActivity.this, MMoneyBuyActivity.class);
			intent.putExtra("product", product);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	

	
	
	@Override
	protected void onDestroy() {
		activityStack.remove(this);
		// Clearing the flag ends the background loop in drawRateChart, so it stops posting to
		// animHandler after the screen closes.
		animating = false;
		super.onDestroy();
	}
	
	

}
