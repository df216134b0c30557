/*
 * Runs a phone top-up flow across two pages held in a ViewFlipper: number entry with a product
 * grid, then a confirmation page. Typing or picking a number of at least 11 characters sends a
 * carrier and product query, and the callback rebuilds the grid. Tapping a product stores its
 * index, flips to confirmation and fills the amounts. The pay button passes that product's fields
 * to WebEcpay. A broadcast then reports the outcome, and on success the number is saved to
 * SharedPreferences and, if new, to a local table of recent numbers, which the list under the
 * field shows when it is empty.
 */
package com.elvitor.easylife.activity.pay;

import android.support.annotation.NonNull;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.activity.pay.adapter.PhoneNumberAdapter;
import com.elvitor.easylife.bean.appstart.PhoneInfo;
import com.elvitor.easylife.database.ChatDataManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.ProductPrice;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.PhoneUtil;
import com.elvitor.easylife.view.PriceItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneRechargeActivity extends BaseActivity implements View.OnClickListener {
	private ViewFlipper viewFlipper;
	private View phoneQueryView, confirmView;
	private TableRow queryLine, payLine;
	LinearLayout checkedImage;
	private TextView phoneInfoText;// 手机归属地提示
	private GridView productGrid;
	private EditText phoneEditText;//手机号
	// 确认
	TextView userNoText, oweBalanceText, realOweBalanceText, payQueryButton;// 充值号码
	/**
	 * Set by showConfirmInfo from the selected product's price; stays 0 until a product is chosen,
	 * and onClick starts payment only when it is above 0.
	 */
	Double payAmount = 0d;// 缴费金额
	// 提交
	TextView queryButton;//查询按钮
	/**
	 * Filled by RechargeQueryCallback, or with default denominations by bindProductGrid when
	 * empty; the same list instance is passed to bindProductGrid, which may add to it.
	 */
	private List<ProductPrice> products = new ArrayList<ProductPrice>();
	/**
	 * Stays -1 until a grid item is clicked; showConfirmInfo and the pay click both index products
	 * with it.
	 */
	private int selectedIndex = -1;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * True after a full-length number has started a query; the next edit below 11 characters
	 * rebinds the grid disabled once and clears it.
	 */
	private boolean queryPending = false;
	private ImageView deleteIcon;
	private ImageView contactIcon;
	private List<PhoneInfo> recentPhones;
	private PhoneNumberAdapter phoneAdapter;
	private ListView phoneListView;
	private String tableName = "table_phone";
	private ChatDataManager database;

	private String phoneNumber;

	/**
	 * Set from the picked contact in onActivityResult and stored with the number after a
	 * successful charge.
	 */
	private String contactName;//联系人名字

	private AlertDialog permissionDialog;//权限弹窗 显示弹窗的容器
	private TextView remindText;//提示内容
	private TextView sureButton;//确定的按钮
	/**
	 * 充值结束广播，根据结果提示充值成功或失败
	 */
	private BroadcastReceiver chargeFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Must match the action registered in onCreate; only the boolean "succ" extra chooses
			// which dialog is shown.
			if (action.equals("com.syncomni.elifechargefinish")) {
				String message = intent.getExtras().getString("msg");
				boolean su = intent.getExtras().getBoolean("succ");
				if (su) {
					// "完成" saves the number and closes the screen; "继续充值" returns to the number
					// page for another top-up.
					showConfirmDialog("", "充值成功", "完成", "继续充值", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							prefsEditor.putString("phone", phoneEditText.getText().toString());
							prefsEditor.commit();
							// A row is inserted only when this lookup returns none, so each number
							// is stored once.
							Cursor cursorPhone = ChatDataManager.getInstance(PhoneRechargeActivity.this).queryPhoneNumber(tableName, phoneEditText.getText().toString());
							if(cursorPhone!=null&&cursorPhone.getCount()>0){
							
							}
							else{
							// An empty name is stored as a single space, the same value the list
							// loader substitutes for a null name.
							if(TextUtils.isEmpty(contactName)){
								contactName=" ";
							}
							
							ChatDataManager.getInstance(PhoneRechargeActivity.this).insertPhoneRecord(tableName,phoneEditText.getText().toString(),contactName);

							}
							cursorPhone.close();
							dialog.dismiss();
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On the confirmation page, steps back to the entry page and moves the
							// tab highlight with it.
							View temp = viewFlipper.getCurrentView();
							if (temp == confirmView) {
								viewFlipper.showPrevious();
								highlightTab(temp);
							}
							dialog.dismiss();
						}
					});
				} else {
					// On failure, "完成" closes without saving the number.
					showConfirmDialog("", "充值失败", "完成", "继续充值", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							View temp = viewFlipper.getCurrentView();
							if (temp == confirmView) {
								viewFlipper.showPrevious();
								highlightTab(temp);
							}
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
		setContentView(R.layout.common_flow);
		// The table must exist before initViews, which reads recent numbers from it.
		ChatDataManager.getInstance(this).createPhoneTable(tableName);
		initViews();
		IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
		// Unregistered in onDestroy.
		registerAppReceiver(chargeFinishReceiver, filter);
	}

	/**
	 * 初始化布局
	 */
	public void initViews() {
		setTitle(R.string.phone_charge);
		// Private preferences file; the "phone" key is written after a successful query and after
		// a successful charge.
		prefs = getSharedPreferences("phoneCharge", 0);
		prefsEditor = prefs.edit();

		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		database = ChatDataManager.getInstance(this);
		// Both pages are inflated without a parent and added in order, so the entry page is first
		// and confirmation second; showNext and showPrevious rely on that order.
		phoneQueryView = getLayoutInflater().inflate(R.layout.activity_phonerecharge, null);
		confirmView = getLayoutInflater().inflate(R.layout.activity_phonerecharge_confirm, null);

		queryLine = (TableRow) findViewById(R.id.line_query);
		payLine = (TableRow) findViewById(R.id.line_pay);
		checkedImage = (LinearLayout) findViewById(R.id.checkedimg);
		viewFlipper.addView(phoneQueryView);
		viewFlipper.addView(confirmView);
		
		phoneListView = (ListView) phoneQueryView.findViewById(R.id.lv_phone_num);
		View footerView = LayoutInflater.from(this).inflate(R.layout.lv_phone_footer, phoneListView, false);
		queryButton = (TextView) phoneQueryView.findViewById(R.id.tv_query);
		// Looked up through the activity after the pages are attached to the flipper, so views
		// inside the entry page resolve here.
		phoneInfoText = (TextView) findViewById(R.id.tv_phone_info);
		productGrid = (GridView) findViewById(R.id.grid_phone_recharge);
		phoneEditText = (EditText) phoneQueryView.findViewById(R.id.edit_phone_num);
		deleteIcon = (ImageView) phoneQueryView.findViewById(R.id.iv_phone_delete);
		contactIcon = (ImageView) phoneQueryView.findViewById(R.id.iv_img_contact);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
		remindText = (TextView) dialogView.findViewById(R.id.tv_show_remind_message);
		sureButton = (TextView) dialogView.findViewById(R.id.tv_dialog_view_sure);


		// Built once here and shown from onRequestPermissionsResult when contact access is denied.
		remindText.setText("联系人权限被关闭，请开启权限后重试");
		permissionDialog = new AlertDialog.Builder(this).setView(dialogView).create();//设置了对话框的内容
		permissionDialog.setCanceledOnTouchOutside(false);//点击对话框以外无效
		sureButton.setOnClickListener(new View.OnClickListener() {//点击确定后 关闭对话框
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
			}
		});




		phoneEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Length counts untrimmed text while the query uses the trimmed value; any change
				// reaching 11 characters (typing, setText from the list, a contact or the login
				// id) starts a query.
				if (s.length() >= 11) {
					queryPhoneInfo(phoneEditText.getText().toString().trim());
					phoneListView.setVisibility(View.GONE);
					queryPending = true;

				} else {
					// Empty field: reload recent numbers from the table and show the contact icon
					// instead of the delete icon.
					if("".equals(phoneEditText.getText().toString())){
						// The new adapter wraps the same recentPhones list, so clearing and
						// refilling that list and notifying is enough to refresh it.
						phoneAdapter = new PhoneNumberAdapter(PhoneRechargeActivity.this, recentPhones);
						phoneListView.setAdapter(phoneAdapter);
						phoneAdapter.notifyDataSetChanged();
						contactIcon.setVisibility(View.VISIBLE);
						deleteIcon.setVisibility(View.GONE);
						// Cleared before the reload so rows are not appended twice.
						recentPhones.clear();
						Cursor cursor=ChatDataManager.getInstance(PhoneRechargeActivity.this)
								.queryChatPage(tableName, "0", "5");
						if (cursor.getCount()!=0) {
							int phoneNums = cursor.getColumnIndex("phoneNum");
							int phonePeopleNames = cursor.getColumnIndex("phonePeopleName");
							while(cursor.moveToNext()) {
								String phoneNum = cursor.getString(phoneNums);// 手机号码
								String phonePeopleName = cursor.getString(phonePeopleNames);// 人名
								PhoneInfo phoneInfo = null;
								phoneInfo =new PhoneInfo();
								phoneInfo.setPhoneNum(phoneNum);
								if (phonePeopleName == null) {
									phonePeopleName = " ";
								}
								phoneInfo.setPhonePeopleName(phonePeopleName);
								recentPhones.add(phoneInfo);
							}
						}
						// The list is shown only when at least one stored number was read.
						if(recentPhones.size()>0){
							phoneListView.setVisibility(View.VISIBLE);
						}
						phoneAdapter.notifyDataSetChanged();
						cursor.close();
					}
					else{
						contactIcon.setVisibility(View.GONE);
						deleteIcon.setVisibility(View.VISIBLE);
						phoneListView.setVisibility(View.GONE);
					}
					// After a query, shortening the number rebinds the current products with the
					// disabled background, disables the grid and clears the carrier text, once per
					// query.
					if (queryPending) {
						bindProductGrid(products, false);
						productGrid.setEnabled(false);
						queryPending = false;
						phoneInfoText.setText("");

					}
				}
			}

		});

		// Prefills the logged-in account id when PhoneUtil accepts it as a phone number; the
		// watcher is already attached, so this can start a query at once.
		if(!BaseActivity.loginModel.accountId.equals("")){
			if(PhoneUtil.isPhoneNumber(loginModel.accountId)){
				phoneEditText.setText(BaseActivity.loginModel.accountId);
			}
		}
		userNoText = (TextView) confirmView.findViewById(R.id.tv_userno);
		oweBalanceText = (TextView) confirmView.findViewById(R.id.tv_owebalance);
		realOweBalanceText = (TextView) confirmView.findViewById(R.id.tv_realityowebalance);
		payQueryButton = (TextView) confirmView.findViewById(R.id.tv_pay_query);

		// Title back: from confirmation, flip back to entry; from entry, close. isFastClick drops
		// rapid repeat taps.
		setBackClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if ((AppUtil.isFastClick())) {
							return;
						}
						View temp = viewFlipper.getCurrentView();
						if (temp == confirmView) {
							viewFlipper.showPrevious();
							highlightTab(temp);
						} else {
							finish();
						}
					}

				});
		// Starts with the default denominations, disabled until a query succeeds.
		bindProductGrid(products, false);
		// The delete icon is shown only while the field has focus and text; otherwise the contact
		// icon is shown.
		phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if("".equals(phoneEditText.getText().toString())){
						contactIcon.setVisibility(View.VISIBLE);
						deleteIcon.setVisibility(View.GONE);
					}else{
						contactIcon.setVisibility(View.GONE);
						deleteIcon.setVisibility(View.VISIBLE);
					}
				}else{
					contactIcon.setVisibility(View.VISIBLE);
					deleteIcon.setVisibility(View.GONE);
				}

			}
		});

		// Initial load of recent numbers, read with the same query and null-name rule as the
		// watcher's empty branch.
		recentPhones = new ArrayList<PhoneInfo>();
		Cursor cursor=ChatDataManager.getInstance(PhoneRechargeActivity.this)
				.queryChatPage(tableName, "0", "5");
		if (cursor.getCount()!=0) {
			int phoneNums = cursor.getColumnIndex("phoneNum");
			int phonePeopleNames = cursor.getColumnIndex("phonePeopleName");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String phoneNum = cursor.getString(phoneNums);// 手机号码
				String phonePeopleName = cursor.getString(phonePeopleNames);// 人名
				PhoneInfo phoneInfo = null;
				phoneInfo =new PhoneInfo();
				phoneInfo.setPhoneNum(phoneNum);
				if (phonePeopleName == null) {
					phonePeopleName = " ";
				}
				phoneInfo.setPhonePeopleName(phonePeopleName);
				recentPhones.add(phoneInfo);
				cursor.moveToNext();
			}
		}
	 cursor.close();

		// The footer sits after the items, so its position equals recentPhones.size(); the item
		// click uses that to tell it apart from a number.
		phoneListView.addFooterView(footerView);
		phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: with 3 stored numbers, positions 0 to 2 are numbers and position 3 is
				// the footer, which clears the list and the table.
				if(recentPhones.size()==position){
					recentPhones.clear();
					phoneAdapter.notifyDataSetChanged();
					phoneListView.setVisibility(View.GONE);
					ChatDataManager.getInstance(PhoneRechargeActivity.this)
							.clearTable(tableName);
				}else{
					// Filling the field goes through the watcher, so a full-length number starts a
					// query immediately.
					phoneEditText.setText(recentPhones.get(position).getPhoneNum().toString());
					phoneListView.setVisibility(View.GONE);
					phoneEditText.clearFocus();
				}

			}
		});
	}

	/**
	 * 点击控件事件
	 */
	@Override
	public void onClick(View v) {
		if ((AppUtil.isFastClick())) {
			return;
		}
		// Pay only after showConfirmInfo has set payAmount; "arrearage" uses favorprice when it is
		// non-blank, else price, the same rule as the displayed payable amount. The outcome
		// returns through the charge-finish broadcast.
		if (v.getId() == R.id.tv_pay_query) {
			if (payAmount > 0) {
				Bundle bundle = new Bundle();
				bundle.putString("channel", "易生活app");
				bundle.putString("userNo", phoneEditText.getText().toString().trim());
				if (products.get(selectedIndex).getFavorprice().trim().equals("")) {
					bundle.putString("arrearage", products.get(selectedIndex).getPrice());
				} else {
					bundle.putString("arrearage", products.get(selectedIndex).getFavorprice());
				}
				bundle.putString("productType", "0");
				bundle.putString("productCode", products.get(selectedIndex).getProductCode());
				bundle.putString("priceVersion", products.get(selectedIndex).getPriceVersion());
				// 折扣
				bundle.putString("costDiscount", products.get(selectedIndex).getCostdiscount());
				bundle.putString("saleDiscount", products.get(selectedIndex).getFavordiscount());
				bundle.putString("productName", products.get(selectedIndex).getProductName());
				bundle.putString("costprice", products.get(selectedIndex).getCostprice());
				bundle.putString("saleprice", products.get(selectedIndex).getFavorprice());
				Intent intentA = new Intent();
				intentA.setClass(this, WebEcpay.class);
				intentA.putExtra("payInfo", bundle);
				intentA.putExtra("action", ServerUrls.getInstance().jsonConfirmPayWxUrl());
				intentA.putExtra("flag", "phoneRecharge");
				startActivity(intentA);
			}

		}else if(v.getId()==R.id.iv_img_contact){
			//获取通讯录权限
			int permission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_CONTACTS);
			// 开启获取联系人的权限
			if (permission != PackageManager.PERMISSION_GRANTED) {
				// Request code 2 is matched in onRequestPermissionsResult, and the picker's code 1
				// in onActivityResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_CONTACTS},
						2);
			} else {
				Intent intentIcon = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intentIcon, 1);
			}
			}else if (v.getId() == R.id.iv_phone_delete) {
			// Clearing the text runs the watcher's empty branch, which reloads the recent list.
			phoneEditText.setText("");
			if ("".equals(phoneEditText.getText().toString())) {
				contactIcon.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 高亮显示选中的界面
	 */
	private void highlightTab(View temp) {
		// The argument is the page being left, and the other page's tab gets mcline1: leaving
		// confirmView highlights queryLine; leaving phoneQueryView highlights payLine.
		if (temp != phoneQueryView) {
			queryLine.setBackgroundResource(R.color.mcline1);
			payLine.setBackgroundResource(R.color.mcline0);
		} else if (temp != confirmView) {
			payLine.setBackgroundResource(R.color.mcline1);
			queryLine.setBackgroundResource(R.color.mcline0);
		}
	}

	/**
	 * 手机充值查询
	 * 
	 * @param phone 手机号
	 */
	private void queryPhoneInfo(String phone) {
		// Blank input sends nothing and shows no loading dialog.
		if(phone.trim().equals("")){
			return;
		}
		// Dismissed at the start of RechargeQueryCallback.callBack.
		showLoadingDialogWithMessage("正在查询……");
		
		// Names and values alternate with "#,#" between them; for number P the string is
		// "userNo#,#P#,#productType#,#0".
		String phonePre = phone + "#,#";
		// 储存参数
		String queryParams = "userNo" + "#,#" + phonePre + "productType" + "#,#" + "0";
		// 请求获取数据
		AsyncHttpRequest request = new AsyncHttpRequest(this);
		request.get2(ServerUrls.getInstance().jsonGetByPhoneNumWxUrl(), queryParams, new RechargeQueryCallback());
	}

	/**
	 * 填充GridView
	 * 
	 * @param proList
	 *            要填充的数据
	 * @param isEnable
	 *            GridView条目是否可用
	 */
	private void bindProductGrid(final List<ProductPrice> proList, boolean isEnable) {
		// 无数据时填充默认面额
		if (proList.size() <= 0) {
			// Parallel arrays paired by index: "10" is shown with payable "9.99", "500" with
			// "499.5". They are added to the passed list, so products holds them until the next
			// query clears it.
			String[] price = { "10", "20", "30", "50", "100", "200", "300", "500" };
			String[] favPrice = { "9.99", "19.98", "29.97", "49.95", "99.9", "199.8", "299.7", "499.5" };
			for (int i = 0; i < price.length; i++) {
				ProductPrice product = new ProductPrice();
				product.setPrice(price[i]);
				product.setFavorprice(favPrice[i]);
				proList.add(product);
			}
			// With defaults, the grid is always disabled whatever isEnable was.
			productGrid.setEnabled(false);
			isEnable = false;
		}
		// Copied into a final local so the anonymous adapter can read it.
		final boolean itemEnabled = isEnable;
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PriceItemView itemView;
				if (convertView == null) {
					itemView = new PriceItemView(PhoneRechargeActivity.this);
					// 充值金额背景
					if (!itemEnabled) {
						itemView.setBackground(R.drawable.phone_charge_bg);
					}
				} else {
					itemView = (PriceItemView) convertView;
				}
				TextView textViewAbove = (TextView) itemView.findViewById(R.id.textViewAbove);
				TextView textViewBelow = (TextView) itemView.findViewById(R.id.textViewBelow);
				ProductPrice product = proList.get(position);
				// 设置原价
				textViewAbove.setText(product.getPrice() + "元");
				// 设置应付
				if (product.getFavorprice().trim().equals("")) {
					textViewBelow.setText(Double.parseDouble(product.getPrice()) + "元");
				} else {
					textViewBelow.setText(Double.parseDouble(product.getFavorprice()) + "元");
				}
				return itemView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return proList.get(position);
			}

			@Override
			public int getCount() {
				return proList.size();
			}
		};
		productGrid.setAdapter(adapter);
	}

	/**
	 * Set only after a successful query, so the default grid has no click handler.
	 */
	private void setProductClickListener(AdapterView.OnItemClickListener listener) {
		productGrid.setOnItemClickListener(listener);
	}

	private void showConfirmInfo() {
		/**
		 * 隐藏键盘
		 */
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard opened by the number field before the confirmation page is filled.
		imm.hideSoftInputFromWindow(userNoText.getWindowToken(), 0);
		userNoText.setText(phoneEditText.getText().toString());
		// Original price above, payable amount below, using the same favorprice-or-price rule as
		// the grid.
		oweBalanceText.setText(products.get(selectedIndex).getPrice() + "元");
		if (products.get(selectedIndex).getFavorprice().trim().equals("")) {
			realOweBalanceText.setText(Double.parseDouble(products.get(selectedIndex).getPrice()) + "元");
		} else {
			realOweBalanceText.setText(Double.parseDouble(products.get(selectedIndex).getFavorprice()) + "元");
		}
		// Taken from the price field; only whether it is above 0 is used, to style the pay button
		// and gate onClick.
		payAmount = Double.parseDouble(products.get(selectedIndex).getPrice());
		if (payAmount > 0) {
			payQueryButton.setBackgroundResource(R.drawable.roundcornertv);
		} else {
			payQueryButton.setBackgroundResource(R.drawable.btnclickfalse);
		}
	}

	/**
	 * 手机号查询回调
	 */
	class RechargeQueryCallback implements AsyncHttpRequest.ResultCallback {
		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			try {
				// Only strings starting with "{" are parsed; anything else, including null, shows
				// a request-error toast.
				if (result != null && result.startsWith("{")) {
					// 转换成JSONObject
					JSONObject jsonResult = new JSONObject(result);
					JSONObject info = null;
					// "info" is optional; it supplies the city and carrier text and the errorCode
					// in the empty-list toast.
					if (jsonResult.has("info")) {
						info = jsonResult.getJSONObject("info");
					}
					   // "T" marks success; any other value takes the failure branch.
					   if (jsonResult.optString("result").trim().equals("T")) {
					phoneInfoText.setText(info.optString("city") + info.optString("catName"));
					JSONArray jsonArray = jsonResult.getJSONArray("productList");
					// Cleared before refill, so old products (including defaults) do not remain.
					products.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject proInfo = jsonArray.getJSONObject(i);
						ProductPrice productPrice = new ProductPrice();
						productPrice.setCostprice(proInfo.optString("costprice"));
						productPrice.setId(proInfo.optString("id"));
						productPrice.setOpenFlag(proInfo.optString("openFlag"));
						productPrice.setPrice(proInfo.optString("price"));
						productPrice.setPriceVersion(proInfo.optString("priceVersion"));
						productPrice.setProductCode(proInfo.optString("productCode"));
						productPrice.setProductName(proInfo.optString("productName"));
						productPrice.setProductScale(proInfo.optString("productScale"));
						productPrice.setProductType(proInfo.optString("productType"));
						productPrice.setProvince(proInfo.optString("province"));
						productPrice.setUnit(proInfo.optString("unit"));
						productPrice.setCostdiscount(proInfo.optString("costdiscount"));
						productPrice.setFavordiscount(proInfo.optString("favordiscount"));
						// A missing favorprice becomes "", which the grid, confirmation and pay
						// code treat as "use price".
						if (proInfo.has("favorprice")) {
							productPrice.setFavorprice(proInfo.optString("favorprice"));
						} else {
							productPrice.setFavorprice("");
						}
						products.add(productPrice);
					}
					// An empty product list shows the error toast and hint; bindProductGrid then
					// refills products with defaults and disables the grid again, despite the
					// setEnabled(true) just below.
					if(products.size()<=0){
						Toast tost = Toast.makeText(getApplicationContext(), "此号码暂无法充值，请稍后重试！" + info.optString("errorCode"), Toast.LENGTH_LONG);
						tost.setGravity(Gravity.CENTER, 0, 0);
						tost.show();
						phoneInfoText.setText(R.string.phone_operators_hint);
					}
					productGrid.setEnabled(true);
					bindProductGrid(products, true);
					// Remembers the last successfully queried number.
					prefsEditor.putString("phone", phoneEditText.getText().toString());
					prefsEditor.commit();
					phoneEditText.clearFocus();
					contactIcon.setVisibility(View.VISIBLE);
					deleteIcon.setVisibility(View.GONE);
					// A product click stores its index, flips to confirmation, moves the tab
					// highlight and fills the confirmation fields, in that order.
					setProductClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							selectedIndex = position;
							viewFlipper.showNext();
							highlightTab(phoneQueryView);
							
							showConfirmInfo();
						}
					});
							}else{
								// Failure: the grid is rebound disabled and the delete icon shown
								// so the number can be cleared.
								Toast tost = Toast.makeText(getApplicationContext(), "手机号查询失败!", Toast.LENGTH_LONG);
								tost.setGravity(Gravity.CENTER, 0, 0);
								tost.show();
								phoneEditText.clearFocus();
								contactIcon.setVisibility(View.GONE);
								deleteIcon.setVisibility(View.VISIBLE);
								bindProductGrid(products,false);
								productGrid.setEnabled(false);

							}
				} else {
					showToast("请求出错，请稍后再试");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Hardware back mirrors the title back button: confirmation flips back, the entry page
			// closes the activity.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
		View temp = viewFlipper.getCurrentView();
		if (temp == confirmView) {
			viewFlipper.showPrevious();
			highlightTab(temp);
		} else {
			finish();
		}
			}
			return true;
		}

		@Override
		protected void onDestroy() {
			if (chargeFinishReceiver != null) {
				// Removes the receiver registered in onCreate.
				unregisterReceiver(chargeFinishReceiver);
			}
			ChatDataManager.getInstance(this).close2();
			super.onDestroy();
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Handles the contact picker started with request code 1; a cancelled pick does
			// nothing.
			if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				// managedQuery ties the cursor to the activity; it is closed by hand only below
				// API 14, per the check below.
				Cursor cursor = managedQuery(contactData, null, null, null, null);
				if(cursor.getCount()>0){
					if (cursor.moveToFirst()) {
						// Number and name are read from the same contact row; setting the text can
						// start a query through the watcher.
						String phone = readContactPhone(cursor);
						phoneEditText.setText(phone);
						contactName=readContactName(cursor);

					}
				}
				else{
					showToast("请开启读取通讯录权限后重试");
				}
				// 关闭游标
				if (Build.VERSION.SDK_INT < 14) cursor.close();
			}
		}
		/**
		 * 联系人权限申请结果
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (requestCode == 2) {
				// Denial shows the prebuilt dialog; a grant opens the same picker as the contact
				// icon.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					permissionDialog.show();
				} else {
					Intent intentIcon = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intentIcon, 1);
				}
			}
		}
			/**
			 * Uses the Phone table only when HAS_PHONE_NUMBER is above 0, and keeps the last
			 * number found for that contact id; otherwise "" is returned. Example: "+86
			 * 138-0000-0000" loses "+86", becomes " 138-0000-0000", and then "13800000000" after
			 * spaces and hyphens are removed.
			 */
			private String readContactPhone(Cursor cursor) {
				String phone ="";
				int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
				int phoneNum = cursor.getInt(phoneColumn);
				if (phoneNum > 0) {
					int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
					String contactId = cursor.getString(idColumn);
					Cursor phones = getContentResolver().query(Phone.CONTENT_URI,null,Phone.CONTACT_ID + "=" + contactId,null,null);
					if (phones != null && phones.moveToFirst()) {
						while (!phones.isAfterLast()) {
							int index = phones.getColumnIndex(Phone.NUMBER);
							String phoneNumber = phones.getString(index);
							phone = phoneNumber;
							phones.moveToNext();
						}
						if (!phones.isClosed()) {
							phones.close();
						}
					}
				}
				if(phone.startsWith("+86")){
					phone = phone.substring(phone.indexOf("+86") + 3);
				}
				// A number starting with "86" is cut too, so "8613800000000" becomes
				// "13800000000".
				if(phone.startsWith("86")){
					phone = phone.substring(phone.indexOf("86") + 2);
				}
				return phone.replace(" ", "").replace("-","");
			}

		/**
		 * Reads the display name from the row the cursor is already on; the caller has moved it to
		 * the first row.
		 */
		private String readContactName(Cursor cursor) {
			int displayNameColumn = cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			String displayName = cursor.getString(displayNameColumn);
            return displayName;
		}

}
