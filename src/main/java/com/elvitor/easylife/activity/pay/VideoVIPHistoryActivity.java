/*
 * Loads a list of purchase records from the server and shows them in a ListView, or shows a
 * no-data text when there are none. loadHistory clears the shared records list, shows a loading
 * dialog and sends the request. Its callback fills records from the listRecordBean array and only
 * then calls showRecords, which builds an adapter that reads that same list. Failures show an
 * error view whose retry runs loadHistory again.
 */
package com.elvitor.easylife.activity.pay;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoVIPHistoryActivity extends BaseActivity {

	private ListView listView;
	private TextView emptyView;
	private BaseAdapter recordAdapter;
	/**
	 * Filled by the request callback and read by the adapter by position; each entry holds the
	 * four keys set in the callback.
	 */
	private List<Map<String,String>> records = new ArrayList<Map<String,String>>();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoviphistory);

		listView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.tv_no_data);
		setTitle(R.string.video_vip_pay_history);
		showBackButton();
		loadHistory();
	}

	private void loadHistory() {

		showLoadingDialog();

		// Clearing before the request keeps a retry from adding rows to those of an earlier
		// attempt.
		records.clear();
		
		new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonListRecordByUserIdUrl(), "", new AsyncHttpRequest.ResultCallback() {

			@Override
			public void callBack(String jsonStr) {

				dismissLoadingDialog();
				hideError();

				if (jsonStr != null && jsonStr.startsWith("{")) {

					try {
						JSONObject jsonObject = new JSONObject(jsonStr);
						// getJSONArray throws when the key is missing, so such a response reaches
						// the error view just like malformed JSON.
						JSONArray recordArray = jsonObject.getJSONArray("listRecordBean");
						Map<String, String> map;

						for (int i = 0; i < recordArray.length(); i++) {
							jsonObject = recordArray.optJSONObject(i);

							map = new HashMap<String, String>();
							// Every T in the time string becomes a space, so a date and time
							// joined by T shows with a space between them.
							map.put("YPayTime", jsonObject.optString("YPayTime").replace("T", " "));
							map.put("mobile", jsonObject.optString("mobile"));
							map.put("productName", jsonObject.optString("productName"));
							map.put("saleprice", jsonObject.optString("saleprice"));
							records.add(map);
						}

						// An empty array shows the no-data text in place of the list and skips
						// building an adapter.
						if (records.size() <= 0) {
							emptyView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
							return;
						} else {
							emptyView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}

						showRecords();
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Reached for null or non-object responses and for parse failures; tapping retry
				// calls loadHistory again.
				showErrorResource(-1, R.string.no_return_data_error, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						loadHistory();
					}
				});
			}
		});
	}

	private void showRecords() {

		// A new adapter is built on each successful load and set on the list.
		recordAdapter = new BaseAdapter() {

			@Override
			public int getCount() {

				return records.size();
			}

			@Override
			public Object getItem(int position) {

				return records.get(position);
			}

			@Override
			public long getItemId(int position) {

				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				Map<String, String> map = records.get(position);

				// A recycled row is reused as is; only a missing row inflates the item layout.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.list_item_video_vip_history, null);
				}

				TextView tvUserId = (TextView) convertView.findViewById(R.id.tv_user_id);
				TextView tvPayTime = (TextView) convertView.findViewById(R.id.tv_pay_time);
				TextView tvProductName = (TextView) convertView.findViewById(R.id.tv_product_name);
				TextView tvSalePrice = (TextView) convertView.findViewById(R.id.tv_sale_price);

				tvUserId.setText(map.get("mobile"));
				tvPayTime.setText(map.get("YPayTime"));
				tvProductName.setText(map.get("productName"));
				// The price gets a currency suffix, e.g. "30" is shown as "30(元)".
				tvSalePrice.setText(map.get("saleprice") + "(元)");

				return convertView;
			}
		};

		listView.setAdapter(recordAdapter);
	}
}
