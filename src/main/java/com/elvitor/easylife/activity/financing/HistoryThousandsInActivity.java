/*
 * Shows a fixed three-row history: two parallel arrays are zipped into one map per row, and a
 * SimpleAdapter copies each map's "date" and "rate" values into the row layout's two text views.
 */
package com.elvitor.easylife.activity.financing;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryThousandsInActivity extends BaseActivity {
	private ListView historyListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thousands_in);

		// Both arrays are read by the same index, so rates needs at least as many entries as
		// dates.
		String[] dates = new String[] { "2015-09-10", "2015-09-11", "2015-09-12" };
		String[] rates = new String[] { "1.2457", "1.3456", "1.1254" };
		List<Map<String, Object>> listarray = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < dates.length; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("date", dates[i]);
			m.put("rate", rates[i]);
			listarray.add(m);
		}
		// The key array and view-id array pair up by position: "date" fills the date view and
		// "rate" fills the earnings view.
		SimpleAdapter adapter = new SimpleAdapter(this, listarray, R.layout.list_item_thousandsincome, new String[] { "date", "rate" },
				new int[] { R.id.tv_listitem_date, R.id.tv_listitem_earnings });

		historyListView = (ListView) findViewById(R.id.listV_thousands_history);
		historyListView.setAdapter(adapter);

		setTitle(R.string.activity_thousandsIn_title);
		showBackButton();
	}
}
