/*
 * Drives the electricity bill screen, where a ViewFlipper holds a query page and a confirm page,
 * and tab clicks, the back key and server callbacks flip between them. On creation it registers a
 * receiver for the payment-finished broadcast and requests the user's past account numbers. That
 * callback then loads the unit list for the default city and the family account list. Bill queries
 * send a "#,#"-joined key/value string through AsyncHttpRequest.get2, and BillCallback stores the
 * reply in payInfoBundle, flips to the confirm page and fills it, after which the pay button hands
 * the bundle to WebEcpay. Fields such as selectedUnit, unitCodeMap, familyInfoList and oweAmount
 * are written by callbacks and read by later clicks.
 */
package com.elvitor.easylife.activity.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.bean.lifepay.FamilyInfoBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.bank.BankItem;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.view.MyListView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @ClassName: ElecFlowActivity
 * @Description 类描述：电费缴费界面
 * 
 */
public class ElecFlowActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the city picker; its result updates citySpinnerText and reloads the unit
	 * list for that city.
	 */
	public final static int REQUEST_AREA = 1002;

	/**
	 * Request code for the unit picker; its result sets selectedUnit and unitPosition.
	 */
	public final static int REQUEST_UNIT = 1003;

	public final static int REQUEST_PAY = 1005;

	/**
	 * Request code for the history list; the returned "position" indexes accountNumbers.
	 */
	private static int REQUEST_FAMILY = 1001;

	/**
	 * queryView is added first and confirmView second in initViews, so with two children showNext
	 * and showPrevious each move to the other page.
	 */
	private ViewFlipper viewFlipper;
	LinearLayout checkedImageLayout;
	TextView citySpinnerText;
	LinearLayout areaLayout;
	LinearLayout departmentLayout;
	TextView unitSpinnerText;
	/**
	 * Display name of the chosen unit, used as a key into unitCodeMap by queryBill. It stays null
	 * until UnitListCallback or the unit picker sets it, and then no unit code follows the
	 * accoutingUnit key.
	 */
	String selectedUnit;

	private LinearLayout queryLayout;

	private LinearLayout payLayout;

	private TableRow queryTabLine;

	private TableRow payTabLine;

	private View queryView;

	private View confirmView;

	private EditText familyNameInput;

	TextView queryButton;

	TextView payQueryButton;

	private TextView historyText;

	// 用户编号tv
	TextView userNoText;

	// 用户名称tv
	TextView userNameText;

	// 用户地址tv
	TextView userAddrText;

	// 欠费余额
	TextView oweBalanceText;

	// 账户预存余额 leftBalanceText
	TextView leftBalanceText;

	EditText userNoInput;

	/**
	 * Private "lifepay" preferences; the "isVisible" flag written in initViews is read back by
	 * FamilyListCallback as the show flag of each family item.
	 */
	private SharedPreferences prefs;

	private SharedPreferences.Editor prefsEditor;

	private MyListView familyListView;// 家庭账户缴费历史列表

	private com.elvitor.easylife.activity.pay.adapter.FamilyListAdapter familyAdapter;

	private LinearLayout familyHeaderLayout;

	private TextView familyHeaderEdit;

	// 判断点击查询后，是否显示家庭账号缴费历史
	private boolean showFamilyInfo = false;

	/**
	 * @Description 历史缴费户号列表
	 */
	private ArrayList<BankItem> accountNumbers = new ArrayList<BankItem>();

	/**
	 * @Name: agreementChecked
	 * @Description:用户是否同意协议
	 */
	boolean agreementChecked = true;

	/**
	 * Cities offered by the area picker; initViews also uses them as the first unit names, with
	 * each name mapped to itself, until a server unit list replaces them.
	 */
	String[] cityNames = new String[] { "济南", "青岛", "淄博", "枣庄", "东营", "烟台", "潍坊",
			"济宁", "泰安", "威海", "日照", "莱芜", "临沂", "德州", "聊城", "滨州", "菏泽" };

	/**
	 * Maps a unit's display name to the code sent as accoutingUnit; UnitListCallback clears and
	 * rebuilds it together with unitNames.
	 */
	HashMap<String, String> unitCodeMap = new HashMap<String, String>();

	ArrayList<String> unitNames = new ArrayList<String>();

	/**
	 * Picker index kept as a string; it is sent under the "postion" key and replaced by the
	 * "postion" value the picker returns.
	 */
	String cityPosition = "0";

	/**
	 * Reset to "0" by loadUnitsForCity because a new unit list makes the old index meaningless.
	 */
	String unitPosition = "0";

	/**
	 * Backs the family list adapter. FamilyListCallback only appends, so the back handlers and
	 * onRestart clear it before each reload.
	 */
	private List<FamilyInfoBean> familyInfoList = new ArrayList<FamilyInfoBean>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_flow);
		initViews();

		IntentFilter filter = new IntentFilter(
				"com.syncomni.elifechargefinish");

		// onDestroy unregisters this same receiver.
		registerAppReceiver(payFinishReceiver, filter);

	}

	public void initViews() {

		// 初始化单位
		for (int i = 0; i < cityNames.length; i++) {
			// Seed values only: each city name serves as both unit name and unit code until the
			// first unit list arrives.
			unitCodeMap.put(cityNames[i], cityNames[i]);
			unitNames.add(cityNames[i]);
		}
		prefs = getSharedPreferences("lifepay", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Resets the "isedit" flag to false each time the screen is built.
		prefsEditor.putBoolean("isedit", false);
		prefsEditor.commit();
		setTitleText("电费");
		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		// The two pages are inflated without a parent, so their child views are looked up on
		// queryView and confirmView rather than on the activity.
		queryView = getLayoutInflater().inflate(R.layout.activity_elec, null);

		confirmView = getLayoutInflater().inflate(
				R.layout.activity_elec_confirm, null);

		queryLayout = (LinearLayout) findViewById(R.id.query_layout);
		payLayout = (LinearLayout) findViewById(R.id.pay_layout);
		queryTabLine = (TableRow) findViewById(R.id.line_query);
		payTabLine = (TableRow) findViewById(R.id.line_pay);
		checkedImageLayout = (LinearLayout) findViewById(R.id.checkedimg);
		checkedText = (TextView) queryView.findViewById(R.id.checkedtv);
		familyNameInput = (EditText) queryView.findViewById(R.id.et_family_name);
		familyListView = (MyListView) queryView.findViewById(R.id.elec_list_view);
		familyHeaderLayout = (LinearLayout) queryView.findViewById(R.id.ll_item_header);
		familyHeaderEdit = (TextView) queryView.findViewById(R.id.lv_header_edit);
		// Order fixes the page indexes that showNext, showPrevious and updateTabHighlight rely on.
		viewFlipper.addView(queryView);
		viewFlipper.addView(confirmView);

		queryLayout.setOnClickListener(this);
		payLayout.setOnClickListener(this);

		userNoInput = (EditText) queryView.findViewById(R.id.userNo);

		queryButton = (TextView) queryView.findViewById(R.id.tv_query);

		payQueryButton = (TextView) confirmView.findViewById(R.id.tv_pay_query);

		citySpinnerText = (TextView) findViewById(R.id.citySpinner);
		// Matches the city that AccountNumberCallback loads units for by default.
		citySpinnerText.setText("济南");

		unitSpinnerText = (TextView) findViewById(R.id.unitSpinner);

		areaLayout = (LinearLayout) findViewById(R.id.ll_area);

		departmentLayout = (LinearLayout) findViewById(R.id.ll_department);

		areaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 跳转到地区选择界面
				ArrayList<String> templists = new ArrayList<String>();

				for (int i = 0; i < cityNames.length; i++) {
					templists.add(cityNames[i]);
				}

				Intent intent = new Intent(ElecFlowActivity.this,
						SelectSpinnerActivity.class);

				// onActivityResult reads the same "postion" key back, so the spelling must match
				// on both sides.
				intent.putExtra("postion", cityPosition);
				intent.putExtra("title", "缴费地区");
				Bundle bundle = new Bundle();
				bundle.putSerializable("lists", templists);

				intent.putExtras(bundle);

				startActivityForResult(intent, REQUEST_AREA);

			}
		});

		departmentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到单位选择界面
				Intent intent = new Intent(ElecFlowActivity.this,
						SelectSpinnerActivity.class);
				Bundle bundle = new Bundle();
				// The live unitNames list is passed, so the picker shows whatever the last unit
				// load left in it.
				bundle.putSerializable("lists", unitNames);
				intent.putExtras(bundle);
				intent.putExtra("title", "缴费单位");
				intent.putExtra("postion", unitPosition);
				startActivityForResult(intent, REQUEST_UNIT);

			}
		});

		userNoText = (TextView) confirmView.findViewById(R.id.tv_userno);

		userNameText = (TextView) confirmView.findViewById(R.id.tv_username);

		userAddrText = (TextView) confirmView.findViewById(R.id.tv_useraddr);

		oweBalanceText = (TextView) confirmView
				.findViewById(R.id.tv_owebalance);

		leftBalanceText = (TextView) confirmView
				.findViewById(R.id.tv_leftbalance);

		// Same behaviour as the hardware back key in onKeyDown: from the confirm page it returns
		// to the query page and reloads the family list, otherwise it closes the screen.
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// AppUtil.isFastClick drops rapid repeat taps so a double tap cannot flip twice or
				// start two reloads.
				if (AppUtil.isFastClick()) {
					return;
				}
				View temp = viewFlipper.getCurrentView();
				if (temp == confirmView) {
					viewFlipper.showPrevious();
					updateTabHighlight(temp);
					// Cleared before the reload because FamilyListCallback appends to the list.
					familyInfoList.clear();
					showLoadingDialog();
					loadFamilyInfo();
				} else {
					finish();
				}

			}
		});

		familyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// 点击查询事件
				queryFamilyBill(position);

			}
		});

		historyText = (TextView) queryView.findViewById(R.id.his_tv);
		historyText.setOnClickListener(this);
		// FamilyListCallback copies this flag into each family item it creates.
		prefsEditor.putBoolean("isVisible", true);
		prefsEditor.commit();
		
		// The dialog is dismissed by UnitListCallback and FamilyListCallback, which the callback
		// of this request starts.
		showLoadingDialog();
		// 加载用户历史账号
		AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(ElecFlowActivity.this);
		asyncHttpRequest.get2(ServerUrls.getInstance().jsonPowerLoginUrl(), "",
				new AccountNumberCallback());
		
	}

	/**
	 * Requests the saved family accounts for the power category; FamilyListCallback appends the
	 * result to familyInfoList and rebuilds the list adapter.
	 */
	public void loadFamilyInfo() {
		// 加载家庭用户历史缴费账号
		StringBuilder str = new StringBuilder();
		// Parameters alternate key and value, each followed by "#,#", giving "paySort#,#power#,#".
		str.append("paySort#,#");
		str.append("power#,#");
		AsyncHttpRequest request = new AsyncHttpRequest(ElecFlowActivity.this);
		request.get2(ServerUrls.getInstance().jsonQueryFamilyNumUrl(),
				str.toString(), new FamilyListCallback());
	}

	/**
	 * Handles the two tab headers and the history link, plus the query, pay, agreement-checkbox
	 * and agreement views if they are routed here. The tab flip runs first, and the id checks then
	 * run for every click that passes the debounce.
	 */
	@Override
	public void onClick(View v) {
		// 当点击的是缴费查询页面，或者是与当前页面相反的页面才进行页面切换
		if (AppUtil.isFastClick()) {
			return;
		}
		View temp = viewFlipper.getCurrentView();
		// With only two pages, showNext from the other page lands on the tapped one; tapping the
		// tab of the page already shown does nothing.
		if (v == queryLayout) {
			if (temp != queryView) {
				viewFlipper.showNext();
				updateTabHighlight(temp);
			}
		} else if (v == payLayout) {
			if (temp != confirmView) {
				viewFlipper.showNext();
				updateTabHighlight(temp);
			}
		}

		// The history link opens the past-number list only when AccountNumberCallback has loaded
		// at least one number.
		if (v.getId() != R.id.his_tv) {
			if (v.getId() == R.id.tv_query) {
				// 查询电费
				if (agreementChecked) {
					queryBill();
				} else {
					Toast.makeText(this, "您没有同意自助缴费服务协议，请仔细阅读后选择同意后缴费",
							Toast.LENGTH_SHORT).show();
				}
			} else if (v.getId() == R.id.tv_pay_query) {
				// 查询支付信息
				if (oweAmount > 0) {
					Intent intent = new Intent();
					intent.setClass(this, WebEcpay.class);
					intent.putExtra("payInfo", payInfoBundle);
					intent.putExtra("action", ServerUrls.getInstance()
							.jsonConfirmPayPowerUrl());
					startActivity(intent);

				}

			} else if (v.getId() == R.id.checkedimg) {
				// Toggles the agreement flag and swaps the checkbox image; queryBill runs only
				// while the flag is true.
				if (agreementChecked) {
					agreementChecked = false; // 判断用户是否已经点击选择了“用户协议”
					checkedText.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.uncheckedimg));
				} else {
					agreementChecked = true;
					checkedText.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.checked));

				}

			} else if (v.getId() == R.id.tv_pay_agreement) {
				// 缴费服务协议
				Intent intent = new Intent(ElecFlowActivity.this,
						PaymentAgreementActivity.class);
				startActivity(intent);
			}

		} else if (accountNumbers.size() > 0) {
			// Returns the chosen index under "position", handled under REQUEST_FAMILY in
			// onActivityResult.
			Intent intent = new Intent(this, HistoryFlowActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("history", accountNumbers);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_FAMILY);
		} else {
			showToast("暂无缴费历史");
		}

	}

	/**
	 * 根据切换前的页面更新标签下划线
	 * @param temp
	 */
	private void updateTabHighlight(View temp) {
		// temp is the page shown before the flip and is always one of the two pages. Leaving
		// confirmView highlights the query tab, and leaving queryView reaches the second branch
		// and highlights the pay tab.
		if (temp != queryView) {
			queryTabLine.setBackgroundResource(R.color.mcline1);
			payTabLine.setBackgroundResource(R.color.mcline0);
		} else if (temp != confirmView) {
			payTabLine.setBackgroundResource(R.color.mcline1);
			queryTabLine.setBackgroundResource(R.color.mcline0);
		}
	}

	/**
	 * Account number of the last manual query.
	 */
	String customerNumber = null;

	/**
	 * Built by BillCallback from the server reply; fillBillInfo shows it and the pay button passes
	 * it to WebEcpay.
	 */
	Bundle payInfoBundle = null;

	/**
	 * @Description 获得用户输入的缴费账号，查询账单
	 */

	private void queryBill() {
		// Without a network it only shows a toast and sends nothing.
		if (SignVerifier.isNetworkAvailable(getBaseContext())) {
			customerNumber = userNoInput.getText().toString();
			// Only the empty string is rejected; input made of spaces is sent as it is.
			if (customerNumber.equals("")) {
				Toast.makeText(ElecFlowActivity.this, "缴费户号不能为空，请输入！",
						Toast.LENGTH_SHORT).show();
				userNoInput.requestFocus();
			} else {
				showLoadingDialogWithMessage("正在查询……");
				// 联网查询用户的缴费信息
				StringBuilder str = new StringBuilder();
				str.append("customerNum#,#");
				str.append(customerNumber + "#,#");
				str.append("accoutingUnit#,#");
				// Finds the code for selectedUnit by scanning the keys; if no key matches, no
				// value is appended after accoutingUnit.
				Set<String> mapSet = unitCodeMap.keySet();
				Iterator<String> itor = mapSet.iterator();
				while (itor.hasNext()) {
					String key = itor.next();
					if (key.equals(selectedUnit)) {
						str.append(unitCodeMap.get(key) + "#,#");
					}
				}
				str.append("channel#,#");
				str.append("易生活app#,#");
				str.append("familyName#,#");
				if (TextUtils.isEmpty(familyNameInput.getText().toString())) {
					// A blank family name is sent as "我家".
					str.append("我家#,#");
				} else {
					str.append(familyNameInput.getText().toString() + "#,#");
				}
				str.append("city#,#");
				// The city is the last pair and gets no trailing separator.
				str.append("" + citySpinnerText.getText().toString());

				AsyncHttpRequest request = new AsyncHttpRequest(
						ElecFlowActivity.this);
				request.get2(ServerUrls.getInstance()
						.jsonQueryPowerUrl(), str.toString(),
						new BillCallback());

			}
		} else {

			showToast(getString(R.string.no_network_connection));

		}
	}

	/**
	 * @param :num 家庭缴费列表索引
	 * @Description 避免重复输入,可以直接查询帐单,
	 */
	private void queryFamilyBill(int num) {
		// Re-queries a saved family account using its stored number, unit code and city, so
		// nothing needs to be typed again. No familyName pair is sent, and num must be a valid
		// index into familyInfoList.
		if (SignVerifier.isNetworkAvailable(getBaseContext())) {
			showLoadingDialogWithMessage("正在查询……");

			StringBuilder str = new StringBuilder();
			str.append("customerNum#,#");
			str.append(familyInfoList.get(num).getPayNo() + "#,#");
			str.append("accoutingUnit#,#");
			str.append(familyInfoList.get(num).getPayUnit() + "#,#");
			str.append("channel#,#");
			str.append("易生活app#,#");
			str.append("city#,#");
			str.append(familyInfoList.get(num).getCity());

			AsyncHttpRequest request = new AsyncHttpRequest(ElecFlowActivity.this);
			request.get2(ServerUrls.getInstance()
					.jsonQueryPowerUrl(), str.toString(),
					new BillCallback());

		} else {

			showToast(getString(R.string.no_network_connection));

		}

	}

	private void fillBillInfo() {
		// Hides the soft keyboard left open from the account number field.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);

		if (payInfoBundle != null) {

			userNoText.setText(payInfoBundle.getString("customerNum"));
			userNameText.setText(payInfoBundle.getString("userName"));
			userAddrText.setText(payInfoBundle.getString("userAddr"));
			String oweStr = payInfoBundle.getString("zje");

			oweBalanceText.setText(oweStr + "  元");

			// Double.parseDouble throws on a null or non-numeric "zje". BillCallback calls this
			// inside its try, so the error is only printed and the remaining fields stay unset.
			oweAmount = Double.parseDouble(oweStr);
			// For example "0.00" parses to 0, so the pay button gets the inactive background and
			// clicks on it are ignored.
			if (oweAmount > 0) {
				payQueryButton.setBackgroundResource(R.drawable.roundcornertv);
			} else {
				payQueryButton.setBackgroundResource(R.drawable.btnclickfalse);
			}

		}
	}

	/**
	 * Replaces the unit list with the units of the given city; UnitListCallback also selects the
	 * first unit.
	 */
	private void loadUnitsForCity(String unitstr) {
		unitPosition = "0";
		showLoadingDialog();
		AsyncHttpRequest request = new AsyncHttpRequest(ElecFlowActivity.this);
		request.get2(ServerUrls.getInstance().jsonPowerCompanyNamePhoneUrl(),
				"accoutingUnit#,#" + unitstr, new UnitListCallback());

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View temp = viewFlipper.getCurrentView();
			if (temp == confirmView) {
				viewFlipper.showPrevious();
				updateTabHighlight(temp);
				familyInfoList.clear();
				showLoadingDialog();
				loadFamilyInfo();
			} else {
				finish();
			}

		}
		// Returning true for every key code marks all key presses as handled here.
		return true;
	}

	/* 缴费完成后返回 */
	private BroadcastReceiver payFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Reacts to the pay-finished broadcast registered in onCreate.
			if (action.equals("com.syncomni.elifechargefinish")) {

				// getExtras() must be non-null, because "msg" and "succ" are read from it
				// directly.
				String msg = intent.getExtras().getString("msg");

				boolean su = intent.getExtras().getBoolean("succ");

				if (su) {

					// Success and failure show the same two choices: the first listener closes the
					// screen, and the second returns to the query page and empties the account
					// number field.
					showConfirmDialog("", "缴费成功", "完成", "继续缴费",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										int which) {
									View temp = viewFlipper
											.getCurrentView();
									if (temp == confirmView) {
										viewFlipper.showPrevious();
										updateTabHighlight(temp);
									}
									userNoInput.setText("");
									dialog.dismiss();

								}
							});

				} else {
					showConfirmDialog("", "缴费失败", "完成", "继续缴费",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										int which) {
									View temp = viewFlipper
											.getCurrentView();
									if (temp == confirmView) {
										viewFlipper.showPrevious();
										updateTabHighlight(temp);
									}
									userNoInput.setText("");
									dialog.dismiss();

								}
							});

				}
			}
		}

	};

	/**
	 * Agreement checkbox on the query page, found in initViews.
	 */
	TextView checkedText;

	/**
	 * Starts at 0.0 so the pay button stays inert until fillBillInfo parses a positive amount.
	 */
	Double oweAmount = 0.0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_FAMILY && resultCode == RESULT_OK) {

			// Defaults to 0. The history list only opens when accountNumbers is non-empty, so
			// index 0 exists.
			int position = data.getIntExtra("position", 0);

			userNoInput.setText(accountNumbers.get(position).name);
			// Exactly one entry, the one chosen, is marked checked.
			for (int i = 0; i < accountNumbers.size(); i++) {
				if (i == position) {
					accountNumbers.get(i).checked = true;
				} else {
					accountNumbers.get(i).checked = false;
				}
			}

			// Puts the cursor after the inserted number.
			userNoInput.setSelection(userNoInput.getText().toString().length());

		}

		if (requestCode == REQUEST_AREA && resultCode == RESULT_OK) {
			String unitstr = data.getStringExtra("unitstr");
			cityPosition = data.getStringExtra("postion");
			// The unit list is reloaded only when the picker returned a city name.
			if (unitstr != null) {
				citySpinnerText.setText(unitstr);
				loadUnitsForCity(unitstr);
			}

		}

		if (requestCode == REQUEST_UNIT && resultCode == RESULT_OK) {
			selectedUnit = data.getStringExtra("unitstr");
			unitPosition = data.getStringExtra("postion");
			// A missing name becomes "", so the label shows empty text and queryBill matches no
			// unit key.
			if (selectedUnit == null) {
				selectedUnit = "";
			}
			unitSpinnerText.setText(selectedUnit);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		
		// Reloads the family list when the user comes back to this screen, for example from the
		// payment page, and clears it first because the callback appends.
		familyInfoList.clear();
		showLoadingDialog();
		loadFamilyInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registerAppReceiver call made in onCreate.
		if (payFinishReceiver != null) {

			unregisterReceiver(payFinishReceiver);
		}

	}

	/**
	 * Parses the unit list by hand rather than as JSON. For a reply containing
	 * ["101:Alpha","102:Beta"], the text between the first "[" and the first "]" is split on
	 * commas. In each piece, the text between its first and last quote is split on ":" into code
	 * and URL-encoded name, giving unitNames [Alpha, Beta] and unitCodeMap Alpha→101, Beta→102.
	 */
	class UnitListCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {

			dismissLoadingDialog();
			ArrayList<String> list = new ArrayList<String>();
			String[] listarray;
			try {
				// A "none" reply keeps the current lists and selection unchanged.
				if ("none".equals(result)) {
					
				} else {
					listarray = result.substring(result.indexOf("[") + 1,
							result.indexOf("]")).split(",");
					for (int i = 0; i < listarray.length; i++) {
						String[] uintarray = listarray[i].substring(
								listarray[i].indexOf("\"") + 1,
								listarray[i].lastIndexOf("\"")).split(":");
						list.add(uintarray[0]);
						list.add(uintarray[1]);
					}
					// Cleared only after the whole reply has been split. An exception after this
					// point, such as a piece with no ":", is swallowed by the empty catch and
					// leaves the lists partly filled.
					unitCodeMap.clear();
					unitNames.clear();
					String[] values = new String[list.size() / 2];
					String[] keys = new String[list.size() / 2];
					for (int j = 0; j < list.size() / 2; j++) {
						keys[j] = list.get(j * 2);
						// 解码，避免乱码
						values[j] = URLDecoder.decode(list.get(j * 2 + 1),
								"utf-8");
						unitNames.add(values[j]);
						unitCodeMap.put(values[j], keys[j]);
					}

					// The first unit becomes the default selection; an empty list throws here and
					// is swallowed by the catch.
					unitSpinnerText.setText(unitNames.get(0));
					selectedUnit = unitNames.get(0);
				}
			} catch (Exception e) {
			}

		}
	}

	class BillCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {

			dismissLoadingDialog();

			// Only replies beginning with "{" are parsed; anything else, including null, shows a
			// generic error toast.
			if (result != null && result.startsWith("{")) {
				try {
					JSONTokener jsonParser = new JSONTokener(result);

					JSONObject jo = (JSONObject) jsonParser.nextValue();
					try {
						String errorCode = jo.optString("actionErrors");
						// A non-empty actionErrors text is shown as a centred toast, and the page
						// does not flip.
						if (errorCode != null && !"".equals(errorCode)) {
							Toast tost = Toast.makeText(
									getApplicationContext(), errorCode,
									Toast.LENGTH_SHORT);
							tost.setGravity(Gravity.CENTER, 0, 0);
							tost.show();

						} else {
							// getString throws JSONException for any missing key except "verify",
							// which optString allows. Both cases end in the inner catch before the
							// flip, so the query page stays shown.
							payInfoBundle = new Bundle();
							payInfoBundle.putString("zje", jo.getString("zje"));
							payInfoBundle.putString("customerNum",
									jo.getString("customerNum"));
							payInfoBundle.putString("payCompany", "山东省电力集团公司");
							payInfoBundle.putString("userName",
									jo.getString("hm"));
							payInfoBundle.putString("accoutingUnit",
									jo.getString("accoutingUnit"));
							// The address is a fixed placeholder; the reply's address is not used.
							payInfoBundle.putString("userAddr", "--");

							payInfoBundle.putString("billNo",
									jo.getString("billNo"));
							payInfoBundle.putString("paymentTerm",
									jo.getString("paymentTerm"));
							payInfoBundle.putString("payAmount",
									jo.getString("payAmount"));
							payInfoBundle.putString("detailSerialNos",
									jo.getString("detailSerialNos"));
							payInfoBundle.putString("detailLastAdjusts",
									jo.getString("detailLastAdjusts"));
							payInfoBundle.putString("detailThisAmounts",
									jo.getString("detailThisAmounts"));
							payInfoBundle.putString("detailLateFees",
									jo.getString("detailLateFees"));
							payInfoBundle.putString("detailThisAdjusts",
									jo.getString("detailThisAdjusts"));
							payInfoBundle.putString("lastAdjust",
									jo.getString("lastAdjust"));
							payInfoBundle.putString("thisAdjust",
									jo.getString("thisAdjust"));
							payInfoBundle.putString("numbers",
									jo.getString("numbers"));
							payInfoBundle.putString("channel", "易生活app");
							payInfoBundle.putString("PRecordOrder",
									jo.getString("PRecordOrder"));
							payInfoBundle.putString("verify",
									jo.optString("verify"));
							// Flips from the query page to the confirm page. Passing queryView as
							// the previous page highlights the pay tab, and the bundle is
							// displayed only after the flip.
							viewFlipper.showNext();
							updateTabHighlight(queryView);
							fillBillInfo();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();

				}
			} else {

				showToast("请求出错，请稍后再试");

			}
		}

	}

	/**
	 * @Description 加载历史户号后，加载缴费单位和家庭缴费信息
	 */
	class AccountNumberCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {

			// 默认显示济南的缴费单位
			loadUnitsForCity("济南");
			loadFamilyInfo();
			if (result != null && result.startsWith("{")) {
				try {

					JSONTokener jsonParser = new JSONTokener(result);

					JSONObject jo = (JSONObject) jsonParser.nextValue();
					// Each numList entry's "number" becomes an unchecked BankItem appended to
					// accountNumbers.
					JSONArray jsonArray = jo.getJSONArray("numList");
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);

						BankItem hi = new BankItem();

						hi.name = jsonObject2.getString("number");

						hi.checked = false;

						accountNumbers.add(hi);

					}

				} catch (JSONException e) {

					e.printStackTrace();

				}

			}

		}

	}

	class FamilyListCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {

			dismissLoadingDialog();
			// A "none" reply shows an error view whose retry button restarts the whole chain from
			// the history request.
			if ("none".equals(result)) {

				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showLoadingDialog();

								AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(
										ElecFlowActivity.this);
								asyncHttpRequest.get2(ServerUrls.getInstance()
										.jsonPowerLoginUrl(), "",
										new AccountNumberCallback());
							}
						});
			}
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// When actionErrors is present, the reply's "message" is shown instead of the
					// list.
					if (jsonObject.has("actionErrors")) {
						showToast(jsonObject
								.getString("message"));
					} else {
						hideError();
						// Defaults to false if initViews never wrote the flag.
						showFamilyInfo = prefs.getBoolean("isVisible", false);
						JSONArray jsonArray = jsonObject
								.getJSONArray("fList");
						for (int i = 0; i < jsonArray.length(); i++) {
							FamilyInfoBean familyInfoBean = new FamilyInfoBean();
							JSONObject jo = (JSONObject) jsonArray.get(i);
							familyInfoBean.setFamilyName(jo
									.optString("familyName"));
							familyInfoBean.setPayNo(jo.optString("payNo"));
							familyInfoBean.setPayName(jo
									.optString("payName"));
							familyInfoBean.setIdNo(jo.optString("idNo"));
							familyInfoBean.setCity(jo.optString("city"));
							familyInfoBean.setPaySort(jo
									.optString("paySort"));
							familyInfoBean
									.setPayType(jo.optString("payType"));
							familyInfoBean
									.setPayUnit(jo.optString("payUnit"));
							familyInfoBean
									.setUserId(jo.optString("userId"));
							familyInfoBean.setShow(showFamilyInfo);
							familyInfoList.add(familyInfoBean);
						}

						// The header row is shown only when there is at least one family account.
						if (familyInfoList.size() != 0) {
							familyHeaderLayout.setVisibility(View.VISIBLE);
						} else {
							familyHeaderLayout.setVisibility(View.GONE);
						}
						// A new adapter is built on each load over the shared familyInfoList, with
						// "elec" passed to mark this screen's type.
						familyAdapter = new com.elvitor.easylife.activity.pay.adapter.FamilyListAdapter(
								queryView.getContext(), familyInfoList,
								familyHeaderLayout, familyHeaderEdit, "elec");
						familyListView.setAdapter(familyAdapter);
						familyAdapter.notifyDataSetChanged();

					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

}
