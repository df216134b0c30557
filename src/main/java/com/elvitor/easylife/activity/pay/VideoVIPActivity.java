/*
 * Screen for buying video-membership top-ups: the user picks one of three fixed provider types,
 * picks a priced product, and enters an account before paying. Choosing a type sets selectedType,
 * redraws the type grid and asks the server for that type's products through PrepaidListCallback.
 * Choosing a product records its index in selectedMoney and in selectedIndices, which drive the
 * highlight in the money grid. Submitting validates the account against the chosen type and passes
 * the product to WebEcpay. A broadcast registered in onCreate and removed in onDestroy reports the
 * charge result as a dialog.
 */
package com.elvitor.easylife.activity.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.model.ProductPrice;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.PhoneUtil;
import com.elvitor.easylife.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoVIPActivity extends BaseActivity {

	private GridView topTypeGrid;
	private GridView moneyGrid;
	private BaseAdapter typeAdapter;
	private BaseAdapter moneyAdapter;
	private EditText accountEdit, unusedEdit;
	private TextView submitButton;
	private TextView historyButton;
	private List<Map<String, Object>> typeList;
	private ScrollView scrollView;
	List<List> moneyLists;
	int selectedType, selectedMoney;
	List<String> selectedIndices;

	/**
	 * Handles the charge-finished broadcast by its "succ" extra. In both dialogs the first button
	 * dismisses and closes this screen, while the second only dismisses so the user can charge
	 * again.
	 */
	private BroadcastReceiver chargeResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The action is compared again here even though the filter registered in onCreate
			// accepts only this action.
			if (intent.getAction().equals("com.syncomni.elifechargefinish")) {
				String msg = intent.getExtras().getString("msg");
				boolean su = intent.getExtras().getBoolean("succ");
				if (su) {

					showConfirmDialog("", "充值成功", "完成", "继续充值", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							VideoVIPActivity.this.finish();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				} else {
					showConfirmDialog("", "缴费失败", "完成", "继续缴费", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							VideoVIPActivity.this.finish();

						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view lookups below must follow setContentView, since findViewById searches the
		// layout it inflates.
		setContentView(R.layout.activity_videovip);

		topTypeGrid = (GridView) findViewById(R.id.gridview_top_up_type);
		moneyGrid = (GridView) findViewById(R.id.gridview_top_up_money);
		accountEdit = (EditText) findViewById(R.id.edit_account_number);
		scrollView = (ScrollView) findViewById(R.id.scrollView_top_up);
		submitButton = (TextView) findViewById(R.id.tv_submit_prepaid_vip);
		historyButton = (TextView) findViewById(R.id.tv_vip_pay_history);

		setTitleText("充会员");
		showBackButton();
		setRightButton("使用说明", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(VideoVIPActivity.this, VideoVIPHelperActivity.class);
				VideoVIPActivity.this.startActivity(i);
			}
		});
		((Button) findViewById(R.id.tv_right_word)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		// -1 marks "nothing selected"; initTypes below moves selectedType to 0, while
		// selectedMoney stays -1 until a product is tapped.
		selectedType = (-1);
		selectedMoney = (-1);

		// Only attaches listeners; the lists they read (typeList, moneyLists, selectedIndices) are
		// built by initTypes at the end of onCreate.
		bindListeners();

		IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
		// Registered before the first product load starts, and unregistered in onDestroy.
		registerAppReceiver(chargeResultReceiver, filter);

		initTypes();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v("屏幕转换", "当前屏幕为横屏");
		} else {
			Log.v("屏幕转换", "当前屏幕为竖屏");
		}

		// Heights are recomputed from the display metrics of the new configuration, so the grids
		// fit the new screen width.
		adjustGridHeights();

		super.onConfigurationChanged(newConfig);
	}

	private void bindListeners() {

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userStr = accountEdit.getText().toString();

				// A blank account is rejected before any type-specific check runs.
				if (userStr == null || userStr.length() <= 0) {
					showToast("请输入账号");
					return;
				} else if (selectedType == 0 || selectedType == 1) {
					if (!PhoneUtil.isMobileNumber(userStr)) {
						showToast("请输入正确的手机号");
						return;
					}
				} else if (selectedType == 2) {
					if (!PhoneUtil.isQQNumber(userStr)) {
						showToast("请输入5-11位的QQ号");
						return;
					}
				}

				// Payment needs all three per-type lists, a chosen product, and a chosen index
				// that is still inside the current type's list. With 4 products and selectedMoney
				// 5, for example, the toast is shown instead.
				if (moneyLists.size() < 3 || selectedMoney < 0
						|| moneyLists.get(selectedType).size() <= selectedMoney) {
					showToast("请选择充值金额");
					return;
				}

				startPayment((ProductPrice) moneyLists.get(selectedType).get(selectedMoney));
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(VideoVIPActivity.this, VideoVIPHistoryActivity.class);
				VideoVIPActivity.this.startActivity(i);
			}
		});

		topTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selectedType is updated first so the rebuilt type grid highlights the tapped
				// entry; the type's products are then fetched using its position as the product
				// type.
				selectedType = position;
				setupTypeGrid(typeList);
				loadProducts(String.valueOf(position));
			}
		});

		moneyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index is stored both as the current choice and as the per-type entry that
				// getView reads for the highlight, then the grid is rebuilt so the new highlight
				// is drawn.
				selectedMoney = (position);
				selectedIndices.set(selectedType, String.valueOf(position));

				showMoneyGrid(moneyLists.get(selectedType));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(chargeResultReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private float getScreenDensity() {

		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		return dm.density;
	}

	private int getScreenWidth() {

		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		return dm.widthPixels;
	}

	private int getScreenHeight() {

		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		return dm.heightPixels;
	}

	private void initTypes() {

		typeList = new ArrayList<Map<String, Object>>();

		// Three fixed entries, each a map with a display name and a drawable id; the position in
		// this list is the type code sent to the server.
		for (int i = 0; i < 3; i++) {
			Map<String, Object> typeMap = new HashMap<String, Object>();
			if (i == 0) {
				
				typeMap.put("name", "优酷");
				typeMap.put("iconId", R.drawable.icon_youku);
			} else if (i == 1) {
				typeMap.put("name", "爱奇艺");
				typeMap.put("iconId", R.drawable.icon_aiqiyi);
			} else if (i == 2) {
				typeMap.put("name", "腾讯视频");
				typeMap.put("iconId", R.drawable.icon_tengxun_video);
			}
			typeList.add(typeMap);
		}

		// Type 0 is preselected so the first grid shows it highlighted, which matches the initial
		// load of type "0".
		if (typeList.size() > 0) {
			selectedType = (0);
		}
		setupTypeGrid(typeList);

		initMoneyLists();
	}

	/**
	 * A new adapter is built on each call so getView picks up the current selectedType; the
	 * selected entry's name is drawn in gold and the others in dark grey.
	 */
	private void setupTypeGrid(final List<Map<String, Object>> list) {

		if (topTypeGrid == null) {
			return;
		}

		typeAdapter = new BaseAdapter() {

			@Override
			public int getCount() {

				return list.size();
			}

			@Override
			public Object getItem(int position) {

				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Map<String, Object> funMap = list.get(position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.prepaid_type_module, null);
				}

				RoundAngleImageView imageView = (RoundAngleImageView) convertView.findViewById(R.id.img_module_icon);
				LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				imageView.setLayoutParams(paramss);

				TextView textView = (TextView) convertView.findViewById(R.id.tv_module_name);

				textView.setText((String) funMap.get("name"));

				// An iconId of -1 leaves the image view without a resource.
				if ((Integer) funMap.get("iconId") != -1) {
					imageView.setImageResource((Integer) funMap.get("iconId"));
				}

				if (position == selectedType) {
					textView.setTextColor(Color.rgb(236, 186, 88));
				} else {
					textView.setTextColor(Color.rgb(40, 40, 40));
				}

				return convertView;
			}
		};

		topTypeGrid.setAdapter(typeAdapter);
	}

	private void initMoneyLists() {

		// The same empty list object fills all three slots, so the per-type lookups return an
		// empty list until a slot holds another list.
		moneyLists = new ArrayList<List>();

		List<ProductPrice> list = new ArrayList<ProductPrice>();

		for (int i = 0; i < 3; i++) {
			moneyLists.add(list);
		}

		// Holds one "-1" per type, so each type remembers its own chosen product index, as a
		// string.
		selectedIndices = new ArrayList<String>();

		for (int i = 0; i < typeList.size(); i++) {
			selectedIndices.add("-1");
		}

		loadProducts("0");
	}

	/**
	 * Shows the loading dialog and sends a GET. For type "1", the parameter is
	 * "productType#,#1#,#". The callback receives both this activity and the type.
	 */
	final void loadProducts(String productType) {

		showLoadingDialog();
		String param = productType + "#,#";// 带着分割符的字串传到server

		new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonListProductByTypeUrl(),
				"productType#,#" + param, new PrepaidListCallback(this, productType));
	}

	/**
	 * Packs the chosen product into the bundle that WebEcpay reads. "arrearage" and "saleprice"
	 * both carry the favour price, and the account text is read again at this point.
	 */
	private void startPayment(ProductPrice prepaidMembersInfo) {
		Bundle mdata = new Bundle();
		mdata.putString("channel", "易生活app");
		mdata.putString("userNo", accountEdit.getText().toString());
		mdata.putString("arrearage", prepaidMembersInfo.getFavorprice());
		mdata.putString("productType", prepaidMembersInfo.getProductType());
		mdata.putString("productCode", prepaidMembersInfo.getProductCode());
		mdata.putString("costDiscount", prepaidMembersInfo.getCostdiscount());
		mdata.putString("saleDiscount", prepaidMembersInfo.getFavordiscount());
		mdata.putString("ProductName", prepaidMembersInfo.getProductName());

		mdata.putString("costprice", prepaidMembersInfo.getCostprice());
		mdata.putString("saleprice", prepaidMembersInfo.getFavorprice());

		Intent mywin = new Intent();
		mywin.setClass(this, WebEcpay.class);
		mywin.putExtra("payInfo", mdata);
		mywin.putExtra("action", ServerUrls.getInstance().jsonConfirmPaySpUrl());
		this.startActivity(mywin);
	}

	/**
	 * Rebuilds the money adapter for the given list. The highlight comes from the current type's
	 * entry in selectedIndices, so each type shows its own earlier choice.
	 */
	final void showMoneyGrid(final List<ProductPrice> list) {

		if (moneyGrid == null) {
			return;
		}

		moneyAdapter = new BaseAdapter() {

			@Override
			public int getCount() {

				return list.size();
			}

			@Override
			public Object getItem(int position) {

				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ProductPrice functionInfo = list.get(position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.prepaid_money_module, null);
				}

				View mBackgroundView = convertView.findViewById(R.id.module_background_view);

				TextView topTextView = (TextView) convertView.findViewById(R.id.tv_module_top_text);
				TextView downTextView = (TextView) convertView.findViewById(R.id.tv_module_bottom_text);

				topTextView.setText(functionInfo.getProductName());
				downTextView.setText(functionInfo.getFavorprice());

				int localtype = Integer.valueOf(selectedIndices.get(selectedType));

				if (position == localtype) {
					mBackgroundView.setBackgroundResource(R.drawable.prepaid_vip_selected_round);
				} else {
					mBackgroundView.setBackgroundResource(R.drawable.prepaid_vip_round);
				}
				return convertView;
			}
		};

		// Rows are the ceiling of items over 4, and each row is 84 dp. For example, 6 products
		// give 1 + 1 = 2 rows, so at density 2 the height is 2 × 84 × 2 = 336 px.
		int lineNumber = list.size() / 4 + (list.size() % 4 > 0 ? 1 : 0);
		LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) moneyGrid.getLayoutParams();
		paramss.height = (int) (this.getScreenDensity() * 21 * 4 * lineNumber);
		moneyGrid.setLayoutParams(paramss);
		moneyGrid.setAdapter(moneyAdapter);
	}

	private void adjustGridHeights() {
		// The type grid uses 5 columns, so 3 types give 1 row of 88 dp.
		int lineNumber = typeList.size() / 5 + (typeList.size() % 5 > 0 ? 1 : 0);
		LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) topTypeGrid.getLayoutParams();
		paramss.height = (int) (this.getScreenDensity() * 88 * lineNumber);
		topTypeGrid.setLayoutParams(paramss);

		// The money-grid rows here are square cells: the screen width minus 30 dp is split into 4
		// columns. At 1080 px wide and density 3, that is (1080 − 90) / 4 = 247.5, cut to 247
		// before being multiplied by the row count. This differs from the fixed 84 dp rows used in
		// showMoneyGrid.
		List list = moneyLists.get(selectedType);
		lineNumber = list.size() / 4 + (list.size() % 4 > 0 ? 1 : 0);
		paramss = (LinearLayout.LayoutParams) moneyGrid.getLayoutParams();
		paramss.height = (int) ((getScreenWidth() - this.getScreenDensity() * 30) / 4) * lineNumber;
		moneyGrid.setLayoutParams(paramss);
	}

}
