/*
 * Lets the user edit a saved electricity-payment record: city, accounting unit, family name and
 * payer number, prefilled from intent extras. On start it asks the server for the units of the
 * passed city. UnitListCallback parses the reply into unitNames and unitCodeMap and chooses the
 * unit label. City and unit are picked in SelectSpinnerActivity, and a new city reloads the units.
 * Save sends every field as one "#,#"-joined key/value string. A reply without actionErrors sets
 * the lifepay flags isedit and isVisible and closes the screen, the same flags the back button
 * writes.
 */
package com.elvitor.easylife.activity.pay.familypay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.pay.SelectSpinnerActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ElecFixActivity extends BaseActivity{
	TextView saveButton, cityView, unitView;
	EditText userNoInput;
	private EditText familyNameInput;
	LinearLayout areaLayout, departmentLayout;
	String selectedUnit;
	public static final int REQUEST_CITY = 1002;
	public static final int REQUEST_UNIT = 1003;
	boolean initialFlag = true;
	/**
	 * Filled from intent extras in initView. payUnit is a unit code, matched against unitCodeMap
	 * values when the unit list arrives.
	 */
	private String payCity, payUnit, payNum,payFamily,idNum;
	private SharedPreferences prefs; 
    private SharedPreferences.Editor prefsEditor; 
	String[] cities = new String[] { "济南", "青岛", "淄博", "枣庄", "东营", "烟台",
			"潍坊", "济宁", "泰安", "威海", "日照", "莱芜", "临沂", "德州", "聊城", "滨州",
			"菏泽" };
	
	/**
	 * Maps a unit's display name to its code. It starts with each city mapped to itself and is
	 * replaced by the server list in UnitListCallback.
	 */
	HashMap<String, String> unitCodeMap = new HashMap<String, String>();
	/**
	 * Unit names in server order. The list is handed to the picker, and index 0 is the default
	 * label.
	 */
	ArrayList<String> unitNames = new ArrayList<String>();
	private String unitCode;
	/**
	 * Indexes kept as strings and exchanged with the picker under the extra key "postion" so it
	 * can mark the current choice.
	 */
	String selectedCityPosition = "0", selectedUnitPosition = "0";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_elec_fix);
		// Must run before the unit request, because it reads payCity from the intent.
		initView();
		
		// 加载当前城市的缴费单位
		loadAccountingUnits(payCity);
	}
	public void initView() {
		// Seeds both collections so they are not empty before the server reply arrives.
		for (int i = 0; i < cities.length; i++) {
			unitCodeMap.put(cities[i], cities[i]);
			unitNames.add(cities[i]);
		}
		prefs = this.getSharedPreferences("lifepay", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		setTitleText("电费");
		Intent i=getIntent();
		payCity = i.getStringExtra("paycity");
		payUnit = i.getStringExtra("payunit");
		payNum = i.getStringExtra("paynum");
		payFamily=i.getStringExtra("payfamily");
		idNum = i.getStringExtra("idnum");
		familyNameInput = (EditText) findViewById(R.id.et_family_name);
		userNoInput = (EditText) findViewById(R.id.userNo);
		saveButton = (TextView) findViewById(R.id.tv_save);
		cityView = (TextView) findViewById(R.id.citySpinner);
		unitView = (TextView) findViewById(R.id.unitSpinner);
		areaLayout = (LinearLayout) findViewById(R.id.ll_area);
		departmentLayout = (LinearLayout) findViewById(R.id.ll_department);
		
		// Save stays disabled until the user edits a field or picks a value.
		saveButton.setEnabled(false);
		
		
		// These prefills happen before the text watchers are attached, so they do not enable save.
		cityView.setText(payCity);
		familyNameInput.setText(payFamily);
		userNoInput.setText(payNum);
		
		// 输入变化时启用保存按钮
				familyNameInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}

					@TargetApi(16)
					@Override
					public void afterTextChanged(Editable s) {
						 enableSaveButton();
					}
				});
				
				// 输入变化时启用保存按钮
				userNoInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}

					@TargetApi(16)
					@Override
					public void afterTextChanged(Editable s) {
						 enableSaveButton();
					}
				});
				

				areaLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The city array is copied into an ArrayList because the bundle carries
						// the list as a Serializable.
						ArrayList<String> templists = new ArrayList<String>();
						for (int i = 0; i < cities.length; i++) {
							templists.add(cities[i]);
						}
						Intent intent = new Intent(ElecFixActivity.this,
								SelectSpinnerActivity.class);
						intent.putExtra("postion", selectedCityPosition);
						intent.putExtra("title", "缴费地区");
						Bundle mBundle = new Bundle();
						// 压入数据
						mBundle.putSerializable("lists", templists);
						intent.putExtras(mBundle);
						startActivityForResult(intent, REQUEST_CITY);
					}
				});

				departmentLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ElecFixActivity.this,
								SelectSpinnerActivity.class);
						Bundle mBundle = new Bundle();
						// Passes the unit list from the latest reply, or the seeded cities if no
						// reply has been parsed yet.
						mBundle.putSerializable("lists", unitNames);
						intent.putExtras(mBundle);
						intent.putExtra("title", "缴费单位");
						intent.putExtra("postion", selectedUnitPosition);
						startActivityForResult(intent, REQUEST_UNIT);
					}
				});
				
				setBackClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closing by back marks the record list for refresh in the shared prefs,
						// exactly as a successful save does.
						prefsEditor.putBoolean("isedit",true); 
						prefsEditor.putBoolean("isVisible",false); 
				        prefsEditor.commit(); 
					finish();			
					}
				});
				saveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 防止快速点击
						if (AppUtil.isFastClick()) {
							return;
						}
						submitPayment();
					}
				});
	}
	
	private void submitPayment() {
		String idNos="idNo#,#",familyNames="familyName#,#",citys="city#,#",types="payType#,#",nums="payNo#,#",payUnits="payUnit#,#";
		// Keys and values alternate with "#,#" between them, with a trailing separator, e.g.
		// "idNo#,#7#,#familyName#,#Home#,#...payType#,#sdpower#,#payNo#,#123#,#payUnit#,#A1#,#".
		// unitCode comes from the last unit pick or the server default label.
		String result=idNos+idNum+"#,#"+familyNames+familyNameInput.getText().toString()+"#,#"+citys+cityView.getText().toString()+"#,#"+types+"sdpower#,#"+nums+userNoInput.getText().toString()+"#,#"+payUnits+unitCode+"#,#";
		showLoadingDialog();
		new AsyncHttpRequest(ElecFixActivity.this).get2(ServerUrls.getInstance().jsonUpdateFamilyNumUrl(),result, new SubmitCallback());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// selectedCityPosition is stored even when no city came back. A city reply enables save,
		// shows the city and reloads that city's units.
		if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
			String unitstr = data.getStringExtra("unitstr");
			selectedCityPosition = data.getStringExtra("postion");
			if (unitstr != null) {
				enableSaveButton();
				cityView.setText(unitstr);
				loadAccountingUnits(unitstr);
			}
		}

		if (requestCode == REQUEST_UNIT && resultCode == RESULT_OK) {
			selectedUnit = data.getStringExtra("unitstr");
			selectedUnitPosition = data.getStringExtra("postion");

			// A missing name becomes "", so the label is cleared and unitCode is looked up under
			// "".
			if (selectedUnit == null) {
				selectedUnit = "";
			}
			enableSaveButton();
			unitView.setText(selectedUnit);
			unitCode = unitCodeMap.get(selectedUnit);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadAccountingUnits(String city) {
		// The unit list is about to be replaced, so the old picker position would point into the
		// wrong list.
		selectedUnitPosition = "0";
		showLoadingDialog();
		// The request body uses the same "#,#" key/value separator as submitPayment.
		new AsyncHttpRequest(ElecFixActivity.this).get2(ServerUrls.getInstance().jsonPowerCompanyNamePhoneUrl(),"accoutingUnit#,#"+city, new UnitListCallback());
	}
	
	@TargetApi(16)
	public void enableSaveButton() {
		// setBackground needs API 16, hence the @TargetApi annotation.
		saveButton.setBackground(getResources().getDrawable(R.drawable.buttonclick_blue));
		saveButton.setTextColor(0xFFFFFFFF);
		saveButton.setEnabled(true);
	}
	
	
	/**
	 * 根据value获取对应的key
	 * 
	 */
	public String findKeyByValue(Map map, Object value) {
		// Scans every entry for one whose value equals the given value. A match whose key is
		// unitNames.get(0) is returned at once. Otherwise the key of the match seen last in
		// HashMap order is returned, or "" when nothing matches. Example: for {A=1, B=1} with
		// unitNames starting at A, a search for 1 gives A.
		Set set = map.entrySet();
		Iterator iterator = set.iterator();
		String _key = "";
		while (iterator.hasNext()) {
			Map.Entry mapEntry = (Map.Entry) iterator.next();
			Object _value = mapEntry.getValue();
			if (_value != null && _value.equals(value)) {
				_key = (String) mapEntry.getKey();
				if (unitNames.get(0).equals(_key)) {
					return unitNames.get(0);
				}
			}
		}
		return _key;
	}
	class UnitListCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			// The reply is read as the text between the first "[" and the first "]". It is split
			// on commas, and each piece is cut to between its first and last double quote and
			// split on ":" into code and URL-encoded name. Example: ["A1:North%20Unit","B2:South"]
			// gives A1→"North Unit" and B2→"South". A "none" reply leaves the lists untouched.
			dismissLoadingDialog();

			ArrayList<String> list = new ArrayList<String>();
			try {
				// A malformed reply, such as "[]" or a piece without ":", throws during this parse
				// loop. The exception is caught before the clear below, so the previous lists stay
				// in place.
				if (!"none".equals(result)) {
					String str = result.substring(result.indexOf("[") + 1,
							result.indexOf("]"));
					String[] listarray = str.split(",");
					for (int i = 0; i < listarray.length; i++) {
						String[] uintarray = listarray[i].substring(
								listarray[i].indexOf("\"") + 1,
								listarray[i].lastIndexOf("\"")).split(":");
						list.add(uintarray[0]);
						list.add(uintarray[1]);
					}
					unitCodeMap.clear();
					unitNames.clear();
					// list holds code/name pairs alternately: index i*2 is the code and i*2+1 is
					// the name.
					String[] utitcode = new String[list.size() / 2];
					String[] accountingUnit = new String[list.size() / 2];
					for (int i = 0; i < list.size()/2; i++) {
						utitcode[i] = list.get(i*2);
						accountingUnit[i] = URLDecoder.decode(list.get(i*2+1),
								"utf-8");
						unitNames.add(accountingUnit[i]);
						unitCodeMap.put(accountingUnit[i], utitcode[i]);
					}
					// The label shows the unit whose code equals the saved payUnit, or the first
					// unit if none matches. unitCode and selectedUnit follow the label.
					String unitValue = findKeyByValue(unitCodeMap, payUnit);
					if (unitValue == null || "".equals(unitValue)) {
						unitView.setText(unitNames.get(0));
					}else{
						unitView.setText(unitValue);
					}
					unitCode = unitCodeMap.get(unitView.getText().toString());
					selectedUnit = unitView.getText().toString();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	class SubmitCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			// A "none" reply shows an error whose retry resubmits. A JSON reply either shows
			// actionErrors in a centred toast or counts as success. Any other reply only closes
			// the loading dialog.
			dismissLoadingDialog();
			if ("none".equals(result)) {
				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								submitPayment();
							}
						});
			}
			if (result != null && result.startsWith("{")) {
				try {
					// json解析，如果后台抛出异常返回的是Json格式的字符串，在这里我们预先要封装成错误信息并显示对应错误信息
					JSONObject jsonObject = new JSONObject(result);
					// 获取返回信息
					String errorCode = jsonObject.optString("actionErrors");
					if (errorCode != null && !"".equals(errorCode)) {
						Toast tost = Toast.makeText(getApplicationContext(),
								errorCode, Toast.LENGTH_SHORT);
						tost.setGravity(Gravity.CENTER, 0, 0);
						tost.show();
					} else {
						// Marks the record list for refresh, then closes with a success toast.
						prefsEditor.putBoolean("isedit",true); 
						prefsEditor.putBoolean("isVisible",false); 
				        prefsEditor.commit(); 
				        Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
				        ElecFixActivity.this.finish();
				        
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
