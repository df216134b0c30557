/*
 * Runs a two-page gas bill payment screen: a ViewFlipper holds a query page (account entry plus a
 * list of saved family accounts) and a confirm page (bill details and pay amount). Startup fetches
 * the account history list, and that callback then fetches the family list. A bill query, typed in
 * or picked from the list, is parsed into the payInfo bundle, then the confirm page is shown and
 * filled. Paying checks the amount against the parsed arrears and hands payInfo to a web payment
 * activity, whose result comes back as a broadcast; callbacks and click handlers share userNo,
 * payInfo, oweAmount and familyList.
 */
package com.elvitor.easylife.activity.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.elvitor.easylife.activity.pay.adapter.FamilyListAdapter;
import com.elvitor.easylife.bean.lifepay.FamilyInfoBean;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.bank.BankItem;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GasFlowActivity extends BaseActivity implements View.OnClickListener {
    private ViewFlipper viewFlipper;
    private View queryView;
    private View confirmView;

    LinearLayout areaLayout;
    LinearLayout departmentLayout;
    private LinearLayout queryLayout;
    private LinearLayout payLayout;
    private TableRow queryTabRow;
    private TableRow payTabRow;
    EditText accountEdit;
    EditText payAmountEdit;

    private EditText familyNameEdit;
    private MyListView elecListView;
    private FamilyListAdapter familyAdapter;
    private LinearLayout headerLayout;
    private TextView headerEditView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    TextView queryButton;
    TextView payQueryButton;
    private TextView historyView;
    TextView agreeCheckText;
    TextView userNoView;
    TextView userNameView;
    TextView oweView;
    LinearLayout checkedImage;
    /**
     * Arrears parsed by fillBillInfo from the last bill; the pay handler rejects any smaller
     * amount. It starts at 0, so a pay attempt before any query passes this check and is stopped
     * by the payInfo null check instead.
     */
    Double oweAmount = 0.00;
    Double payAmount = 0.00;
    /**
     * Account numbers from the login response, passed whole to the history screen; the index that
     * screen returns selects one entry to copy into the account field.
     */
    ArrayList<BankItem> numberList = new ArrayList<BankItem>();
    TextView cityView;
    TextView unitView;
    HashMap<String, String> cityMap = new HashMap<String, String>();
    ArrayList<String> unitList = new ArrayList<String>();
    String cityPosition = "0";
    String unitPosition = "0";
    String selectedUnit;
    TextView leftBalanceView;
    String[] cityNames = {"济南港华燃气有限公司"};
    /**
     * Request code for the payment history screen, not the family list; onActivityResult matches
     * on it to read the chosen position.
     */
    private static int REQUEST_FAMILY = 1001;
    public static final int REQUEST_CITY = 1002;
    public static final int REQUEST_UNIT = 1003;
    public static final int REQUEST_OTHER = 1007;
    private List<FamilyInfoBean> familyList = new ArrayList<FamilyInfoBean>();
    private boolean showAllFamilies = false;
    /**
     * Handles the payment-finished broadcast; the "succ" extra picks the success or failure
     * dialog, and both offer the same two choices: finish the activity, or go back and pay again.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.syncomni.elifechargefinish")) {
                String msg = intent.getExtras().getString("msg");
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
                            // Continue paying: flip back only if the confirm page is showing.
                            // Passing the confirm view makes highlightTab mark the query tab, and
                            // the account field is cleared for the next query.
                            View temp = viewFlipper.getCurrentView();

                            if (temp == confirmView) {
                                viewFlipper.showPrevious();
                                highlightTab(temp);
                            }
                            accountEdit.setText("");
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
                            View temp = viewFlipper.getCurrentView();

                            if (temp == confirmView) {
                                viewFlipper.showPrevious();
                                highlightTab(temp);
                            }
                            accountEdit.setText("");
                            dialog.dismiss();
                        }
                    });
                }
            }
        }

    };
    /**
     * Agreement flag toggled by the check image; it starts true, and a bill query from the button
     * runs only while it is true.
     */
    boolean agreed = true;
    /**
     * Set by queryBill or queryBillAt just before the request, then copied into payInfo by
     * BillCallback, so it must hold the queried number when the reply arrives.
     */
    String userNo = null;

    /**
     * Null until a bill reply parses fully; BillCallback builds it, resets it to null on a parse
     * failure, and the pay click refuses to proceed while it is null.
     */
    Bundle payInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_flow);
        initViews();
        IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
        // The receiver is released again in onDestroy.
        registerAppReceiver(payResultReceiver, filter);
    }

    public void initViews() {
        this.setTitleText("燃气费");
        viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

        // unitList must be filled before unitView.setText(unitList.get(0)) below, because that get
        // needs at least one entry.
        for (int i = 0; i < cityNames.length; i++) {
            cityMap.put(cityNames[i], cityNames[i]);
            unitList.add(cityNames[i]);
        }
        prefs = getSharedPreferences("lifepay", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Preferences are reset on each creation: the "isedit" flag to false here and "isVisible"
        // to true just before the first family list request.
        prefsEditor.putBoolean("isedit", false);
        prefsEditor.commit();
        queryView = getLayoutInflater().inflate(R.layout.activity_gas, null);
        confirmView = getLayoutInflater().inflate(R.layout.activity_gas_confirm, null);
        queryLayout = (LinearLayout) findViewById(R.id.query_layout);
        payLayout = (LinearLayout) findViewById(R.id.pay_layout);
        queryTabRow = (TableRow) findViewById(R.id.line_query);
        payTabRow = (TableRow) findViewById(R.id.line_pay);
        // Add order fixes queryView at index 0 and confirmView at index 1; with exactly two
        // children, showNext and showPrevious both just toggle between the two pages.
        viewFlipper.addView(queryView);
        viewFlipper.addView(confirmView);

        checkedImage = (LinearLayout) findViewById(R.id.checkedimg);
        agreeCheckText = (TextView) queryView.findViewById(R.id.checkedtv);
        familyNameEdit = (EditText) queryView.findViewById(R.id.et_family_name);
        elecListView = (MyListView) queryView.findViewById(R.id.elec_list_view);
        headerLayout = (LinearLayout) queryView.findViewById(R.id.ll_item_header);
        headerEditView = (TextView) queryView.findViewById(R.id.lv_header_edit);

        cityView = (TextView) findViewById(R.id.citySpinner);
        cityView.setText("济南");
        unitView = (TextView) findViewById(R.id.unitSpinner);
        unitView.setText(unitList.get(0));
        areaLayout = (LinearLayout) findViewById(R.id.ll_area);
        departmentLayout = (LinearLayout) findViewById(R.id.ll_department);

        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> templists = new ArrayList<String>();
                for (int i = 0; i < cityNames.length; i++) {
                    templists.add("济南");
                }
            }
        });

        departmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        queryLayout.setOnClickListener(this);
        payLayout.setOnClickListener(this);
        accountEdit = (EditText) queryView.findViewById(R.id.userNo);
        queryButton = (TextView) queryView.findViewById(R.id.tv_query);
        payAmountEdit = (EditText) confirmView.findViewById(R.id.paybalance);
        userNoView = (TextView) confirmView.findViewById(R.id.tv_userno);
        userNameView = (TextView) confirmView.findViewById(R.id.tv_username);
        oweView = (TextView) confirmView.findViewById(R.id.tv_owebalance);
        leftBalanceView = (TextView) confirmView.findViewById(R.id.tv_leftbalance);
        payQueryButton = (TextView) confirmView.findViewById(R.id.tv_pay_query);
        String[] provinceLists = new String[1];
        provinceLists[0] = "济南港华燃气有限公司";
        String[] cityLists = new String[1];
        cityLists[0] = "济南港华燃气有限公司";

        // Trims input to two decimals as it is typed. Example: "12.345" has its dot at index 2 and
        // length 6, so 6 - 1 - 2 = 3 > 2 and the text becomes the first 5 characters, "12.34".
        payAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keep at most two decimal places
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        // setText fires onTextChanged again, but the trimmed text has exactly two
                        // decimals, so the second pass changes nothing and the loop ends; the
                        // cursor is then moved to the end.
                        payAmountEdit.setText(s);
                        payAmountEdit.setSelection(s.length());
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

        // On-screen back button, same steps as the hardware back key in onKeyDown: from the
        // confirm page go back to the query page and reload the family list, otherwise leave the
        // activity.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppUtil.isFastClick()) return;
                final View temp = viewFlipper.getCurrentView();

                if (temp == confirmView) {
                    viewFlipper.showPrevious();
                    highlightTab(temp);
                    // FamilyListCallback appends to familyList, so it is emptied before every
                    // reload to avoid repeated entries.
                    familyList.clear();
                    showLoadingDialog();
                    queryFamilyList();
                } else {
                    finish();
                }
            }
        });

        // Tapping a saved family account queries its bill directly with that entry's number and
        // city.
        elecListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                queryBillAt(position);
            }
        });

        historyView = (TextView) queryView.findViewById(R.id.his_tv);
        historyView.setOnClickListener(this);

        // Read back in FamilyListCallback and copied onto every parsed family entry as its show
        // flag.
        prefsEditor.putBoolean("isVisible", true);
        prefsEditor.commit();
        showLoading();
        // Starts the load chain: NumberListCallback handles the account list and then calls
        // queryFamilyList itself, so the two requests always run in that order.
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonGasLoginUrl(), "", new NumberListCallback());
    }

    /**
     * Asks the server for saved accounts of the gas category; parameters are passed as one string
     * of alternating keys and values, each followed by the "#,#" separator.
     */
    public void queryFamilyList() {
        StringBuilder str = new StringBuilder();
        str.append("paySort#,#");
        str.append("gas#,#");
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryFamilyNumUrl(),
                str.toString(), new FamilyListCallback());
    }

    @Override
    public void onClick(View v) {


        // The two tab areas flip to the other page only when it is not already showing;
        // highlightTab gets the page shown before the flip.
        View temp = viewFlipper.getCurrentView();

        if (v == this.queryLayout) {
            if (temp != queryView) {
                viewFlipper.showNext();
                highlightTab(temp);
            }
        } else if (v == this.payLayout) {
            if (temp != confirmView) {
                viewFlipper.showNext();
                highlightTab(temp);
            }
        }

        // After the tab handling, the view id picks the action; the history screen opens only when
        // the login response returned at least one account number.
        if (v.getId() == R.id.his_tv) {
            if (numberList.size() > 0) {
                Intent intent = new Intent(this, HistoryFlowActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("history", numberList);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_FAMILY);
            } else {
                showToast("暂无缴费历史");
            }
        } else if (v.getId() == R.id.tv_query) {
            if (agreed) {
                queryBill();
            } else {
                Toast.makeText(this, "您没有同意自助缴费服务协议，请仔细阅读后选择同意后缴费", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.tv_pay_query) {
            // Pay checks run in order: empty text, unparsable number, less than the arrears, not
            // above zero, no bill queried. Example: with arrears 30.5, entering 20 is rejected,
            // while 50 passes and is sent as the amount.
            String payStr = payAmountEdit.getText().toString();
            if ("".equals(payStr)) {
                Toast.makeText(this, "金额不能为空，请输入！", Toast.LENGTH_SHORT).show();
                accountEdit.requestFocus();
                return;
            }
            try {
                payAmount = Double.parseDouble(payStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(this, "数据格式错误！", Toast.LENGTH_SHORT).show();
                accountEdit.requestFocus();
                return;
            }

            if (payAmount < oweAmount) {
                Toast.makeText(this, "金额不能小于欠费金额！", Toast.LENGTH_SHORT).show();
                accountEdit.requestFocus();
                return;
            }

            if (payAmount <= 0) {
                Toast.makeText(this, "输入金额必须大于0！", Toast.LENGTH_SHORT).show();
                accountEdit.requestFocus();
                return;
            }
            if (payInfo == null) {
                Toast.makeText(this, "请先查询账单！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The entered amount overwrites the bill's "arrearage" value in payInfo; oweAmount
            // keeps the value parsed from the bill.
            payInfo.putString("arrearage", payStr);
            Intent intent = new Intent();
            intent.setClass(this, com.elvitor.easylife.activity.login.WebEcpay.class);
            intent.putExtra("payInfo", payInfo);
            intent.putExtra("action", ServerUrls.getInstance().jsonConfirmPayGasUrl());
            startActivity(intent);
        } else if (v.getId() == R.id.checkedimg) {
            // Toggles the agreement flag and swaps the check image background to match.
            if (agreed) {
                agreed = false;
                agreeCheckText.setBackgroundDrawable(getResources().getDrawable(R.drawable.uncheckedimg));
            } else {
                agreed = true;
                agreeCheckText.setBackgroundDrawable(getResources().getDrawable(R.drawable.checked));
            }

        } else if (v.getId() == R.id.tv_pay_agreement) {
            Intent intent = new Intent(this, PaymentAgreementActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Takes the page shown before a flip. Any view other than queryView gives the query tab
     * mcline1 and the pay tab mcline0; queryView gives the pay tab mcline1 and the query tab
     * mcline0.
     */
    private void highlightTab(View temp) {
        if (temp != queryView) {
            queryTabRow.setBackgroundResource(R.color.mcline1);
            payTabRow.setBackgroundResource(R.color.mcline0);
        } else if (temp != confirmView) {
            payTabRow.setBackgroundResource(R.color.mcline1);
            queryTabRow.setBackgroundResource(R.color.mcline0);
        }
    }

    /**
     * Queries the bill for the typed account number; an empty number stops here with a toast and
     * no request.
     */
    private void queryBill() {
        userNo = accountEdit.getText().toString();
        if (userNo.equals("")) {
            Toast.makeText(this, "缴费户号不能为空，请输入！", Toast.LENGTH_SHORT).show();
            accountEdit.requestFocus();
            return;
        }
        showLoadingDialogWithMessage("正在查询……");
        StringBuilder str = new StringBuilder();
        str.append("userNo#,#");
        str.append(userNo + "#,#");
        str.append("channel#,#易生活app#,#");
        str.append("familyName#,#");
        // An empty family name field sends a fixed default name, so the parameter is never empty.
        if (TextUtils.isEmpty(familyNameEdit.getText().toString())) {
            str.append("我家#,#");
        } else {
            str.append(familyNameEdit.getText().toString() + "#,#");
        }
        str.append("city#,#");
        // The city value is the last pair and, unlike the earlier pairs, has no trailing
        // separator.
        str.append("" + cityView.getText().toString());
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryGasUrl(), str.toString(), new BillCallback());
    }

    /**
     * Queries the bill for the tapped family entry using its stored number and city; it sends no
     * family name and stops first when no network is available.
     */
    private void queryBillAt(int num) {
        if (!SignVerifier.isNetworkAvailable(getBaseContext())) {
            showToast(getString(R.string.no_network_connection));
            return;
        }
        showLoadingDialogWithMessage("正在查询……");
        userNo = familyList.get(num).getPayNo();
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryGasUrl(),
                "userNo#,#" + userNo + "#,#channel#,#易生活app" + "#,#city#,#" + familyList.get(num).getCity(),
                new BillCallback());
    }

    /**
     * Hides the keyboard and copies the bill from payInfo onto the confirm page. It is called
     * inside BillCallback's try block, so a non-numeric "arrearage" throws there and sends the
     * screen back to the query page with payInfo reset.
     */
    private void fillBillInfo() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameView.getWindowToken(), 0);
        if (payInfo != null) {
            userNoView.setText(payInfo.getString("userNo"));
            userNameView.setText(payInfo.getString("userName"));
            String oweStr = payInfo.getString("arrearage");
            String amountStr = payInfo.getString("zje");
            oweView.setText(oweStr + "  元");
            leftBalanceView.setText(amountStr + "  元");
            oweAmount = Double.parseDouble(oweStr);
        }
    }


    /**
     * The back key follows the same steps as the on-screen back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final View temp = viewFlipper.getCurrentView();

            if (temp == confirmView) {
                viewFlipper.showPrevious();
                highlightTab(temp);
                familyList.clear();
                showLoadingDialog();
                queryFamilyList();
            } else {
                finish();
            }

        }
        // Returns true for every key code, not only back.
        return true;
    }


    /**
     * Applies results from picker screens; each request code is checked separately and the base
     * class still receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FAMILY && resultCode == RESULT_OK) {
            // A missing "position" extra falls back to 0, the first history entry.
            int position = data.getIntExtra("position", 0);
            accountEdit.setText(numberList.get(position).name);
            // Marks only the chosen entry as checked and clears the flag on the rest.
            for (int i = 0; i < numberList.size(); i++) {
                if (i == position) {
                    numberList.get(i).checked = true;
                } else {
                    numberList.get(i).checked = false;
                }
            }
            accountEdit.setSelection(accountEdit.getText().toString().length());
        }
        // A city result replaces the city text and resets unitList to its single fixed entry; the
        // "postion" extra is stored even when no city text came back.
        if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
            String unitstr = data.getStringExtra("unitstr");
            cityPosition = data.getStringExtra("postion");
            if (unitstr != null) {
                cityView.setText(unitstr);
                unitList.clear();
                unitList.add("济南港华燃气有限公司");
            }
        }
        if (requestCode == REQUEST_UNIT && resultCode == RESULT_OK) {
            selectedUnit = data.getStringExtra("unitstr");
            unitPosition = data.getStringExtra("postion");
            // A missing unit text is shown as an empty string rather than null.
            if (selectedUnit == null) {
                selectedUnit = "";
            }
            unitView.setText(selectedUnit);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the family list whenever the activity comes back into view, for example after the
     * payment activity; the list is cleared first because the callback appends.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        familyList.clear();
        showLoadingDialog();
        queryFamilyList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (payResultReceiver != null) {
            unregisterReceiver(payResultReceiver);
        }
    }

    //=============callback===============//
    class BillCallback implements AsyncHttpRequest.ResultCallback {
        /**
         * Parses a bill reply. A null reply, or one not starting with "{", shows an error toast; a
         * reply that fails to parse is dropped without a message.
         */
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            if (result == null || !result.startsWith("{")) {
                showToast("请求出错，请稍后再试");
                return;
            }
            JSONObject jo;
            try {
                JSONTokener jsonParser = new JSONTokener(result);
                jo = (JSONObject) jsonParser.nextValue();
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }


            try {
                // A non-empty "actionErrors" value is the server's error text, shown centered; the
                // page stays unchanged.
                String errorCode = jo.optString("actionErrors");
                if (errorCode != null && !"".equals(errorCode)) {
                    Toast tost = Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT);
                    tost.setGravity(Gravity.CENTER, 0, 0);
                    tost.show();
                } else {
                    // getString throws when a key is missing, so one absent field sends control to
                    // the catch block below before any page change.
                    payInfo = new Bundle();
                    payInfo.putString("zje", jo.getString("zjeF2Y"));
                    payInfo.putString("userNo", userNo);
                    payInfo.putString("userName", jo.getString("userName"));
                    payInfo.putString("userAddr", "--");
                    payInfo.putString("finallyNum", jo.getString("finallyNum"));
                    payInfo.putString("billNo", jo.getString("billNo"));
                    payInfo.putString("paymentTerm", jo.getString("paymentTerm"));
                    payInfo.putString("gasRecordOrder", jo.getString("gasRecordOrder"));
                    payInfo.putString("arrearage", jo.getString("arrearage"));
                    payInfo.putString("channel", "易生活app");
                    payInfo.putString("verify", jo.optString("verify"));
                    // The flip comes after payInfo is complete, and highlightTab(queryView) then
                    // marks the pay tab.
                    viewFlipper.showNext();
                    highlightTab(queryView);
                    fillBillInfo();
                }

            } catch (Exception e) {
                e.printStackTrace();
                payInfo = null;
                // Goes back only if the flip already happened, which is the case when fillBillInfo
                // threw after showNext.
                if (viewFlipper.getCurrentView() == confirmView) {
                    viewFlipper.showPrevious();
                    highlightTab(confirmView);
                }
                showToast("请求出错，请稍后再试");
            }
        }
    }

    class NumberListCallback implements AsyncHttpRequest.ResultCallback {

        @Override
        public void callBack(String result) {
            // queryFamilyList runs before the result is checked, so the family list loads even
            // when this reply is empty or invalid.
            hideLoading();
            queryFamilyList();
            if (result == null || !result.startsWith("{")) {
                return;
            }
            try {
                JSONTokener jsonParser = new JSONTokener(result);
                JSONObject jo = (JSONObject) jsonParser.nextValue();
                // Each "number" in "numList" becomes an unchecked entry, appended to numberList.
                JSONArray array = jo.getJSONArray("numList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject temp = (JSONObject) array.opt(i);
                    BankItem hi = new BankItem();
                    hi.name = temp.getString("number");
                    hi.checked = false;
                    numberList.add(hi);
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

    }

    class FamilyListCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            // For the "none" reply an error view offers a retry that repeats the account list
            // request; through NumberListCallback that also reloads the family list. The "none"
            // text then fails the "{" check below and returns.
            if ("none".equals(result)) {
                showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        new AsyncHttpRequest(GasFlowActivity.this).get2(ServerUrls.getInstance().jsonGasLoginUrl(), "", new NumberListCallback());

                    }
                });
            }

            if (result == null || !result.startsWith("{"))
                return;
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A reply carrying "actionErrors" shows its "message" field instead of a list.
                if (jsonObject.has("actionErrors")) {
                    showToast(jsonObject.getString("message"));
                } else {
                    hideError();
                    // Every parsed entry gets the same show flag, read once from the "isVisible"
                    // preference.
                    showAllFamilies = prefs.getBoolean("isVisible", false);
                    JSONArray jsonArray = jsonObject.getJSONArray("fList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        FamilyInfoBean familyInfoBean = new FamilyInfoBean();
                        JSONObject jo = (JSONObject) jsonArray.get(i);
                        familyInfoBean.setFamilyName(jo.optString("familyName"));
                        familyInfoBean.setPayNo(jo.optString("payNo"));
                        familyInfoBean.setPayName(jo.optString("payName"));
                        familyInfoBean.setIdNo(jo.optString("idNo"));
                        familyInfoBean.setCity(jo.optString("city"));
                        familyInfoBean.setPaySort(jo.optString("paySort"));
                        familyInfoBean.setPayType(jo.optString("payType"));
                        familyInfoBean.setPayUnit(jo.optString("payUnit"));
                        familyInfoBean.setUserId(jo.optString("userId"));
                        familyInfoBean.setShow(showAllFamilies);
                        familyList.add(familyInfoBean);
                    }
                    // The list header is shown only when at least one family entry exists.
                    if (familyList.size() != 0) {
                        headerLayout.setVisibility(View.VISIBLE);
                    } else {
                        headerLayout.setVisibility(View.GONE);
                    }
                    // A new adapter is built on every load over the shared familyList; it also
                    // receives the header views and the "gas" category.
                    familyAdapter = new FamilyListAdapter(queryView.getContext(), familyList, headerLayout, headerEditView,
                            "gas");
                    elecListView.setAdapter(familyAdapter);
                    familyAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
