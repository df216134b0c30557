/*
 * Shows the detail screen of a mixed product that the caller passes under the key 'product'.
 * onCreate injects the annotated views, fills a fixed manager table whose height is set from the
 * measured header row, and builds a chart with two filled series. A background thread then ticks
 * every 100 ms and posts to refreshHandler. On the main thread, refreshHandler appends one random
 * point per series and advances the shared x position plotX until it passes 110. onClick
 * highlights the chosen period tab or opens the purchase screen with the same product.
 */
package com.elvitor.easylife.activity.financing;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ChartBuilder;
import com.elvitor.easylife.model.Product;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**    
 *  
 * @ClassName:     MOtherActivity   
 * @Description:   混合型产品详情
 */
public class MOtherActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * These fields are filled by ViewUtils.inject in onCreate.
	 */
	@ViewInject(R.id.fund_suevey_linear) private LinearLayout fundSurveyLayout; // 基金概况       		
	@ViewInject(R.id.income_linear) private LinearLayout incomeLayout; // 基金收益率  		
	@ViewInject(R.id.three_tv) private TextView threeMonthTv; // 3个月   0
	@ViewInject(R.id.nine_tv) private TextView nineMonthTv; // 9个月	1
	@ViewInject(R.id.half_year_tv) private TextView halfYearTv; // 半年 	2
	@ViewInject(R.id.one_year_tv) private TextView oneYearTv; // 一年					3
	@ViewInject(R.id.manager_linear) private LinearLayout managerLayout; // 基金经理
	@ViewInject(R.id.manager_lv) private ListView managerList; // 基金经理表格
	@ViewInject(R.id.apply_fee_linear) private LinearLayout applyFeeLayout; // 申购赎回费用
	@ViewInject(R.id.apply_btn) private Button applyButton; // 申购按钮
	@ViewInject(R.id.ll_Earnings_rate) private LinearLayout earningsRateLayout;		//收益率图标layout	
	View headerView; // Header
	/**
	 * Starts at -1 to mean 'not measured yet'; the layout listener sizes the manager list once
	 * this turns positive.
	 */
	private int headerHeight = -1;
	private Product product;		
	
	private GraphicalView chartView;
	private com.elvitor.easylife.model.ChartBuilder chartBuilder;
	/**
	 * X position of the next chart point. refreshHandler writes it on the main thread, and the
	 * worker thread reads it in its stop test.
	 */
	private double plotX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStack.add(this);
        setContentView(R.layout.mother_layout);
        // Must follow setContentView, since injection looks up the annotated ids in the inflated
        // layout.
        ViewUtils.inject(this);
        
        // 初始化title信息
        setTitle(R.string.mmoney_other_fund);
        showBackButton();
        
        Bundle bundle = getIntent().getExtras();
        // The list screen's mixed tab stores the Product under 'product'; its name replaces the
        // title set just above.
        product = (Product) bundle.get("product");
        setTitleText(product.getProductName());
        
        // Fixed title and value pairs, matched by index, form the rows of the manager table.
        final String[] title = {"安不安全", "钱去哪了","购买准备","怎样赎回","资金到帐日"};
        final String[] content = {"10.82%", "8.70%","34052%","8.8%","24.28%"};
        
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(int i = 0; i < title.length; i ++){
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", title[i]);
			map.put("content", content[i]);
			list.add(map);
		}   
		 SimpleAdapter adp = new SimpleAdapter(this, list, R.layout.mother_header_layout, new String[] { "title", "content" },
	                new int[] { R.id.title_tv,R.id.content_tv });
		// The header reuses the row layout, so it has the same height as a data row, which the
		// height sum below relies on.
		headerView = getLayoutInflater().inflate(R.layout.mother_header_layout, null);        
		TextView titleTv1=(TextView)headerView.findViewById(R.id.title_tv);
        titleTv1.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        titleTv1.setText("基金名称");
        TextView contentTv1=(TextView)headerView.findViewById(R.id.content_tv);
        contentTv1.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        contentTv1.setText("任职业绩");		
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs on every layout pass but acts only while headerHeight is not positive, so
				// the list is resized once; a zero measurement keeps it at zero, and the next pass
				// tries again.
				if (headerHeight <= 0) {
					headerHeight = headerView.getMeasuredHeight();
					// header height * (number of items + 1)
					headerHeight = headerHeight * (title.length + 1); // 多算一行
					LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
					managerList.setLayoutParams(linearLayout);
				}
			}
		});
        // addHeaderView comes before setAdapter, which older Android releases require.
        managerList.addHeaderView(headerView);
        managerList.setAdapter(adp);        
        
        // Every section and every period tab shares the single onClick below.
        incomeLayout.setOnClickListener(this);
		managerLayout.setOnClickListener(this);
		applyFeeLayout.setOnClickListener(this);
		threeMonthTv.setOnClickListener(this);
		nineMonthTv.setOnClickListener(this);
		halfYearTv.setOnClickListener(this);
		oneYearTv.setOnClickListener(this);
		fundSurveyLayout.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		
		//生成要画的两条线
		List<XYSeriesRenderer> renderer = new ArrayList<XYSeriesRenderer>();
		XYSeriesRenderer renderer1 = new XYSeriesRenderer();
		renderer1.setColor(getResources().getColor(
				R.color.mmoney_current_product_line));
		renderer1.setFillBelowLine(true); 
		renderer1.setFillBelowLineColor(getResources().getColor(
				R.color.mmoney_current_product_fill));
		XYSeriesRenderer renderer2 = new XYSeriesRenderer();
		renderer2.setColor(Color.GRAY);
		renderer2.setFillBelowLine(true);
		renderer2.setFillBelowLineColor(getResources().getColor(R.color.mmoney_hushen300_fill));
		((List) renderer).add(renderer2);
		((List) renderer).add(renderer1);
		String[] titles = new String[] { "本产品", "沪深300"};		
		// Built with the context field; the series titles and renderers are set before buildChart,
		// and the resulting view is placed inside the earnings layout.
		chartBuilder = new ChartBuilder(context);
		chartBuilder.fillDataset(titles, null, null);
		chartBuilder.setupRenderer(100, 100, "—— 近一个月涨跌幅-20.57% ——", "日期", "收益率", Color.GRAY, Color.GRAY, R.color.mmoney_current_product_yaxle, (List) renderer);
		chartView = chartBuilder.buildChart();
		earningsRateLayout.addView(chartView);
		
		// The worker thread only paces updates: it sleeps 100 ms, then posts an empty message so
		// the chart changes on the main thread. It stops once plotX exceeds 10 * 11 = 110, which
		// happens after the handler adds the point at x = 110 and raises plotX to 120, about a
		// dozen ticks.
		new Thread() {
			public void run() {
				while (true) {
					if (plotX > 10 * 11)
						break;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						refreshHandler.sendEmptyMessage(0);
					}
				}
		}.start();
    }
    
    @Override
    protected void onDestroy() {
    	// Pairs with the activityStack.add in onCreate.
    	activityStack.remove(this);
    	super.onDestroy();    
    }

	/**
	 * Created on the main thread while the activity is constructed, so its messages run there.
	 * Each message adds a point at the current plotX to both series, each with a random y in [0,
	 * 100), then moves plotX on by 10.
	 */
	private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            //获得新生成的数据
            List<Map<String, Object>> newSeries = new ArrayList<Map<String, Object>>();
            Map<String, Object> series1Map = new HashMap<String, Object>();
            series1Map.put("x", plotX);  
            series1Map.put("y", Math.random()*100);
            newSeries.add(series1Map);
 
            Map<String, Object> series2Map = new HashMap<String, Object>();
            series2Map.put("x", plotX);     
            series2Map.put("y", Math.random()*100);  
            newSeries.add(series2Map);
 
            // This increment is what ends the worker loop; without it, the thread would keep
            // posting messages.
            plotX += 10; 
            chartBuilder.updateSeries(newSeries);
        }
    };

	/**
	 * The four period tabs act as a single choice: the tapped one gets the bg_all background and
	 * red text, and the rest are reset to white with black text. The other registered section
	 * views reach default and change nothing.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.half_year_tv:
			halfYearTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
			halfYearTv.setTextColor(getResources().getColor(R.color.red_text_color));
			nineMonthTv.setBackgroundColor(getResources().getColor(R.color.white));
			nineMonthTv.setTextColor(getResources().getColor(R.color.black));
			threeMonthTv.setBackgroundColor(getResources().getColor(R.color.white));
			threeMonthTv.setTextColor(getResources().getColor(R.color.black));
			oneYearTv.setBackgroundColor(getResources().getColor(R.color.white));
			oneYearTv.setTextColor(getResources().getColor(R.color.black));
			break;
		case R.id.nine_tv:
			nineMonthTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
			nineMonthTv.setTextColor(getResources().getColor(R.color.red_text_color));
			threeMonthTv.setBackgroundColor(getResources().getColor(R.color.white));
			threeMonthTv.setTextColor(getResources().getColor(R.color.black));
			halfYearTv.setBackgroundColor(getResources().getColor(R.color.white));
			halfYearTv.setTextColor(getResources().getColor(R.color.black));
			oneYearTv.setBackgroundColor(getResources().getColor(R.color.white));
			oneYearTv.setTextColor(getResources().getColor(R.color.black));
			break;
		case R.id.one_year_tv:
			oneYearTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
			oneYearTv.setTextColor(getResources().getColor(R.color.red_text_color));
			nineMonthTv.setBackgroundColor(getResources().getColor(R.color.white));
			nineMonthTv.setTextColor(getResources().getColor(R.color.black));
			halfYearTv.setBackgroundColor(getResources().getColor(R.color.white));
			halfYearTv.setTextColor(getResources().getColor(R.color.black));
			threeMonthTv.setBackgroundColor(getResources().getColor(R.color.white));
			threeMonthTv.setTextColor(getResources().getColor(R.color.black));
			break;
		case R.id.three_tv:
			threeMonthTv.setBackgroundColor(getResources().getColor(R.color.bg_all));
			threeMonthTv.setTextColor(getResources().getColor(R.color.red_text_color));
			nineMonthTv.setBackgroundColor(getResources().getColor(R.color.white));
			nineMonthTv.setTextColor(getResources().getColor(R.color.black));
			halfYearTv.setBackgroundColor(getResources().getColor(R.color.white));
			halfYearTv.setTextColor(getResources().getColor(R.color.black));
			oneYearTv.setBackgroundColor(getResources().getColor(R.color.white));
			oneYearTv.setTextColor(getResources().getColor(R.color.black));
			break;
		// Opens the purchase screen with the same Product this screen received.
		case R.id.apply_btn:
			Intent buyIntent = new Intent(this, MMoneyBuyActivity.class);
			buyIntent.putExtra("product", product);
			startActivity(buyIntent);
			break;
		default:
			break;
		}
	}
}
