/*
 * Shows the water-fee version of the household edit form, with a single fixed unit, and sends the
 * fields to the same server endpoint in the same "#,#"-delimited format. initView prefills the
 * views from the launching intent's extras and wires the listeners. Editing either text field
 * enables save through updateSaveButton. The area and department rows do nothing on click, so
 * payType is always "jnwater" and payUnit stays as the intent gave it. WaterFixCallback handles
 * the reply, offering a retry when the reply is "none", and a successful save commits the same
 * "lifepay" flags as the back button before closing.
 */
package com.elvitor.easylife.activity.pay.familypay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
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

public class WaterFixActivity extends BaseActivity {
    public static final int REQUEST_CITY = 1002;
    public static final int REQUEST_UNIT = 1003;
    LinearLayout departmentLayout;
    LinearLayout areaLayout;
    TextView saveButton;
    EditText userNoEdit;
    String selectedUnit;
    TextView unitSpinner;
    TextView citySpinner;
    private String idNum;
    private String payUnit;
    private String payCity;
    private String payNum;
    private String payFamily;
    private SharedPreferences preferences4;
    private SharedPreferences.Editor preferencesEditor;
    private EditText familyNameEdit;
    private TextView hisText;
    boolean editable = true;
    Double total = 0.0;
    HashMap<String, String> unitCodes = new HashMap<String, String>();
    ArrayList<String> unitNames = new ArrayList<String>();
    String cityCode = "0";
    String unitCode = "0";
    /**
     * One unit only; initView maps this name to itself in unitCodes rather than to a code.
     */
    String[] unitNameArray = {"济南水务集团有限公司",};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_fix);
        initView();
    }

    private void initView() {
        setTitleText("水费");

        for (int i = 0; i < unitNameArray.length; i++) {
            unitCodes.put(unitNameArray[i], unitNameArray[i]);
            unitNames.add(unitNameArray[i]);
        }

        preferences4 = this.getSharedPreferences("lifepay",
                Context.MODE_PRIVATE);
        preferencesEditor = preferences4.edit();
        Intent intent = getIntent();
        payCity = intent.getStringExtra("paycity");
        payUnit = intent.getStringExtra("payunit");
        payNum = intent.getStringExtra("paynum");
        payFamily = intent.getStringExtra("payfamily");
        idNum = intent.getStringExtra("idnum");

        userNoEdit = (EditText) findViewById(R.id.userNo);
        saveButton = (TextView) findViewById(R.id.tv_save);
        hisText = (TextView) findViewById(R.id.his_tv);
        familyNameEdit = (EditText) findViewById(R.id.et_family_name);
        citySpinner = (TextView) findViewById(R.id.citySpinner);
        unitSpinner = (TextView) findViewById(R.id.unitSpinner);
        areaLayout = (LinearLayout) findViewById(R.id.ll_area);
        departmentLayout = (LinearLayout) findViewById(R.id.ll_department);

        // The prefills below run before the TextWatchers are attached, so they leave the button
        // disabled until a field is edited.
        saveButton.setEnabled(false);
        unitSpinner.setText(unitNames.get(0));
        citySpinner.setText(payCity);
        familyNameEdit.setText(payFamily);
        userNoEdit.setText(payNum);

        familyNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });
        userNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });

        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // No picker is started from this screen, so the unit label keeps the first list name
        // unless onActivityResult changes it.
        departmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flags as the success path in WaterFixCallback; commit writes them before
                // finish closes the screen.
                preferencesEditor.putBoolean("isedit", true);
                preferencesEditor.putBoolean("isVisible", false);
                preferencesEditor.commit();
                finish();
            }
        });
        // 提交
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When AppUtil.isFastClick() returns true the tap is dropped and no request is
                // sent.
                if (AppUtil.isFastClick()) {
                    return;
                }
                submitFixRequest();

            }
        });
    }

    private void submitFixRequest() {
        // Same layout as the heating form, e.g.
        // "idNo#,#<id>#,#...#,#payType#,#jnwater#,#payNo#,#<no>#,#payUnit#,#<payUnit>#,#"; nothing
        // on this screen changes payUnit, so it is always the intent's "payunit" extra.
        String Body = "idNo" + "#,#" + idNum + "#,#";
        Body += "familyName" + "#,#" + familyNameEdit.getText().toString()
                + "#,#";
        Body += "city" + "#,#" + citySpinner.getText().toString() + "#,#";
        Body += "payType" + "#,#";
        Body += "jnwater" + "#,#";
        Body += "payNo" + "#,#" + userNoEdit.getText().toString() + "#,#";
        Body += "payUnit" + "#,#" + payUnit + "#,#";
        showLoadingDialog();
        new AsyncHttpRequest(this).get2(
                ServerUrls.getInstance().jsonUpdateFamilyNumUrl(), Body,
                new WaterFixCallback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A city pick updates the city label and cityCode, then resets unitNames to the single
        // unit name; a null name changes neither.
        if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
            String unitstr = data.getStringExtra("unitstr");
            cityCode = data.getStringExtra("postion");
            if (unitstr != null) {
                citySpinner.setText(unitstr);
                unitNames.clear();
                unitNames.add("济南水务集团有限公司");
            }
        }
        // A unit pick only updates the label and unitCode; unlike the heating form it neither
        // changes payUnit nor calls updateSaveButton.
        if (requestCode == REQUEST_UNIT && resultCode == RESULT_OK) {
            selectedUnit = data.getStringExtra("unitstr");
            unitCode = data.getStringExtra("postion");
            if (selectedUnit == null) {
                selectedUnit = "";
            }
            unitSpinner.setText(selectedUnit);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class WaterFixCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            // "none" shows an error whose retry action calls submitFixRequest again, which reopens
            // the loading dialog. The next check is not an else branch, but "none" does not start
            // with "{", so it is skipped.
            if ("none".equals(result)) {
                showError(-1, getString(R.string.no_return_data_error),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                submitFixRequest();
                            }
                        });
            }
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    // optString returns "" when the key is absent, so only a non-empty
                    // actionErrors is shown, as a centered toast that leaves the screen open.
                    String errorcode = json.optString("actionErrors");
                    if (errorcode != null && !"".equals(errorcode)) {
                        Toast tost = Toast.makeText(getApplicationContext(),
                                errorcode, Toast.LENGTH_SHORT);
                        tost.setGravity(Gravity.CENTER, 0, 0);
                        tost.show();
                    } else {
                        preferencesEditor.putBoolean("isedit", true);
                        preferencesEditor.putBoolean("isVisible", false);
                        preferencesEditor.commit();
                        Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }

                } catch (JSONException e) {
                    // A body that starts with "{" but fails to parse only logs the stack trace,
                    // with no message to the user.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restyles and enables the button; nothing after initView disables it again. The API 16 target
     * covers setBackground(Drawable).
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateSaveButton() {
        saveButton.setBackground(getResources().getDrawable(
                R.drawable.buttonclick_blue));
        saveButton.setTextColor(Color.WHITE);
        saveButton.setEnabled(true);
    }

}
