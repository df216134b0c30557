/*
 * Shows the hospital cards fetched from the server in a list, and lets the user add a card, open a
 * card's details, or pick one and return it to the caller. Every RESULT_OK from a child screen
 * clears the shared `cards` list and loads it again. While rows are drawn, the card flagged as
 * default is written to the cache under `AppConstant.DEFAULT_CARD`, which the balance and charge
 * screens read. The `flag` and `fromFlag` extras switch the screen into picker mode and into
 * "report back on exit" mode.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.ResponseParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HosCardActivity extends BaseActivity {
	@ViewInject(R.id.card_lv)
	private ListView cardListView;
	/**
	 * Shared by the adapter, the item click handler and the response callback; a response replaces
	 * its contents only when the parsed list is non-empty.
	 */
	ArrayList<HosCardBean> cards = new ArrayList<HosCardBean>();
	CardAdapter cardAdapter;
	/**
	 * A non-empty value puts the screen in picker mode, where tapping a row returns that card
	 * instead of opening its details.
	 */
	String flag = "";
	/**
	 * A non-empty value makes leaving the screen report RESULT_OK, so a caller that opened it with
	 * `fromFlag` "1" re-reads the cached default card.
	 */
	String fromFlag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_layout);
		ViewUtils.inject(this);

		// A missing extra keeps the "" default, so the later checks only need to test for
		// emptiness.
		if (getIntent().getStringExtra("flag") != null) {
			flag = getIntent().getStringExtra("flag");
		}

		if (getIntent().getStringExtra("fromFlag") != null) {
			fromFlag = getIntent().getStringExtra("fromFlag");
		}
		initViews();
		loadCards();
	}

	private void initViews() {
		setTitleText("一卡通");
		findViewById(R.id.main_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fromFlag != null && !"".equals(fromFlag)) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		setRightText("添加");
		setMoreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When `AppUtil.isFastClick` reports true the click is dropped; the add screen
				// starts only on the else branch.
				if (AppUtil.isFastClick()) {
				} else {
					Intent intent = new Intent(HosCardActivity.this,
							AddHosCardActivity.class);
					// `onActivityResult` ignores the request code, so any RESULT_OK from the add
					// screen triggers a full reload.
					startActivityForResult(intent, 1001);
				}
			}
		});
		cardAdapter = new CardAdapter();
		cardListView.setAdapter(cardAdapter);
		cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// `arg2` is the row position, and it indexes `cards` directly because the adapter
				// maps rows one to one onto the list.
				if (flag != null && !"".equals(flag)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("cardInfo", cards.get(arg2));
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Intent intent = new Intent(HosCardActivity.this,
							HosCardDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("cardInfo", cards.get(arg2));
					intent.putExtras(bundle);
					startActivityForResult(intent, 1002);
				}
			}
		});
	}

	/**
	 * Shows the loading dialog, which `CardResponseCallback` dismisses; the retry button and
	 * `onActivityResult` call this method again.
	 */
	public void loadCards() {
		showLoadingDialog();
		String url = ServerUrls.getInstance().hospitalCardsUrl();
		new AsyncHttpRequest(this)
				.get2(url, "", new CardResponseCallback());
	}

	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final HosCardBean bean = cards.get(position);
			ViewHolder vh;
			// A recycled row reuses the `ViewHolder` stored in its tag, so `findViewById` runs
			// only when a row is first inflated.
			if (v == null) {
				v = LayoutInflater.from(HosCardActivity.this).inflate(
						R.layout.hoscard_item, null);
				vh = new ViewHolder();
				vh.nameText = (TextView) v.findViewById(R.id.name_tv);
				vh.cardNoText = (TextView) v.findViewById(R.id.card_tv);
				vh.checkedIcon = (ImageView) v.findViewById(R.id.checked_imv);
				vh.itemLayout = (RelativeLayout) v
						.findViewById(R.id.item_layout);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}

			vh.nameText.setText(bean.cardOwner);
			vh.cardNoText.setText(bean.cardNo);
			if ("1".equals(bean.isDefault)) {
				vh.checkedIcon.setVisibility(View.VISIBLE);
				HosCardBean tmpBeam = (HosCardBean) CacheManager.getInstance(
						HosCardActivity.this).getSerializable(
						AppConstant.DEFAULT_CARD);
				// The fresh server bean is stored in place of the cached one, but a non-empty mzhm
				// already in the cache for the same card is carried over first so it is not lost.
				if (tmpBeam != null && tmpBeam.mzhm != null
						&& !tmpBeam.mzhm.equals("") && bean.cardNo != null
						&& bean.cardNo.equals(tmpBeam.cardNo)) {
					bean.mzhm = tmpBeam.mzhm;
				}
				// This runs on every bind of the default row, so scrolling rewrites the cache.
				// Example: the cache holds card "A" with `mzhm` "X" and the server bean for "A"
				// has no `mzhm`; the stored bean gets "X". If the card numbers differ, the server
				// bean is stored unchanged.
				CacheManager.getInstance(HosCardActivity.this).putSerializable(
						AppConstant.DEFAULT_CARD, bean);
			} else {
				vh.checkedIcon.setVisibility(View.GONE);
			}
			return v;
		}

		class ViewHolder {
			TextView nameText;
			TextView cardNoText;
			ImageView checkedIcon;
			RelativeLayout itemLayout;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The list is emptied and redrawn before the request goes out, so old rows are not
			// shown while the reload is running.
			cards.clear();
			cardAdapter.notifyDataSetChanged();
			loadCards();
		}
	}

	/**
	 * 结果回调
	 */
	class CardResponseCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// Only a reply that starts with "{" is parsed. A null or other reply shows an error
			// whose retry clears the list and loads it again.
			if (result != null && result.startsWith("{")) {
				hideError();
			} else {
				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideError();
								cards.clear();
								loadCards();
							}
						});
				return;
			}
			try {
				JSONObject jo = new JSONObject(result);
				// A server-side error shows its message as a toast and leaves the list unchanged.
				if (jo.has("error") && "true".equals(jo.getString("error"))) {
					showToast(jo.optString("message"));
					return;
				}

				ArrayList<HosCardBean> list = ResponseParser
						.parseHospitalCards("all", result);
				// A null or empty parsed list leaves `cards` as it was; after `onActivityResult`
				// has cleared it, the screen stays empty.
				if (list != null && list.size() > 0) {
					cards.clear();
					cards.addAll(list);
					cardAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key applies the same `fromFlag` rule as the title-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fromFlag != null && !"".equals(fromFlag)) {
				setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
