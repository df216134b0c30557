/*
 * Shows an edit form for a heating-fee household account, prefilled from the launching intent's
 * extras, and sends the edited fields to the server as one "#,#"-delimited string. initView builds
 * a name-to-code map for the heating units, fills the views, and wires the listeners. Editing
 * either text field, or picking a unit through the picker whose result arrives in
 * onActivityResult, enables the save button through updateSaveButton. Save calls submitFixRequest,
 * and HeatFixCallback handles the reply. A successful save and the back button both write the same
 * two flags to the "lifepay" preferences and close the screen.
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
import com.elvitor.easylife.activity.pay.SelectSpinnerActivity;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HeatFixActivity extends BaseActivity {
    /**
     * Request codes matched in onActivityResult; REQUEST_UNIT is the one passed when the
     * department row starts the picker.
     */
    public static final int REQUEST_CITY = 1002;
    public static final int REQUEST_UNIT = 1003;
    LinearLayout departmentLayout;
    LinearLayout areaLayout;
    TextView saveButton;
    EditText userNoEdit;
    String selectedUnit;
    TextView unitSpinner;
    TextView citySpinner;
    LinearLayout checkedImage;
    TextView checkedText;
    private String idNum;
    private String payUnit;
    private String payCity;
    private String payNum;
    private String payFamily;
    private SharedPreferences preferences3;
    private SharedPreferences.Editor preferencesEditor;
    private EditText familyNameEdit;
    private TextView titleView;
    Double total = 0.0;
    boolean editable = true;
    /**
     * Display name to unit code, filled in initView and read in onActivityResult to turn a picked
     * name back into payUnit.
     */
    HashMap<String, String> unitCodes = new HashMap<String, String>();
    ArrayList<String> unitNames = new ArrayList<String>();
    String cityCode = "0";
    String unitCode = "0";
    /**
     * Parallel to unitCodeArray: index i of one pairs with index i of the other, and the initView
     * loop reads unitCodeArray[i] up to this array's length, so both must keep the same length.
     */
    String[] unitNameArray = {"济南热力集团有限公司",
            "济南热电有限公司"};
    String[] unitCodeArray = {"370101", "370102"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heat_fix);
        initView();
    }

    private void initView() {
        setTitleText("暖气费");

        // For example, i = 0 maps the first name to "370101", and i = 1 maps the second to
        // "370102".
        for (int i = 0; i < unitNameArray.length; i++) {
            unitCodes.put(unitNameArray[i], unitCodeArray[i]);
            unitNames.add(unitNameArray[i]);
        }
        // The back button and a successful save both commit to this preferences file.
        preferences3 = this.getSharedPreferences("lifepay",
                Context.MODE_PRIVATE);
        preferencesEditor = preferences3.edit();
        Intent intent = getIntent();
        payCity = intent.getStringExtra("paycity");
        payUnit = intent.getStringExtra("payunit");
        payNum = intent.getStringExtra("paynum");
        payFamily = intent.getStringExtra("payfamily");
        idNum = intent.getStringExtra("idnum");

        familyNameEdit = (EditText) findViewById(R.id.et_family_name);
        userNoEdit = (EditText) findViewById(R.id.userNo);
        saveButton = (TextView) findViewById(R.id.tv_save);
        checkedImage = (LinearLayout) findViewById(R.id.checkedimg);
        checkedText = (TextView) findViewById(R.id.checkedtv);
        citySpinner = (TextView) findViewById(R.id.citySpinner);
        unitSpinner = (TextView) findViewById(R.id.unitSpinner);
        areaLayout = (LinearLayout) findViewById(R.id.ll_area);
        departmentLayout = (LinearLayout) findViewById(R.id.ll_department);

        // Starts on the unit whose code is payUnit when it is one of the known units, otherwise on
        // the first unit.
        selectedUnit = unitNames.get(0);
        // The loop does not break, so a code listed twice would select its last name; a null or
        // unknown payUnit matches nothing and keeps the first name.
        for (int i = 0; i < unitCodeArray.length; i++) {
            if (unitCodeArray[i].equals(payUnit)) {
                selectedUnit = unitNameArray[i];
            }
        }
        unitSpinner.setText(selectedUnit);
        citySpinner.setText(payCity);
        familyNameEdit.setText(payFamily);
        userNoEdit.setText(payNum);

        // The prefills above run before the TextWatchers are attached, so they do not enable the
        // button; only a later edit or unit pick does.
        saveButton.setEnabled(false);

        familyNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });
        userNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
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
        departmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(HeatFixActivity.this,
                        SelectSpinnerActivity.class);
                Bundle bundle = new Bundle();
                // The picker gets the whole name list and the last returned position (initially
                // "0"); its choice comes back to onActivityResult under REQUEST_UNIT.
                bundle.putSerializable("lists", unitNames);
                it.putExtras(bundle);
                it.putExtra("postion", unitCode);
                it.putExtra("title", "缴费单位");
                startActivityForResult(it, REQUEST_UNIT);
            }
        });
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flags as the success path in HeatFixCallback; commit writes them
                // synchronously before finish closes the screen.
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
        // Keys and values alternate, each followed by "#,#", e.g.
        // "idNo#,#<id>#,#familyName#,#<name>#,#city#,#...#,#payType#,#jnheat#,#payNo#,#...#,#payUnit#,#370101#,#".
        StringBuilder body = new StringBuilder();
        body.append("idNo#,#").append(idNum + "#,#");
        body.append("familyName#,#").append(familyNameEdit.getText().toString() + "#,#");
        body.append("city#,#").append(citySpinner.getText().toString() + "#,#");
        body.append("payType#,#");
        // Only an exact match on the first unit name gives "jnheat"; the second name, or "" after
        // an empty pick, gives "jnthermo".
        if ("济南热力集团有限公司".equals(selectedUnit)) {
            body.append("jnheat#,#");
        }else{
            body.append("jnthermo#,#");
        }
        body.append("payNo#,#").append(userNoEdit.getText().toString() + "#,#");
        // This sends payUnit from the launching intent, or the code of the unit picked on this screen.
        body.append("payUnit#,#").append(payUnit + "#,#");

        // HeatFixCallback.callBack dismisses this dialog on every reply before looking at it.
        showLoadingDialog();
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonUpdateFamilyNumUrl(), body.toString(), new HeatFixCallback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A city pick updates the city label and cityCode, then rebuilds unitNames from
        // unitNameArray; a null name leaves the label and list as they were.
        if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
            String unitstr = data.getStringExtra("unitstr");
            cityCode = data.getStringExtra("postion");
            if (unitstr != null) {
                citySpinner.setText(unitstr);
                unitNames.clear();
                for (int i = 0; i < unitNameArray.length; i++) {
                    unitNames.add(unitNameArray[i]);
                }
            }
        }
        // A null unit name becomes "" and keeps the old payUnit; otherwise payUnit becomes the
        // mapped code, e.g. picking the second name sets it to "370102", and a name not in
        // unitCodes sets it to null.
        if (requestCode == REQUEST_UNIT && resultCode == RESULT_OK) {
            selectedUnit = data.getStringExtra("unitstr");
            unitCode = data.getStringExtra("postion");
            if (selectedUnit == null) {
                selectedUnit = "";
            } else {
                payUnit = unitCodes.get(selectedUnit);
            }

            updateSaveButton();
            unitSpinner.setText(selectedUnit);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the reply to submitFixRequest: "none" shows a failure toast, a body starting with
     * "{" is parsed as JSON, and any other reply is ignored once the dialog is closed.
     */
    class HeatFixCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            if ("none".equals(result)) {
                Toast.makeText(HeatFixActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            } else if (result != null && result.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    String errorcode = json.optString("actionErrors");
                    // optString returns "" when the key is absent, so only a non-empty
                    // actionErrors counts as an error; it is shown centered and the screen stays
                    // open for another try.
                    if (errorcode != null && !"".equals(errorcode)) {
                        Toast tost = Toast.makeText(getApplicationContext(),
                                errorcode, Toast.LENGTH_SHORT);
                        tost.setGravity(Gravity.CENTER, 0, 0);
                        tost.show();
                    } else {
                        preferencesEditor.putBoolean("isedit", true);
                        preferencesEditor.putBoolean("isVisible", false);
                        preferencesEditor.commit();
                        Toast.makeText(context, "修改成功",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (JSONException e) {
                    // A body that starts with "{" but fails to parse only logs the stack trace;
                    // the screen stays open.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restyles and enables the button; after initView nothing disables it again, so clearing both
     * fields leaves it enabled. The API 16 target covers setBackground(Drawable).
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateSaveButton() {
        saveButton.setBackground(getResources()
                .getDrawable(R.drawable.buttonclick_blue));
        saveButton.setTextColor(Color.WHITE);

        saveButton.setEnabled(true);
    }

}
