/*
 * Shows the user's products of type "OFAG" in a pull-to-refresh list with a held tab and a history
 * tab. On every resume, pull refresh and error retry, the same queryProductsByType request is sent
 * to refreshCallback. That callback parses the response into nowProducts and historyProducts,
 * fills the total-asset and yesterday-earnings headers, and clicks the selected tab again. The tab
 * handling in onClick records the choice in holdTabSelected and passes the matching list to
 * bindProducts, which builds a fresh four-column SimpleAdapter. Tapping a held row opens
 * CurrentEarningsActivity with that product's figures.
 */
package com.elvitor.easylife.activity.financing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ProductInfo;
import com.elvitor.easylife.model.ProductManager;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.DateUtils;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活期产品
 *
 */
public class MyLiveProductActivity extends BaseActivity {
    private XListView listView;
    private TextView holdTab, historyTab, yesterdayEarningsView, allAssetView;
    private SimpleAdapter adapter;
    /**
     * Filled from the latest list response and cleared and refilled together in refreshCallback;
     * item clicks index nowProducts with the row position minus one.
     */
    private List<ProductInfo> nowProducts = new ArrayList<ProductInfo>(), historyProducts = new ArrayList<ProductInfo>();
    /**
     * Starts true, so the first response shows the held list; refreshCallback reads it to decide
     * which tab to click again.
     */
    private boolean holdTabSelected = true;
    /**
     * Tags passed to bindProducts to choose the column layout; they are compared with equals, so
     * any other string gets the history layout.
     */
    private final String nowState = "now", historyState = "history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myliveproduct);

        holdTab = (TextView) findViewById(R.id.tv_hold_assects);
        historyTab = (TextView) findViewById(R.id.tv_history_assects);
        allAssetView = (TextView) findViewById(R.id.tv_all_asset);
        yesterdayEarningsView = (TextView) findViewById(R.id.tv_yesterday_earnings);
        listView = (XListView) findViewById(R.id.listV_myliveproduct);

        setTitle(R.string.mmoney_live_product);
        showBackButton();

