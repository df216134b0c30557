/*
 * Lets the user edit a saved gas-payment record whose unit is a single fixed gas company. Family
 * name and payer number come prefilled from intent extras, and editing either one enables save.
 * Save sends the fields as one "#,#"-joined key/value string with payType ghgas and the payUnit
 * value taken unchanged from the intent. A reply without actionErrors sets the lifepay flags
 * isedit and isVisible and closes the screen, the same flags the back button writes.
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
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GasFixActivity extends BaseActivity {
	private TextView hiddenView;
	TextView saveButton, cityView, unitView,checkedView;
	EditText userNoInput;
	private EditText familyNameInput;
	LinearLayout areaLayout, departmentLayout,unusedLayout;
	String selectedUnit;
	public static final int REQUEST_CITY = 1002;
	public static final int REQUEST_UNIT = 1003;
	boolean initialFlag = true;
	/**
	 * Filled from intent extras. payUnit is sent as is in submitPayment, and unitView is not used
	 * for it.
	 */
	private String payCity, payUnit, payNum,payFamily,idNum;
	private SharedPreferences prefs; 
    private SharedPreferences.Editor prefsEditor; 
	/**
	 * Maps each name to itself. Here it only ever holds the one company.
	 */
	HashMap<String, String> unitCodeMap = new HashMap<String, String>();
	ArrayList<String> unitNames = new ArrayList<String>();
	String selectedCityPosition = "0", selectedUnitPosition = "0";
	/**
	 * The single gas company, used as the unit label and the only entry of unitNames.
	 */
	String[] companies = new String[] {"济南港华燃气有限公司"}; 
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_gas_fix);
		initView();
		
		

	}
	private void initView() {
		setTitleText("燃气费");
		for (int i = 0; i < companies.length; i++) {
			unitCodeMap.put(companies[i], companies[i]);
			unitNames.add(companies[i]);
		}
		prefs = this.getSharedPreferences("lifepay", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		Intent i=getIntent();
		payCity = i.getStringExtra("paycity");
		payUnit = i.getStringExtra("payunit");
		payNum = i.getStringExtra("paynum");
		payFamily=i.getStringExtra("payfamily");
		idNum = i.getStringExtra("idnum");
		checkedView=(TextView) findViewById(R.id.checkedtv);
		familyNameInput = (EditText) findViewById(R.id.et_family_name);
		cityView = (TextView) findViewById(R.id.citySpinner);
		unitView = (TextView) findViewById(R.id.unitSpinner);
		areaLayout = (LinearLayout) findViewById(R.id.ll_area);
		departmentLayout = (LinearLayout) findViewById(R.id.ll_department);
		userNoInput = (EditText) findViewById(R.id.userNo);
		saveButton = (TextView) findViewById(R.id.tv_save);
		// Save stays disabled until a field is edited.
		saveButton.setEnabled(false);
		// Index 0 exists because the loop above has just added the company.
		unitView.setText(unitNames.get(0));
		// These prefills happen before the watchers are attached, so they do not enable save.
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
				ArrayList<String> templists = new ArrayList<String>();
				for (int i = 0; i < companies.length; i++) {
					templists.add("济南");
				}
				
			}
		});

		departmentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		
	setBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing by back marks the record list for refresh in the shared prefs, exactly
				// as a successful save does.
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
		// Keys and values alternate with "#,#" and end with a separator, e.g.
		// "idNo#,#7#,#...payType#,#ghgas#,#payNo#,#123#,#payUnit#,#<payUnit>#,#". A changed unit
		// label does not change what is sent.
		String result=idNos+idNum+"#,#"+familyNames+familyNameInput.getText().toString()+"#,#"+citys+cityView.getText().toString()+"#,#"+types+"ghgas#,#"+nums+userNoInput.getText().toString()+"#,#"+payUnits+payUnit+"#,#";
		showLoadingDialog();
		new AsyncHttpRequest(GasFixActivity.this).get2(ServerUrls.getInstance().jsonUpdateFamilyNumUrl(),result, new SubmitCallback());
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new city resets unitNames to the one company but leaves the unit label as it was.
		if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
			String unitstr = data.getStringExtra("unitstr");
			selectedCityPosition = data.getStringExtra("postion");
			if (unitstr != null) {
				cityView.setText(unitstr);
				unitNames.clear();
				unitNames.add("济南港华燃气有限公司");
			}
		}

		if (requestCode == REQUEST_UNIT && resultCode == RESULT_OK) {
			selectedUnit = data.getStringExtra("unitstr");
			selectedUnitPosition = data.getStringExtra("postion");

			// A missing name becomes "" and clears the label.
			if (selectedUnit == null) {
				selectedUnit = "";
			}
			unitView.setText(selectedUnit);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@TargetApi(16)
	public void enableSaveButton() {
		saveButton.setBackground(getResources().getDrawable(R.drawable.buttonclick_blue));
		saveButton.setTextColor(0xFFFFFFFF);
		saveButton.setEnabled(true);
	}
	class SubmitCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			// A "none" reply offers a retry that resubmits. A JSON reply either toasts
			// actionErrors or stores the refresh flags and closes. Any other reply only closes the
			// loading dialog.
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
						prefsEditor.putBoolean("isedit",true); 
						prefsEditor.putBoolean("isVisible",false); 
				        prefsEditor.commit(); 
				        Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
				        GasFixActivity.this.finish();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
