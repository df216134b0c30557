/*
 * Runs a two-page telecom bill payment screen, where a ViewFlipper holds a query page (number,
 * city, agreement toggle, history) and a confirm page (bill details and pay amount). On start it
 * loads previously used numbers into historyList and registers a receiver for the payment result
 * broadcast. A query sends the number and the selected city's area code. A successful reply fills
 * payInfo, flips to the confirm page and shows the bill. Paying requires payInfo, checks the
 * amount against arrears and hands payInfo to WebEcpay. selectedCityPosition, payInfo and arrears
 * carry state between these steps.
 */
package com.elvitor.easylife.activity.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.bank.BankItem;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TelFlowActivity extends BaseActivity implements OnClickListener {

	private ViewFlipper flipper;
	/**
	 * The two flipper pages; code decides which page is showing by comparing
	 * flipper.getCurrentView() against these references by identity.
	 */
	private View queryView, confirmView;
	private LinearLayout queryLayout;
	private LinearLayout payLayout;
	private TableRow queryTab;
	private TableRow payTab;

	LinearLayout agreementCheckLayout;
	TextView agreementCheckText;

	private TextView historyText;

	TextView cityText;
	LinearLayout areaLayout;

	String pendingPhone;
	EditText phoneInput, payBalanceInput;

	TextView queryButton, payQueryButton;

	TextView usernameText, phoneNumText, oweText, leftBalanceText, feeHintText, balanceHintText;

	/**
	 * Starts true, so a query is allowed until the agreement toggle switches it off; the toggle
	 * also swaps agreementCheckText's drawable to match.
	 */
	boolean agreed = true;

	// 存放缴费历史
	ArrayList<BankItem> historyList = new ArrayList<BankItem>();

	// 存放城市索引
	HashMap<String, String> cityIndexMap = new HashMap<String, String>();

	// 城市列表
	ArrayList<String> cityList = new ArrayList<String>();

	// 已选择城市在列表中的位置
	String selectedCityPosition = "0";

	/**
	 * The order here defines the indexes used by selectedCityPosition, so reordering requires the
	 * same change in cityZipcodes.
	 */
	String[] cityNames = new String[] { "济南", "青岛", "淄博", "枣庄", "东营", "烟台", "潍坊", "济宁",
			"泰安", "威海", "日照", "莱芜", "临沂", "德州", "聊城", "滨州", "菏泽"};
	// 与cityNames一一对应的区号
	String[] cityZipcodes = new String[] { "0531", "0532", "0533", "0632", "0546", "0535", "0536", "0537",
			"0538", "0631", "0633", "0634", "0539", "0534", "0635", "0543", "0530"};

	/**
	 * Request codes tell apart the history and city results in onActivityResult.
	 */
	private static int historyRequestCode = 1001;
	public static final int cityRequestCode = 1002;
	public static final int spareRequestCode = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_flow);
		initViews();
		// 支付结果回调
		IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
		// The receiver stays registered for the activity's lifetime and is unregistered in
		// onDestroy.
		registerAppReceiver(payResultReceiver, filter);
	}

	public void initViews() {
		setTitleText("电信缴费");
		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		// Both collections receive every city name in array order, with the map keyed and valued
		// by the same name.
		for (int i = 0; i < cityNames.length; i++) {
			cityIndexMap.put(cityNames[i], cityNames[i]);
			cityList.add(cityNames[i]);
		}
		queryView = getLayoutInflater().inflate(R.layout.activity_tel, null);
		confirmView = getLayoutInflater().inflate(R.layout.activity_tel_confirm, null);
		queryLayout = (LinearLayout) findViewById(R.id.query_layout);
		payLayout = (LinearLayout) findViewById(R.id.pay_layout);
		queryTab = (TableRow) findViewById(R.id.line_query);
		payTab = (TableRow) findViewById(R.id.line_pay);
		agreementCheckLayout = (LinearLayout) findViewById(R.id.checkedimg);
		agreementCheckText = (TextView) queryView.findViewById(R.id.checkedtv);
		// Pages are added in this order, so queryView shows first and showNext/showPrevious step
		// between exactly these two pages.
		flipper.addView(queryView);
		flipper.addView(confirmView);
		queryLayout.setOnClickListener(this);
		payLayout.setOnClickListener(this);

		phoneInput = (EditText) queryView.findViewById(R.id.userNo);
		queryButton = (TextView) queryView.findViewById(R.id.tv_query);

		cityText = (TextView) findViewById(R.id.citySpinner);
		cityText.setText("济南");
		areaLayout = (LinearLayout) findViewById(R.id.ll_area);
		areaLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh list is built on each click; the current position is passed so the
				// picker can mark it, and the choice returns under cityRequestCode.
				ArrayList<String> templists = new ArrayList<String>();
				for (int i = 0; i < cityNames.length; i++) {
					templists.add(cityNames[i]);
				}
				Intent intent = new Intent(TelFlowActivity.this, SelectSpinnerActivity.class);
				intent.putExtra("postion", selectedCityPosition);
				intent.putExtra("title", "缴费地区");
				Bundle bundle = new Bundle();
				bundle.putSerializable("lists", templists);
				intent.putExtras(bundle);
				startActivityForResult(intent, TelFlowActivity.cityRequestCode);
			}
		});

		payBalanceInput = (EditText) findViewById(R.id.paybalance);
		usernameText = (TextView) findViewById(R.id.tv_username);
		oweText = (TextView) findViewById(R.id.tv_owebalance);
		leftBalanceText = (TextView) findViewById(R.id.tv_leftbalance);
		payQueryButton = (TextView) confirmView.findViewById(R.id.tv_pay_query);
		phoneNumText = (TextView) confirmView.findViewById(R.id.tv_phoneNum);

		// 限制小数点后两位
		payBalanceInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: "12.345" has length 6 and its dot at index 2, so 6-1-2=3 exceeds 2 and
				// the text is cut to subSequence(0,5) = "12.34" with the cursor moved to the end;
				// the setText call re-enters this method, but with two decimals nothing more
				// changes.
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						CharSequence csCharSequence = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
						payBalanceInput.setText(csCharSequence);
						payBalanceInput.setSelection(csCharSequence.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setBackClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Title-bar back steps from the confirm page to the query page, and otherwise
				// closes the screen; updateTabHighlight receives the page being left.
				View temp = flipper.getCurrentView();
				if (temp == confirmView) {
					flipper.showPrevious();
					updateTabHighlight(temp);
				} else
					finish();
			}
		});

		historyText = (TextView) queryView.findViewById(R.id.his_tv);
		historyText.setOnClickListener(this);

		// The loading indicator stays up until PhoneListCallback calls hideLoading.
		showLoading();
		AsyncHttpRequest request = new AsyncHttpRequest(this);
		request.get2(ServerUrls.getInstance().jsonTelcomLoginUrl(), "", new PhoneListCallback());
	}

	@Override
	public void onClick(View v) {

		// Rapid repeated clicks are dropped before any branch runs.
		if (AppUtil.isFastClick())
			return;

		View temp = flipper.getCurrentView();
		// With only two pages, showNext from either page lands on the other, so both tabs use
		// showNext after checking they are not already on their page.
		if (v == queryLayout) {
			if (temp != queryView) {
				flipper.showNext();
				updateTabHighlight(temp);
			}
		} else if (v == payLayout) {
			if (temp != confirmView) {
				flipper.showNext();
				updateTabHighlight(temp);
			}
		}

		if (v.getId() == R.id.his_tv) {
			if (historyList != null && historyList.size() > 0) {
				Intent intent = new Intent(TelFlowActivity.this, HistoryFlowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("history", historyList);
				intent.putExtras(bundle);
				startActivityForResult(intent, historyRequestCode);
			} else {
				showToast("暂无缴费历史");
				return;
			}
		} else if (v.getId() == R.id.tv_query) {
			if (agreed) {
				queryPhoneBill();
			} else {
				Toast.makeText(TelFlowActivity.this, "您没有同意自助缴费服务协议，请仔细阅读后选择同意后缴费", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.tv_pay_query) {
			// Checks run in order: empty, parseable, not below arrears, above zero, bill queried.
			// Example: with arrears 30.5, entering "20" is rejected and "50" proceeds.
			if ("".equals(payBalanceInput.getText().toString())) {
				Toast.makeText(TelFlowActivity.this, "金额不能为空，请输入！", Toast.LENGTH_SHORT).show();
				phoneInput.requestFocus();
				return;
			} else {
				try {
					payAmount = Double.parseDouble(payBalanceInput.getText().toString());
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					Toast.makeText(TelFlowActivity.this, "数据格式错误！", Toast.LENGTH_SHORT).show();
					phoneInput.requestFocus();
					return;
				}
				// 校验金额
				if (payAmount < arrears) {
					Toast.makeText(TelFlowActivity.this, "金额不能小于欠费金额！", Toast.LENGTH_SHORT).show();
					phoneInput.requestFocus();
					return;
				}

				if (payAmount <= 0) {
					Toast.makeText(TelFlowActivity.this, "输入金额必须大于0", Toast.LENGTH_SHORT).show();
					phoneInput.requestFocus();
					return;
				}

				if (payInfo == null) {
					Toast.makeText(TelFlowActivity.this, "请先查询账单！", Toast.LENGTH_SHORT).show();
					return;
				}
				// 更新缴费金额
				payInfo.putString("pay_money", payBalanceInput.getText().toString());
				// The prepay URL goes along as "action", and the outcome comes back later through
				// payResultReceiver rather than as an activity result.
				Intent intent = new Intent();
				intent.setClass(TelFlowActivity.this, WebEcpay.class);
				intent.putExtra("payInfo", payInfo);
				intent.putExtra("action", ServerUrls.getInstance().jsonTelprepayBankUrl());
				startActivity(intent);
			}
		} else if (v.getId() == R.id.checkedimg) {
			if (agreed) {
				agreed = false;
				agreementCheckText.setBackgroundDrawable(getResources().getDrawable(R.drawable.uncheckedimg));
			} else {
				agreed = true;
				agreementCheckText.setBackgroundDrawable(getResources().getDrawable(R.drawable.checked));
			}
		} else if (v.getId() == R.id.tv_pay_agreement) {
			Intent intent = new Intent(TelFlowActivity.this, PaymentAgreementActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Takes the page being left and highlights the other tab. Leaving confirmView highlights
	 * queryTab; leaving queryView fails the first test and passes the second, so payTab is
	 * highlighted.
	 */
	private void updateTabHighlight(View temp) {
		if (temp != queryView) {
			queryTab.setBackgroundResource(R.color.mcline1);
			payTab.setBackgroundResource(R.color.mcline0);
		} else if (temp != confirmView) {
			payTab.setBackgroundResource(R.color.mcline1);
			queryTab.setBackgroundResource(R.color.mcline0);
		}
	}

	private void queryPhoneBill() {

		// inputPhone is kept so PayResultCallback can copy the queried number into payInfo.
		inputPhone = phoneInput.getText().toString();
		if (inputPhone.equals("")) {
			Toast.makeText(TelFlowActivity.this, "号码不能为空，请输入！", Toast.LENGTH_SHORT).show();
			phoneInput.requestFocus();
			return;
		}

		showLoadingDialogWithMessage("正在处理……");
		// Parameters are key/value pairs joined by "#,#". Example: number 12345678 with position
		// "1" yields "telecom_phone#,#12345678#,#telecom_zipcode#,#0532#,#channel#,#易生活app".
		String temp = inputPhone + "#,#";
		AsyncHttpRequest request = new AsyncHttpRequest(this);
		request.get2(ServerUrls.getInstance().jsonQueryTelAccountUrl(), "telecom_phone" + "#,#" + temp
				+ "telecom_zipcode" + "#,#" + cityZipcodes[Integer.parseInt(selectedCityPosition)] + "#,#" + "channel" + "#,#" + "易生活app", new PayResultCallback());
	}

	/**
	 * Fills the confirm page from payInfo and sets arrears from should_charge, which becomes the
	 * minimum pay amount. A non-numeric should_charge makes Double.parseDouble throw to the
	 * caller.
	 */
	private void showBillInfo() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
		if (payInfo != null) {
			usernameText.setText(payInfo.getString("consumer"));
			oweText.setText(payInfo.getString("telecom_balance") + "  元");
			String oweStr = payInfo.getString("should_charge");
			leftBalanceText.setText(oweStr + "  元");
			phoneNumText.setText(billPhone);
			arrears = Double.parseDouble(oweStr);
		}
	}

	/**
	 * The chained assignment starts both values at 0.0, so before any query the only amount limit
	 * is being above zero.
	 */
	Double payAmount, arrears = payAmount = 0.0;
	String billPhone = "";
	String inputPhone = null;
	/**
	 * Stays null until a bill query succeeds; the pay branch of onClick refuses to continue while
	 * it is null.
	 */
	Bundle payInfo = null;

	/**
	 * 重写返回键功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back behaves like the title-bar back: from the confirm page it returns to the
		// query page, otherwise it finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View temp = flipper.getCurrentView();
			if (temp == confirmView) {
				flipper.showPrevious();
				updateTabHighlight(temp);
			} else {
				finish();
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Copies the chosen number into the input and marks only that item checked, so the next
		// history screen shows the current choice; the cursor is then moved to the end.
		if (requestCode == historyRequestCode && resultCode == RESULT_OK) {
			int position = data.getIntExtra("position", 0);
			phoneInput.setText(historyList.get(position).name);

			for (int i = 0; i < historyList.size(); i++) {
				if (i == position)
					historyList.get(i).checked = true;
				else
					historyList.get(i).checked = false;
			}

			phoneInput.setSelection(phoneInput.getText().toString().length());
		}
		// The returned position string replaces selectedCityPosition for later area-code lookups;
		// the city label changes only when a name came back.
		if (requestCode == cityRequestCode && resultCode == RESULT_OK) {
			String unitstr = data.getStringExtra("unitstr");
			selectedCityPosition = data.getStringExtra("postion");
			if (unitstr != null)
				cityText.setText(unitstr);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 注销广播
		if (payResultReceiver != null) {
			unregisterReceiver(payResultReceiver);
		}
	}

	/**
	 * 支付结果接收处理
	 */
	private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both outcomes offer the same two choices: "完成" closes the screen, while "继续缴费"
			// returns to the query page and clears the number for a new payment.
			if (intent.getAction().equals("com.syncomni.elifechargefinish")) {
				intent.getExtras().getString("msg");
				boolean su = intent.getExtras().getBoolean("succ");
				if (su) {
					showConfirmDialog("", "缴费成功", "完成", "继续缴费", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flipper is only stepped back when the confirm page is showing,
							// so the tab highlight stays consistent.
							View temp = flipper.getCurrentView();
							if (temp == confirmView) {
								flipper.showPrevious();
								updateTabHighlight(temp);
							}
							phoneInput.setText("");
							dialog.dismiss();
						}
					});

				} else {
					showConfirmDialog("", "缴费失败", "完成", "继续缴费", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							View temp = flipper.getCurrentView();
							if (temp == confirmView) {
								flipper.showPrevious();
								updateTabHighlight(temp);
							}
							phoneInput.setText("");
							dialog.dismiss();
						}
					});
				}
			}
		}
	};

	/**
	 * Handles the bill query reply. Only text starting with "{" is parsed. A non-empty
	 * actionErrors is shown as a centered toast; otherwise payInfo is rebuilt from the reply plus
	 * the queried number and area code.
	 */
	class PayResultCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if (result != null && result.startsWith("{")) {
				JSONObject jo;
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					jo = (JSONObject) jsonParser.nextValue();
				} catch (Exception e2) {
					e2.printStackTrace();
					return;
				}
				try {
					String errorCode = null;
					errorCode = jo.optString("actionErrors");
					if (errorCode != null && !"".equals(errorCode)) {
						Toast tost = Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT);
						tost.setGravity(Gravity.CENTER, 0, 0);
						tost.show();
					} else {
						payInfo = new Bundle();
						payInfo.putString("telecom_phone", inputPhone);
						payInfo.putString("telecom_zipcode", cityZipcodes[Integer.parseInt(selectedCityPosition)]);
						payInfo.putString("consumer", jo.optString("consumer"));
						payInfo.putString("staff_id", "694261");
						payInfo.putString("telecom_balance", jo.optString("telecom_balance"));
						payInfo.putString("should_charge", jo.optString("should_charge"));
						payInfo.putString("billNo", jo.optString("billNo"));
						payInfo.putString("paymentTerm", "");
						payInfo.putString("billState", jo.optString("billState"));
						payInfo.putString("telecom_balance", jo.optString("telecom_balance"));
						payInfo.putString("telprepayOrder", jo.optString("telprepayOrder"));
						payInfo.putString("channel", "易生活app");
						payInfo.putString("verify", jo.optString("verify"));
						// If the reply lacks telecom_phone, getString throws into the empty catch,
						// so payInfo is already replaced but the page flip and bill display are
						// skipped.
						billPhone = jo.getString("telecom_phone");
						dismissLoadingDialog();
						// updateTabHighlight is passed queryView because that is the page being
						// left by this flip.
						flipper.showNext();
						updateTabHighlight(queryView);
						showBillInfo();
					}
				} catch (Exception e1) {
				}
			} else {
				showToast("请求出错，请稍后再试");
			}
		}
	}

	/**
	 * Appends each numList entry's "number" as an unchecked BankItem to historyList; a JSON error
	 * stops the loop and keeps the items added so far.
	 */
	class PhoneListCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			hideLoading();
			if (result != null && result.startsWith("{")) {
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					JSONArray jsonArray = jsonObject.getJSONArray("numList");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
						BankItem item = new BankItem();
						item.name = jsonObject2.getString("number");
						item.checked = false;
						historyList.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
