/*
 * Shows the financing product list in three tabs, filled from one server query. loadProducts sends
 * an asynchronous GET, and its JSON reply reaches productCallback. The callback empties the three
 * group lists, sorts every parsed product into one of them by type code, and then re-fires the
 * click of the current tab. That tab handler, onClick, records selectedTab, restyles the tabs and
 * calls showProducts, which rebuilds the list adapter from the chosen group. selectedTab is shared
 * state: it picks which tab is redrawn after each load and which group and detail screen a row tap
 * uses, while pull-to-refresh and the error view's retry both rerun the same load.
 */
package com.elvitor.easylife.activity.financing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.ProductManager;
import com.elvitor.easylife.model.Product;
import com.elvitor.easylife.util.DateUtils;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**    
 *  
 * @ClassName:     MMoneyProductActivity   
 * @Description:   理财产品列表
 */
public class MMoneyProductActivity extends BaseActivity {

	/**
	 * Pull-to-refresh list whose rows come from whichever group showProducts was last given.
	 */
	private XListView listView;
	/**
	 * The three tab labels, plus the heading and subheading texts that onClick rewrites to
	 * describe the chosen tab.
	 */
	private TextView tabOne, tabTwo, tabThree, detailHead, detailFoot;
	
	private SimpleAdapter adapter;
	/**
	 * The three groups are filled only by productCallback, which clears all of them first, so each
	 * load replaces their contents rather than appending to them.
	 */
	private List<Product> stableList = new ArrayList<Product>();					// 稳定收益型
	private List<Product> fundList = new ArrayList<Product>();					// 基金型
	private List<Product> mixedList = new ArrayList<Product>();					// 混合型
	/**
	 * Index of the shown tab: 0 stable, 1 fund, 2 mixed; it is written only in onClick and read
	 * after each load and on each row tap.
	 */
	private int selectedTab = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in the shared activityStack; onDestroy removes it again, so the two calls
        // must stay paired.
        activityStack.add(this);
        
        setContentView(R.layout.activity_mmoneyproduct);
        
        // 初始化控件
        listView = (XListView) findViewById(R.id.listV_mmoney_product);
        tabOne = (TextView) findViewById(R.id.tv_product_tab1);
        tabTwo = (TextView) findViewById(R.id.tv_product_tab2);
        tabThree = (TextView) findViewById(R.id.tv_product_tab3);
        detailHead = (TextView) findViewById(R.id.tv_product_detail_head);
        detailFoot = (TextView) findViewById(R.id.tv_product_detail_foot);
        
        // 初始化title信息
        setTitle(R.string.mmoney_product);
        showBackButton();
        