        listView.setPullLoadEnable(true);
        listView.hideFooter();
        listView.setXListViewListener(new XListView.OnLoadListener() {
            @Override
            public void onLoadMore() {
            }

            @Override
            public void onRefresh() {
                // The dialog is dismissed at the start of refreshCallback, whatever the response.
                showLoadingDialog();
                ProductManager.getInstance(MyLiveProductActivity.this).queryProductsByType("OFAG",
                        refreshCallback);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only held rows open details, and the size check keeps a tap on an empty held
                // list from indexing into it. The row position is shifted by one, so position 1
                // reads nowProducts index 0.
                if (holdTabSelected && nowProducts.size() > 0) {
                    // 查询当日收益表
                    Intent intent = new Intent(MyLiveProductActivity.this, CurrentEarningsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("YesterdayEarnings", nowProducts.get(position - 1).getProfitDay());
                    bundle.putString("AllEarnings", nowProducts.get(position - 1).getProfitAll());
                    bundle.putString("AllAssect", nowProducts.get(position - 1).getTotalShare());
                    bundle.putString("productId", nowProducts.get(position - 1).getProductId());
                    bundle.putString("productName", nowProducts.get(position - 1).getProductName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first show after onCreate, so the list
        // is reloaded after CurrentEarningsActivity closes.
        showLoadingDialog();
        ProductManager.getInstance(MyLiveProductActivity.this).queryProductsByType("OFAG", refreshCallback);
    }

    /**
     * Ends the pull-refresh animation and stamps the current time as the last refresh time.
     */
    private void finishRefresh() {
        listView.stopRefresh();
        listView.setRefreshTime(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * One shared callback serves the resume, pull-refresh and retry requests, so all three update
     * the same lists and headers.
     */
    private AsyncHttpRequest.ResultCallback refreshCallback = new AsyncHttpRequest.ResultCallback() {

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            JSONArray jsonArrayNow;
            JSONArray jsonArrayHis;
            // Only a body starting with "{" is parsed; null or any other text shows the retry
            // error view instead.
            if (result != null && result.startsWith("{")) {
                try {
                    hideError();
                    JSONObject jsonObject = new JSONObject(result);
                    // Both arrays are read before the lists are cleared, so a response missing
                    // either key throws JSONException and leaves the previous lists untouched.
                    jsonArrayNow = jsonObject.getJSONArray("vAccountlist");
                    jsonArrayHis = jsonObject.getJSONArray("mrlist");
                    nowProducts.clear();
                    historyProducts.clear();
                    // Held entries keep share, daily profit and total profit, while history
                    // entries below keep product share, pay time and create time, the fields
                    // bindProducts reads for each state.
                    for (int i = 0; i < jsonArrayNow.length(); i++) {
                        JSONObject object = jsonArrayNow.getJSONObject(i);
                        ProductInfo product = new ProductInfo();
                        product.setProductName(object.optString("proName"));
                        product.setProductId(object.optString("proid"));
                        product.setTotalShare(object.optString("totalshare"));
                        product.setProfitDay(object.optString("profit"));
                        product.setProfitAll(object.optString("profitall"));
                        product.setAction(object.optString("TAction"));
                        nowProducts.add(product);
                    }

                    for (int i = 0; i < jsonArrayHis.length(); i++) {
                        JSONObject object = jsonArrayHis.getJSONObject(i);
                        ProductInfo product = new ProductInfo();
                        product.setProductName(object.optString("proName"));
                        product.setProductId(object.optString("proid"));
                        product.setProductShare(object.optString("productshare"));
                        product.setPayTime(object.optString("payTimes"));
                        product.setCreateTime(object.optString("creatTimes"));
                        product.setAction(object.optString("TAction"));
                        historyProducts.add(product);
                    }
                    // Runs before mOrder is read, so a response without mOrder still stops the
                    // refresh animation but skips the header update and the tab redraw.
                    finishRefresh();
                    JSONObject userAssect = jsonObject.getJSONObject("mOrder");
                    allAssetView.setText(userAssect.optString("sumtotalShare"));
                    yesterdayEarningsView.setText(StringUtils.formatDecimal(
                            userAssect.optString("sumProfitDay"), 2));

                    // performClick runs the selected tab's click handling, so the current tab is
                    // redrawn with the new lists without switching tabs.
                    if (holdTabSelected)
                        holdTab.performClick();
                    else
                        historyTab.performClick();

                } catch (JSONException e) {
                    // A parse failure is only logged; the loading dialog is already gone and no
                    // error view is shown.
                    e.printStackTrace();
                }
            } else {
                // The retry reuses refreshCallback, so a failed retry shows this same error view
                // again.
                showError(-1, "网络错误，请重试！", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        ProductManager.getInstance(MyLiveProductActivity.this).queryProductsByType("OFAG",
                                refreshCallback);
                    }
                });
            }
        }
    };

    /**
     * Handles both tab views by id: the chosen tab gets red text and the red tab background, the
     * other loses its background, and the matching list is rebound.
     */
    @SuppressLint("ResourceAsColor")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hold_assects:
                holdTabSelected = true;
                holdTab.setTextColor(Color.RED);
                holdTab.setBackgroundResource(R.drawable.mmoney_tab_background_red);
                historyTab.setTextColor(R.color.dark_gray);
                historyTab.setBackgroundResource(0);
                bindProducts(nowProducts, nowState);
                break;
            case R.id.tv_history_assects:
                holdTabSelected = false;
                historyTab.setTextColor(Color.RED);
                historyTab.setBackgroundResource(R.drawable.mmoney_tab_background_red);
                holdTab.setTextColor(R.color.dark_gray);
                holdTab.setBackgroundResource(0);
                bindProducts(historyProducts, historyState);
                break;
        }
    }

    /**
     * Builds a new adapter on every call. Each row's "state" holds the product name, while
     * "money", "yesterdayEar" and "allEar" are filled according to state.
     */
    private void bindProducts(List<ProductInfo> proList, String state) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map;
        for (int i = 0; i < proList.size(); i++) {
            map = new HashMap<String, String>();
            map.put("state", proList.get(i).getProductName());
            // For a held product, profit "1.5" with profitall "20" gives "昨日收益1.5" and "累计收益20",
            // while profitall "0" gives the TAction text.
            if (state.equals(nowState)) {
                map.put("money", proList.get(i).getTotalShare());
                map.put("yesterdayEar", "昨日收益" + proList.get(i).getProfitDay());
                // An empty or non-numeric "profitall" counts as 0, and optString
                // gives "" when the key is absent. A value of 0 or less shows the action text
                // instead of the total.
                if (parseProfit(proList.get(i).getProfitAll()) > 0)
                    map.put("allEar", "累计收益" + proList.get(i).getProfitAll());
                else
                    map.put("allEar", proList.get(i).getAction());
            } else {
                map.put("money", proList.get(i).getProductShare());
                // A pay time that is null, empty or the literal text "null" falls back to the
                // creation time.
                if (proList.get(i).getPayTime() != null && !proList.get(i).getPayTime().equals("")
                        && !proList.get(i).getPayTime().equals("null"))
                    map.put("yesterdayEar", proList.get(i).getPayTime());
                else
                    map.put("yesterdayEar", proList.get(i).getCreateTime());
                map.put("allEar", proList.get(i).getAction());
            }
            list.add(map);
        }
        // The four keys map in order onto the four TextViews of list_item_liveproduct.
        adapter = new SimpleAdapter(this, list, R.layout.list_item_liveproduct, new String[] { "state", "money",
                "yesterdayEar", "allEar" }, new int[] { R.id.tv_product_state, R.id.tv_product_money,
                R.id.tv_product_yesterday_earnings, R.id.tv_product_all_earnings });
        listView.setAdapter(adapter);
    }

    /**
     * Returns the parsed value, or 0 when Double.parseDouble throws NumberFormatException; "3.20"
     * gives 3.2, while "abc" and "" give 0.
     */
    private static double parseProfit(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
