/*
 * Shows a paged list of money deal records with pull-to-refresh and pull-to-load-more. Every
 * request goes through loadPage, and dealCallback parses the reply's "vMscDeal" array into the
 * shared records list and then rebuilds the adapter from the whole list. The loadMode field, set
 * before each request, tells the callback whether to replace the list and reset pageIndex (0) or
 * to append (1).
 */
package com.elvitor.easylife.activity.financing;

import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ProductInfo;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.DateUtils;
import com.elvitor.easylife.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMoneyDealHistoryActivity extends BaseActivity implements XListView.OnLoadListener {

    private XListView listView;

    private List<ProductInfo> records = new ArrayList<ProductInfo>();

    /**
     * Next page number to request; it is reset to 1 on a replace and grows by one after each reply
     * that holds records.
     */
    private int pageIndex = 1;

    /**
     * 0 makes the next reply replace records, 1 makes it append to them.
     */
    private int loadMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mmoneydealhistory);

        listView = (XListView) findViewById(R.id.listV_mmoney_history);
        listView.setPullLoadEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        loadMode = 0;
        showBackButton();
        setTitleText("理财交易");

        showLoadingDialog();
        loadPage(String.valueOf("1"));
    }

    /**
     * The parameter shadows the pageIndex field; the request carries an empty productType, page
     * size 10 and this page number as key and value pairs separated by "#,#".
     */
    private void loadPage(String pageIndex) {
        ServerUrls serverUrls = ServerUrls.getInstance();
        new AsyncHttpRequest(this)
                .get2(serverUrls.ecuDealHistoryUrl(), "productType#,##,#pageSize#,#10#,#pageIndex#,#"
                        + pageIndex, dealCallback);
    }

    private AsyncHttpRequest.ResultCallback dealCallback = new AsyncHttpRequest.ResultCallback() {
        @Override
        public void callBack(String results) {
            dismissLoadingDialog();
            // A null reply or one not starting with "{" is treated as a network failure, and the
            // retry button reloads page 1.
            if (results == null || !results.startsWith("{")) {
                showError(-1, "网络错误，请重试！", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        loadPage(String.valueOf("1"));
                    }
                });
                // Stops the refresh and load-more indicators on failure too, so the list does not
                // stay in its loading state.
                finishLoading();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    JSONArray jsonArray = jsonObject.getJSONArray("vMscDeal");

                    // 加载第一页数据或做下拉刷新
                    if (loadMode == 0) {
                        records.clear();
                        pageIndex = 1;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        ProductInfo userProduct = new ProductInfo();
                        JSONObject object = jsonArray.optJSONObject(i);
                        userProduct.setAction(object.optString("action"));
                        userProduct.setCreateTime(object.optString("creatday"));
                        userProduct.setProductName(object.optString("proName"));
                        userProduct.setSttlamt(object.optString("sttlamt"));
                        records.add(userProduct);
                    }

                    // An empty page leaves pageIndex unchanged, so the next load-more asks for the
                    // same page again.
                    if (jsonArray.length() > 0) {
                        pageIndex++;
                    }

                    // Compares the advanced page counter with the row count just returned; for
                    // example, page 1 with 2 rows makes pageIndex 2 and shows the toast.
                    if (pageIndex == jsonArray.length()) {
                        Toast.makeText(context, "无更多历史记录", Toast.LENGTH_SHORT).show();
                    }

                    populateAdapter(records);
                    if (loadMode == 1) {// 上拉加载
                        if (pageIndex > 1) {
                            // With 10 rows per page, after page 2 arrives pageIndex is 3, so row
                            // (3 - 1) * 10 - 1 = 19, the twentieth record, is selected.
                            listView.setSelection((pageIndex - 1) * 10 - 1);
                        } else {
                            // Reached only while pageIndex is still 1, that is, before any page
                            // has returned records.
                            Toast.makeText(context, "无更多历史记录", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                finishLoading();
            }
        }
    };

    /**
     * Each map carries name, amount, action and creation time, and the key and view-id arrays
     * below match them to the four text views by position.
     */
    private void populateAdapter(List<ProductInfo> proList) {
        List<Map<String, String>> listarray = new ArrayList<Map<String, String>>();
        for (int i = 0; i < proList.size(); i++) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("state", proList.get(i).getProductName());
            m.put("money", proList.get(i).getSttlamt());
            m.put("allEar", proList.get(i).getAction());
            m.put("yesterdayEar", proList.get(i).getCreateTime());
            listarray.add(m);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, listarray, R.layout.list_item_liveproduct,
                new String[]{"state", "money", "yesterdayEar", "allEar"}, new int[]{
                R.id.tv_product_state, R.id.tv_product_money,
                R.id.tv_product_yesterday_earnings, R.id.tv_product_all_earnings});
        listView.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        loadMode = 0;
        // Refresh always refetches page 1, and loadMode 0 makes its reply replace the list.
        loadPage(String.valueOf("1"));
    }

    @Override
    public void onLoadMore() {
        loadMode = 1;
        // Requests the page after the last one that returned records.
        loadPage(String.valueOf(pageIndex));
    }

    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
    }

}