        // 设置列表信息
        listView.setPullLoadEnable(true);
        listView.prepareRefresh();
        // A pull-down refresh reruns the full query, and the callback then replaces all three
        // groups.
        listView.setXListViewListener(new XListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				// 获取后台刷新数据
				showLoadingDialog();        
				loadProducts("", productCallback);	
			}
			@Override
			public void onLoadMore() {
			}
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// List positions are one higher than the group index (position 1 is element 0), so
				// position - 1 picks the product. The tab decides both the group and the detail
				// screen; for example, a tap on position 3 in tab 1 sends fundList.get(2) to
				// MMoneyFundActivity.
				switch(selectedTab) {
				case 0:
					Intent intent = new Intent(MMoneyProductActivity.this, MSurelyWinActivity.class);
					intent.putExtra("product", stableList.get(position-1));
					startActivity(intent);	
					break;
				case 1:
					intent = new Intent(MMoneyProductActivity.this, MMoneyFundActivity.class);
					intent.putExtra("product", fundList.get(position-1));
					startActivity(intent);
					break;
				// Rows of the mixed tab show placeholder text, yet a tap still passes the real
				// product at that index to MOtherActivity.
				case 2:
					intent = new Intent(MMoneyProductActivity.this, MOtherActivity.class);
					intent.putExtra("product", mixedList.get(position-1));
					startActivity(intent);
					break;
				}
			}
		});
        
        setRightText("我的财富");
        setMoreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					//过滤快速点击
				if(AppUtil.isFastClick()) {
					return;
				}
				// Moves the inherited viewPager to page index 2 and then closes this screen.
				viewPager.setCurrentItem(2);
				finish();
			}
        });
        
        // 初始化产品列表
        showLoadingDialog();        
		// The first load runs with the loading dialog shown; the callback dismisses it whatever
		// the outcome.
		loadProducts("", productCallback);	
    }
    
    @Override
    protected void onDestroy() {
    	activityStack.remove(this);
    	super.onDestroy();    
    }
    
    /**
     *	查询货仓列表信息
     */
    private AsyncHttpRequest.ResultCallback productCallback= new AsyncHttpRequest.ResultCallback() {
		// Receives the server's reply; a null reply, or one that does not start with '{', is
		// treated as a failure without being parsed.
		@Override
		public void callBack(String result) {
			//关闭加载条
			dismissLoadingDialog();
			if(null != result && result.startsWith("{")) {
				try {
					hideError();
					// 清空页面上数据
					stableList.clear();
					fundList.clear();
					mixedList.clear();
					
					JSONObject jsobj = new JSONObject(result);
					// The reply must carry a 'products' array; if it is absent, getJSONArray
					// throws JSONException and the error view is shown instead.
					JSONArray products = jsobj.getJSONArray("products");
					// 解析产品并按类型分组
					for(int i = 0; i < products.length(); i++) {
						JSONObject productjson = products.getJSONObject(i);
						// Each JSON entry is turned into a Product by the shared ProductManager
						// and then sorted by its type code. The first code goes to the stable
						// group, the second to the fund group, and every other code, including
						// unknown ones, to the mixed group.
						Product product = ProductManager.getInstance(MMoneyProductActivity.this).parseProduct(productjson);
						if(product.getProductType().equals("FNLN")){
							stableList.add(product);	
						}
						else if(product.getProductType().equals("OFAG")){
							fundList.add(product);
						}
						else {
							mixedList.add(product);
						}
					}
					// 完成刷新条
					finishLoading();
					// Re-fires the click on the current tab so its handler rebuilds the list from
					// the refreshed group and reapplies the tab styling; on the first load
					// selectedTab is 0, so the stable tab is shown.
					switch(selectedTab) {
					case 0:
						tabOne.performClick();
						break;
					case 1:
						tabTwo.performClick();
						break;
					case 2:
						tabThree.performClick();
						break;
					}
					// Success returns here, skipping the error view below.
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			// Reached on a bad reply or a parse failure; the error view's retry reruns the same
			// request with the same callback.
			showError(-1, "数据请求失败!", new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				//显示加载条
    				showLoadingDialog();
    				loadProducts("",productCallback);
    			}
    		});
		}
	};


    /**
     * 完成下拉刷新
     */
    private void finishLoading() {
		// The current time, formatted with the yyyy-MM-dd HH:mm:ss pattern, is shown as the last
		// refresh time.
		listView.stopRefresh();
		listView.setRefreshTime(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
	}
    
	/**
	 *	刷新数据信息
	 */
	public void showProducts(List<Product> proList) {
		// Each product becomes one row of eight strings keyed to the item layout's text views. The
		// list is matched by identity, so only the three group fields produce rows, and any other
		// list yields an empty adapter.
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		if(proList == stableList) {
			for(Product pro : proList) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", pro.getProductName());
				map.put("state", pro.getProductTags());
				// Numbers are joined with a unit, so an annualized rate of 5.5 shows as '5.5%'; in
				// the stable tab the last two value columns hold the term days and the progress.
				map.put("rate", pro.getAnnualizedRate() + "%");
				map.put("date", pro.getFncDays());
				map.put("person", pro.getProgressRate() + "%");
				map.put("rateDetail",  "预期年化");
				map.put("dateDetail", "投资期限");
				map.put("personDetail", "已完成");
				listData.add(map);				
			}
		}
		else if (proList == fundList) {
			for(Product pro : proList) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", pro.getProductName());
				map.put("state", pro.getProductTags());
				map.put("rate", pro.getAnnualizedRate() + "%");
				// The fund tab reuses the date and person columns for earnings per ten thousand
				// and for the minimum investment, each suffixed with 元.
				map.put("date", pro.getDaysErn() + "元");
				map.put("person", pro.getInvAmtMin() + "元");
				map.put("rateDetail",  "预期年化");
				map.put("dateDetail", "万分收益");
				map.put("personDetail", "最低投资");
				listData.add(map);				
			}
		}
		// 混合型每个产品显示为暂无产品
		else if(proList == mixedList) {
			// One placeholder row per mixed product keeps the row positions aligned with mixedList
			// for the click handler.
			for(Product pro : proList) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", "暂无产品");
				map.put("state", "");
				map.put("rate", "");
				map.put("date", "");
				map.put("person", "");
				map.put("rateDetail",  "");
				map.put("dateDetail", "");
				map.put("personDetail", "");
				listData.add(map);				
			}
		}
		
		// A new adapter is built and set on every call, so switching tabs replaces the whole list;
		// keys and view ids are matched by array position.
		adapter = new SimpleAdapter(this, listData, R.layout.list_item_mmoneyproduct,
			new String[]{"name", "state", "rate", "date", "person", "rateDetail", "dateDetail", "personDetail"},
			new int[]{R.id.tv_product_name, R.id.tv_product_state, R.id.tv_pudouct_rate, R.id.tv_pudouct_date, 
				R.id.tv_pudouct_persons, R.id.tv_pudouct_rate_detail, R.id.tv_pudouct_date_detail, R.id.tv_pudouct_persons_detail});
		listView.setAdapter(adapter);
	}
    
    
    /**
	 * 	查询货仓产品信息
	 */ 
    private void loadProducts(String product_type,
    		AsyncHttpRequest.ResultCallback resultCallback){
    	
    	AsyncHttpRequest asyncHttpRequest=new AsyncHttpRequest(this);   	
    	// The parameter string is the name productType, the literal '#,#' and the given type;
    	// every caller here passes an empty type.
    	asyncHttpRequest.get2(ServerUrls.getInstance().ecuProListUrl(),
    	     "productType#,#"+product_type,resultCallback);
    }
    
	/**
	 * Handles a tab view by its id. Each branch sets selectedTab, rewrites the heading texts,
	 * highlights its own tab, dims the other two, and shows its group.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_product_tab1:           //"tab1"
				selectedTab = 0;
				detailHead.setText("稳定收益型");
				detailFoot.setText("定期投资  优厚回报");
				tabTwo.setTextColor(getResources().getColor(R.color.dark_gray));
				tabThree.setTextColor(getResources().getColor(R.color.dark_gray));
				// This branch resets the other tabs to a transparent background, while the other
				// two branches reset them to white.
				tabTwo.setBackgroundResource(R.color.transparent);
				tabThree.setBackgroundResource(R.color.transparent);
				tabOne.setTextColor(getResources().getColor(R.color.bar_color));
				tabOne.setBackgroundResource(R.drawable.mmoney_tab_background_red_light);
				showProducts(stableList);
				break;
			case R.id.tv_product_tab2:           //"tab2"
				selectedTab = 1;
				detailHead.setText("货币型");
				detailFoot.setText("超低风险  灵活存取");
				tabTwo.setTextColor(getResources().getColor(R.color.bar_color));
				tabTwo.setBackgroundResource(R.drawable.mmoney_tab_background_red_light);				
				tabOne.setTextColor(getResources().getColor(R.color.dark_gray));
				tabThree.setTextColor(getResources().getColor(R.color.dark_gray));
				tabOne.setBackgroundResource(R.color.white);
				tabThree.setBackgroundResource(R.color.white);
				showProducts(fundList);
				break;
			case R.id.tv_product_tab3:          //"tab3"
				selectedTab = 2;
				detailHead.setText("混合型");
				detailFoot.setText("高回报率  有一定风险");
				tabThree.setTextColor(getResources().getColor(R.color.bar_color));
				tabThree.setBackgroundResource(R.drawable.mmoney_tab_background_red_light);				
				tabOne.setTextColor(getResources().getColor(R.color.dark_gray));
				tabTwo.setTextColor(getResources().getColor(R.color.dark_gray));
				tabOne.setBackgroundResource(R.color.white);
				tabTwo.setBackgroundResource(R.color.white);
				showProducts(mixedList);
				break;
		}
	}
}
