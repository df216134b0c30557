/*
 * Shows the user's products of type "FNLN" in a pull-to-refresh list with held and history tabs. A
 * held row opens RegularActivity once that product's details have been fetched. Every request gets
 * its own RequestCallback, and its callId picks the handler. The list handler refills nowProducts
 * and historyProducts, updates the asset and yesterday-earnings headers and clicks the selected
 * tab again. The detail handler parses the product and builds the intent, reading nowProducts at
 * the selectedIndex that the item click stored before sending the request.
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
import com.elvitor.easylife.model.Product;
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
 * 定期产品
 * 
 */
public class MyRegularProductActivity extends BaseActivity {
    private XListView listView;
    private TextView holdTab, historyTab, allAssetView, yesterdayEarningsView;// 持有，历史选项
    private boolean holdTabSelected = true;
    /**
     * Replaced by each detail response's parsed product and passed to RegularActivity as a
     * Serializable extra.
     */
    private Product selectedProduct = new Product();
    private List<ProductInfo> nowProducts = new ArrayList<ProductInfo>(), historyProducts = new ArrayList<ProductInfo>();
    /**
     * Tags telling RequestCallback which response it handles; as final fields with constant values
     * they can serve as switch case labels.
     */
    private final int detailCallId = 0, listCallId = 1;
    private final String nowState = "now", historyState = "history";
    /**
     * Index into nowProducts of the last tapped held row; it stays -1 until a row is tapped.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myliveproduct);

        allAssetView = (TextView) findViewById(R.id.tv_all_asset);
        yesterdayEarningsView = (TextView) findViewById(R.id.tv_yesterday_earnings);
        holdTab = (TextView) findViewById(R.id.tv_hold_assects);
        historyTab = (TextView) findViewById(R.id.tv_history_assects);
        listView = (XListView) findViewById(R.id.listV_myliveproduct);

        listView.setPullLoadEnable(true);
        listView.hideFooter();
        listView.setXListViewListener(new XListView.OnLoadListener() {
            @Override
            public void onLoadMore() {
            }

            @Override
            public void onRefresh() {
                // Each refresh builds a new callback tagged for the list handler.
                showLoadingDialog();
                ProductManager.getInstance(MyRegularProductActivity.this).queryProductsByType(
                        "FNLN", new RequestCallback(listCallId));

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only held rows fetch details; history rows and an empty held list ignore taps.
                if (holdTabSelected && nowProducts.size() > 0) {
                    // 持有资产
                    showLoadingDialog();
                    // Stored before the request so the detail handler, which runs later, knows
                    // which row was tapped; position 1 maps to index 0.
                    selectedIndex = position - 1;
                    ProductManager.getInstance(MyRegularProductActivity.this).queryProductById(
                            nowProducts.get(position - 1).getProductId(), new RequestCallback(detailCallId));
                }
            }
        });

        setTitle(R.string.mmoney_regular_product);
        showBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return, for example after RegularActivity closes, so
        // the list is reloaded each time the screen shows.
        showLoadingDialog();
        ProductManager.getInstance(MyRegularProductActivity.this).queryProductsByType("FNLN",
                new RequestCallback(listCallId));
    }

    private void finishRefresh() {
        listView.stopRefresh();
        listView.setRefreshTime(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
    }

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
     * Wraps one request, and the callId fixed at construction routes its response to the detail or
     * list branch; any other id only dismisses the dialog.
     */
    private class RequestCallback implements AsyncHttpRequest.ResultCallback {
        private int callId = -1;

