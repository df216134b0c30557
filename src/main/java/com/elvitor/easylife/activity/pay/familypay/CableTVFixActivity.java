/*
 * Edits one saved cable TV account. initView fills the form from the intent extras sent by the
 * list's fix button, a city picker returns a new city through onActivityResult, and submit sends
 * the form to the update URL. The save button starts disabled and is enabled by updateSaveButton
 * once a text field changes or a different city is picked. On a successful save, and on the back
 * button, the screen writes "isedit" true and "isVisible" false to the "lifepay" preferences, so
 * the list it returns to stays in edit mode, then finishes.
 */
package com.elvitor.easylife.activity.pay.familypay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CableTVFixActivity extends BaseActivity {

	boolean loaded = true;
	HashMap<String, String> cityCodeMap = new HashMap<String, String>();
	ArrayList<String> cityList = new ArrayList<String>();

	private String idNo;
	private String familyName;
	private String payCity;
	private String payNo;
	private String payUnit;

	private EditText familyNameInput;
	EditText userNoInput;

	LinearLayout areaLayout;
	LinearLayout departmentLayout;
	LinearLayout checkLayout;

	TextView cityText;
	TextView unitText;
	TextView checkedText;
	TextView saveButton;

	/**
	 * Request code that ties the city picker's answer to onActivityResult.
	 */
	public static final int REQUEST_CITY = 1002;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private String selectedUnit;

	/**
	 * Index last chosen in the city picker, kept as a string because the picker returns it that
	 * way; it starts at "0" and is sent back on each open.
	 */
	String selectedPosition = "0";
	/**
	 * Parallel arrays: cityNames[i] pairs with cityCodes[i], so both must keep the same length and
	 * order (17 entries each).
	 */
	String[] cityNames = new String[] { "济南", "青岛", "淄博", "东营", "烟台", "潍坊", "济宁", "泰安",
			"威海", "日照", "滨州", "德州", "聊城", "临沂", "菏泽", "莱芜", "历城"};
	String[] cityCodes = new String[] { "JS", "QD", "ZB", "DY", "YT", "WF", "JN",
			"TA", "WH", "RZ", "BZ", "DZ", "TC", "LY", "HZ", "LW", "LC" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cable_tvfix);
		initView();
	}

	private void initView() {
		setTitleText("有线电视费");
		// Builds the name-to-code map and the city list from the two parallel arrays, index by
		// index.
		for (int i = 0; i < cityNames.length; i++) {
			cityCodeMap.put(cityNames[i], cityCodes[i]);
			cityList.add(cityNames[i]);
		}
		prefs = getSharedPreferences("lifepay", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		Intent intent = getIntent();
		payCity = intent.getStringExtra("paycity");
		payUnit = intent.getStringExtra("payunit");
		payNo = intent.getStringExtra("paynum");
		familyName = intent.getStringExtra("payfamily");
		idNo = intent.getStringExtra("idnum");

		familyNameInput = (EditText) findViewById(R.id.et_family_name);
		userNoInput = (EditText) findViewById(R.id.userNo);
		saveButton = (TextView) findViewById(R.id.tv_save);
		checkLayout = (LinearLayout) findViewById(R.id.checkedimg);
		checkedText = (TextView) findViewById(R.id.checkedtv);
		cityText = (TextView) findViewById(R.id.citySpinner);		//城市
		unitText = (TextView) findViewById(R.id.unitSpinner);		//缴费单位
		areaLayout = (LinearLayout) findViewById(R.id.ll_area);
		departmentLayout = (LinearLayout) findViewById(R.id.ll_department);

		// Fields are filled before the text watchers are attached, so the initial text does not
		// enable the save button.
		cityText.setText(payCity);
		unitText.setText(payUnit);
		familyNameInput.setText(familyName);
		userNoInput.setText(payNo);
		saveButton.setEnabled(false);

		familyNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit, even one that restores the old text, enables saving.
				updateSaveButton();
			}
		});
		userNoInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void afterTextChanged(Editable s) {
				updateSaveButton();
			}
		});

		areaLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a fresh list of city names with the last picked position and a title; the
				// choice comes back in onActivityResult under REQUEST_CITY.
				ArrayList<String> templists = new ArrayList<String>();
				for (int i = 0; i < cityNames.length; i++) {
					templists.add(cityNames[i]);
				}
				Intent intent = new Intent(CableTVFixActivity.this, SelectSpinnerActivity.class);
				intent.putExtra("postion", selectedPosition);
				intent.putExtra("title", "缴费城市");
				Bundle bundle = new Bundle();
				bundle.putSerializable("lists", templists);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CITY);
			}
		});
		
		setBackClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving by back keeps the list in edit mode through the same preference values a
				// successful save writes.
				prefsEditor.putBoolean("isedit", true);
				prefsEditor.putBoolean("isVisible", false);
				prefsEditor.commit();
				finish();
			}
		});

		/**
		 * 保存修改按钮点击事件
		 */
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap that AppUtil.isFastClick reports as too quick is dropped, so one press
				// does not send two updates.
				if (AppUtil.isFastClick()) {
					return;
				}
				submit();
			}
		});
	}

	/**
	 * 提交修改信息
	 */
	private void submit() {
		// Each value is preceded by its key and followed by "#,#", e.g. idNo "7", name "Home",
		// city "济南", number "100", unit "U" give
		// "idNo#,#7#,#familyName#,#Home#,#city#,#济南#,#payType#,#gdnet#,#payNo#,#100#,#payUnit#,#U#,#".
		String idNoData = idNo+"#,#";
		String familynameData = familyNameInput.getText().toString()+"#,#";
		String cityData = cityText.getText().toString()+"#,#";
		String payNoData = userNoInput.getText().toString()+"#,#";
		// Sends the unit text as shown. initView fills it from payUnit.
		String payUnitData = unitText.getText().toString()+"#,#";

		// The dialog shown here is closed first thing in FixCallback.
		showLoadingDialog();
		String url = ServerUrls.getInstance().jsonUpdateFamilyNumUrl();
		new AsyncHttpRequest(this).get2(url, "idNo#,#"+idNoData+"familyName#,#"+familynameData+
				"city#,#"+cityData+ "payType#,#gdnet#,#payNo#,#"+payNoData+"payUnit#,#"+payUnitData, 
				new FixCallback());
	}

	/**
	 * 修改数据Callback
	 *
	 */
	class FixCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			// Closed before any branch, so it goes away on failure, error and success alike.
			dismissLoadingDialog();
			if ("none".equals(result)) {
				Toast.makeText(CableTVFixActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
				return;
			}

			// A reply that is neither "none" nor starts with "{" leaves the screen open with no
			// message.
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// optString gives an empty string when the key is absent, so a reply without
					// actionErrors counts as success.
					String error = jsonObject.optString("actionErrors");
					if (error != null && !"".equals(error)) {
						Toast tost = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
						tost.setGravity(Gravity.CENTER, 0, 0);
						tost.show();
					} else {
						prefsEditor.putBoolean("isedit", true);
						prefsEditor.putBoolean("isVisible", false);
						prefsEditor.commit();
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick from the city picker is handled, and its result intent is read
		// without a null check.
		if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
			selectedUnit = data.getStringExtra("unitstr");
			selectedPosition = data.getStringExtra("postion");
			if (selectedUnit != null) {
				cityText.setText(selectedUnit);
				cityList.clear();
				for (int i = 0; i < cityNames.length; i++) {
					cityList.add(cityNames[i]);
				}
				// Picking a city other than the original enables saving; picking the original
				// greys and disables the button again, even if a text field was changed before.
				if (!TextUtils.equals(payCity, selectedUnit)) {
					updateSaveButton();
				} else {
					saveButton.setBackground(getResources().getDrawable(R.drawable.tv_corner_bg));
					saveButton.setTextColor(getResources().getColor(R.color.text_gray));
					saveButton.setEnabled(false);
				}
			}
		}
		// The base class still sees every result, after this screen has handled its own.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 输入完成之后updateSaveButton
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void updateSaveButton() {
			saveButton.setBackground(getResources().getDrawable(R.drawable.buttonclick_blue));
			saveButton.setTextColor(Color.WHITE);
			saveButton.setEnabled(true);
	}

}