        public RequestCallback(int callId) {
            this.callId = callId;
        }

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            JSONArray jsonArrayNow;
            JSONArray jsonArrayHis;
            switch (callId) {
                case detailCallId:
                    // A null or non-object detail response only shows a toast and opens nothing.
                    if (result == null || !result.startsWith("{")) {
                        showToast("请求出错，请重试！");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // The product comes from the "product" member through
                            // ProductManager.parseProduct, while the earnings, asset and name
                            // extras come from the list row at selectedIndex.
                            selectedProduct = ProductManager.getInstance(MyRegularProductActivity.this).parseProduct(
                                    jsonObject.optJSONObject("product"));
                            Intent intent = new Intent(MyRegularProductActivity.this, RegularActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("YesterdayEarnings", nowProducts.get(selectedIndex).getProfitDay());
                            bundle.putString("AllEarnings", nowProducts.get(selectedIndex).getProfitAll());
                            bundle.putString("AllAssect", nowProducts.get(selectedIndex).getTotalShare());
                            bundle.putSerializable("product", selectedProduct);
                            bundle.putString("productName", nowProducts.get(selectedIndex).getProductName());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unlike the list branch, a parse failure here is reported to the user
                            // with a toast.
                            showToast("数据异常，请重试！");
                        }
                    }
                    break;
                case listCallId:
                    if (result != null && result.startsWith("{")) {
                        try {
                            hideError();
                            JSONObject jsonObject = new JSONObject(result);
                            jsonArrayNow = jsonObject.getJSONArray("vAccountlist");
                            // History entries come from "fnlnList". Both arrays are read before
                            // the lists are cleared, so a response lacking either key leaves the
                            // old lists in place.
                            jsonArrayHis = jsonObject.getJSONArray("fnlnList");
                            nowProducts.clear();
                            historyProducts.clear();
                            for (int i = 0; i < jsonArrayNow.length(); i++) {
                                JSONObject object = jsonArrayNow.getJSONObject(i);
                                ProductInfo product = new ProductInfo();
                                product.setProductName(object.optString("proName"));
                                product.setProductId(object.optString("proid"));
                                product.setTotalShare(object.optString("totalshare"));
                                // Held and history entries both keep fncEnds because bindProducts
                                // shows it on every row; history rows take dayRedemptionShare as
                                // their share.
                                product.setFncEnds(object.optString("fncEnds"));
                                product.setProfitAll(object.optString("profitall"));
                                product.setProfitDay(object.optString("profit"));
                                product.setAction(object.optString("TAction"));
                                nowProducts.add(product);
                            }

                            for (int i = 0; i < jsonArrayHis.length(); i++) {
                                JSONObject object = jsonArrayHis.getJSONObject(i);
                                ProductInfo product = new ProductInfo();
                                product.setProductName(object.optString("proName"));
                                product.setProductId(object.optString("proid"));
                                product.setProductShare(object.optString("dayRedemptionShare"));
                                product.setFncEnds(object.optString("fncEnds"));
                                product.setAction(object.optString("TAction"));
                                historyProducts.add(product);
                            }
                            // Called before mOrder is read, so a missing mOrder still ends the
                            // refresh but leaves the headers and the shown rows as they were.
                            finishRefresh();
                            JSONObject userAssect = jsonObject.getJSONObject("mOrder");
                            allAssetView.setText(userAssect.optString("sumtotalShare"));
                            yesterdayEarningsView.setText(StringUtils.formatDecimal(
                                    userAssect.optString("sumProfitDay"), 2));
                            
                            // performClick on the selected tab redraws it with the new lists
                            // without switching tabs.
                            if (holdTabSelected)
                                holdTab.performClick();
                            else
                                historyTab.performClick();

                        } catch (JSONException e) {
                            // Only logged; no error view or toast appears.
                            e.printStackTrace();
                        }
                    } else {
                        // The retry builds a fresh list callback, so it behaves like a pull
                        // refresh.
                        showError(-1, "网络错误，请重试！", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showLoadingDialog();
                                ProductManager.getInstance(MyRegularProductActivity.this).queryProductsByType(
                                        "FNLN", new RequestCallback(listCallId));
                            }
                        });
                    }
                    break;
            }

        }

    }

    /**
     * Builds a new adapter on every call. For a held row, profitall "15" shows "累计收益  15", while
     * "0" shows the TAction text.
     */
    private void bindProducts(List<ProductInfo> proList, String state) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map;
        for (int i = 0; i < proList.size(); i++) {
            map = new HashMap<String, String>();
            map.put("state", proList.get(i).getProductName());
            if (state.equals(nowState)) {
                map.put("money", proList.get(i).getTotalShare());
                // An empty "profitall" counts as no total. A value above 0 shows the
                // total; otherwise the action text is shown.
                if (!proList.get(i).getProfitAll().isEmpty()
                        && Double.parseDouble(proList.get(i).getProfitAll()) > 0)
                    map.put("allEar", "累计收益  " + proList.get(i).getProfitAll());
                else
                    map.put("allEar", proList.get(i).getAction());
            } else {
                map.put("money", proList.get(i).getProductShare());
                map.put("allEar", proList.get(i).getAction());
            }
            // Set after the branch, so held and history rows both show fncEnds followed by " 到期"
            // in the third column; an empty fncEnds shows just " 到期".
            map.put("yesterdayEar", proList.get(i).getFncEnds() + " 到期");
            list.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.list_item_liveproduct, new String[] { "state",
                "money", "yesterdayEar", "allEar" }, new int[] { R.id.tv_product_state, R.id.tv_product_money,
                R.id.tv_product_yesterday_earnings, R.id.tv_product_all_earnings });
        listView.setAdapter(adapter);
    }
}
