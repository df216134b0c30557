/*
 * Lets a user look up a heating bill, either by typing an account number under a chosen unit or by
 * tapping a saved family entry, and then shows the bill and starts payment. A ViewFlipper holds a
 * query page and a pay page. On start the number-history request runs, and its callback then
 * requests the family list. A query request builds a '#,#'-separated parameter string, and its
 * callback fills the shared payInfo Bundle, renders it with one of the show methods and flips to
 * the pay page. The pay button hands payInfo to WebEcpay, and a broadcast receiver shows a success
 * or failure dialog when payment ends.
 */
package com.elvitor.easylife.activity.pay;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.BindElifeActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.activity.pay.adapter.FamilyListAdapter;
import com.elvitor.easylife.bean.lifepay.FamilyInfoBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.bank.BankItem;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.AsyncHttpRequest.ResultCallback;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.view.CommonDialog;
import com.elvitor.easylife.view.MyListView;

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
 * Two-page screen where the query page is the flipper's first child and the pay page its second.
 * Several fields (payInfo, payableAmount, payCompanyName, payCompanyCode, companyCode) are written
 * by request callbacks and read later by the show methods and the pay click, so their values
 * always come from the latest completed query.
 */
public class HeatFlowActivity extends BaseActivity implements
        OnClickListener {

    /**
     * Holds queryPage then payPage. Code decides which page is up by comparing getCurrentView()
     * with these two references.
     */
    private ViewFlipper viewFlipper;
    private View payPage, queryPage;
    private LinearLayout queryTab, payTab;
    private TableRow queryTabLine, payTabLine;
    EditText userNoEdit;
    TextView queryButton;
    LinearLayout checkedImageLayout;
    TextView checkedText;
    TextView userNoText, userNameText, leftBalanceText, owePeriodText,
            shouldPayText, benefitText, lateFeeText, unitNameText;
    TextView payBalanceText;
    private TextView headerEditText, historyText;
    TextView payButton;
    private EditText familyNameEdit;
    private MyListView familyListView;
    private FamilyListAdapter familyAdapter;       //家庭号adapter
    private LinearLayout listHeaderLayout;
    LinearLayout areaLayout,departmentLayout;
    /**
     * Parsed from the bill's "zje" value by the show methods. The pay click does nothing unless
     * this is above zero, and it is 0.0 before any bill has loaded.
     */
    Double payableAmount = 0.0;
    /**
     * Past account numbers filled by NumberListCallback and sent to the history screen. A returned
     * position indexes into this list, and the checked flag marks the one picked last.
     */
    ArrayList<BankItem> numberList = new ArrayList<BankItem>();

    private LinearLayout payMethodLayout, shouldPayLayout, lateFeeLayout,
            benefitLayout, owePeriodLayout;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Maps each unit display name to its code. initViews fills it from unitNameArray and
     * unitCodeArray, and queryBill looks up selectedUnit in it.
     */
    HashMap<String, String> companyCodes = new HashMap<String, String>();
    TextView cityText, unitText;
    String selectedUnit;
    ArrayList<String> unitNames = new ArrayList<>();
    /**
     * Position string returned under REQUEST_UNIT, stored as the selector sent it.
     */
    String selectedUnitPosition="0";
    /**
     * Position passed to the selector so it opens on the current unit. It is set to "1" when the
     * screen is opened for a lottery order.
     */
    String departmentPosition="0";  //默认为热力公司
    /**
     * Parallel to unitCodeArray: the name at index i pairs with the code at index i. Adding a unit
     * means adding to both arrays in the same slot.
     */
    String []unitNameArray=new String[]{"济南热力集团有限公司","济南热电有限公司"};
    String []unitCodeArray=new String[]{"370101","370102"};
    /**
     * Filled by FamilyListCallback. Callers clear it before each re-request because the callback
     * only appends. List click positions index into it.
     */
    private List<FamilyInfoBean> familyList = new ArrayList<>();    // 存放列表数据集合
    /**
     * Copied from the "isVisible" preference onto every family bean when the list loads.
     */
    private boolean visibleFlag = false;
    /**
     * Code chosen in queryFamilyBill from the tapped entry's payType. The family callbacks and the
     * ByCode show methods read it back.
     */
    private String payCompanyCode = null;
    /**
     * Unit name set by whichever show method ran last. The pay click compares it against the first
     * unit name.
     */
    private String payCompanyName = "";
    /**
     * Unit name derived from the bill-number prefix in BillDetailCallback, then stored in payInfo
     * as "payCompany".
     */
    private String billCompanyName = "";

    /**
     * Request codes that onActivityResult uses to tell apart results from the history and selector
     * screens.
     */
    private static int REQUEST_USER_SELECT=  1001;
    public static final int REQUEST_UNIT=1002;
    public static final int REQUEST_DEPARTMENT=1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_flow);
        initViews();
        IntentFilter filter = new IntentFilter(
                "com.syncomni.elifechargefinish");
        // The receiver must be registered for payment results broadcast after WebEcpay finishes.
        // onDestroy unregisters it.
        registerAppReceiver(paymentReceiver, filter);
    }

    /**
     * Builds the unit map, resets preferences, inflates and attaches both pages, looks up views
     * and wires listeners. Last, it starts the number-history request, whose callback chains into
     * the family-list request.
     */
    public void initViews() {
        setTitleText("暖气费");

        viewFlipper = (ViewFlipper) this.findViewById(R.id.ViewFlipper01);

        for (int currentPoistion = 0;currentPoistion<unitNameArray.length;currentPoistion+=1){
            companyCodes.put(unitNameArray[currentPoistion],unitCodeArray[currentPoistion] );
            unitNames.add(unitNameArray[currentPoistion]);
        }
        // The "isedit" flag in the "lifepay" preferences is reset to false each time the screen is
        // built. commit() writes it synchronously before the views are set up.
        prefs = getSharedPreferences("lifepay", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isedit", false);
        prefsEditor.commit();
        // Both pages are inflated without a parent and only enter the view tree through addView
        // below.
        queryPage = getLayoutInflater().inflate(R.layout.activity_heat, null);
        payPage = getLayoutInflater().inflate(R.layout.activity_heat_confirm,
                null);
        queryTab = (LinearLayout) this.findViewById(R.id.query_layout);
        payTab = (LinearLayout) this.findViewById(R.id.pay_layout);
        queryTabLine = (TableRow) this.findViewById(R.id.line_query);
        payTabLine = (TableRow) this.findViewById(R.id.line_pay);

        // The add order fixes the query page as child 0 and the shown page, and the pay page as
        // child 1. With only two children, showNext and showPrevious each just swap them.
        viewFlipper.addView(queryPage);
        viewFlipper.addView(payPage);

        queryTab.setOnClickListener(this);
        payTab.setOnClickListener(this);

        userNoEdit = (EditText) queryPage.findViewById(R.id.userNo);
        queryButton = (TextView) queryPage.findViewById(R.id.tv_query);
        // Some views are looked up on the activity rather than a page. This works because both
        // pages are already attached to the flipper, so the activity-wide search reaches them.
        checkedImageLayout = (LinearLayout) this.findViewById(R.id.checkedimg);
        checkedText = (TextView) queryPage.findViewById(R.id.checkedtv);
        familyNameEdit = (EditText)queryPage.findViewById(R.id.et_family_name);
        familyListView = (MyListView) queryPage.findViewById(R.id.elec_list_view);
        listHeaderLayout = (LinearLayout)queryPage.findViewById(R.id.ll_item_header);
        headerEditText = (TextView)queryPage.findViewById(R.id.lv_header_edit);
        cityText = (TextView)this.findViewById(R.id.citySpinner);
        cityText.setText("济南");
        unitText = (TextView)this.findViewById(R.id.unitSpinner);
        // An order opened from a lottery preselects the second unit and records position "1" so
        // the selector opens on it.
        if(getIntent().getBooleanExtra("isLottery", false)){    //是否为中奖订单跳转
            departmentPosition="1";
            selectedUnit=unitNames.get(1);
        }else{
            selectedUnit=unitNames.get(0);
        }
        unitText.setText(selectedUnit);
        areaLayout= (LinearLayout) this.findViewById(R.id.ll_area);
        departmentLayout= (LinearLayout) this.findViewById(R.id.ll_department);
        areaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Opens the unit selector with the unit name list, the current position under the key
        // "postion" and a title. The choice comes back under REQUEST_DEPARTMENT.
        departmentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HeatFlowActivity.this,SelectSpinnerActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("lists",unitNames);
                intent.putExtras(bundle);
                intent.putExtra("postion",departmentPosition);
                intent.putExtra("title","缴费单位");
                startActivityForResult(intent, REQUEST_DEPARTMENT);
            }
        });

        historyText = (TextView) queryPage.findViewById(R.id.his_tv);
        payBalanceText = (TextView) this.findViewById(R.id.paybalance);
        userNoText = (TextView) this.findViewById(R.id.tv_userno);
        userNameText = (TextView) this.findViewById(R.id.tv_username);
        leftBalanceText = (TextView) this.findViewById(R.id.tv_leftbalance);
        owePeriodText = (TextView) this.findViewById(R.id.tv_oweperiod);
        shouldPayText = (TextView) this.findViewById(R.id.tv_shouldpay);
        benefitText = (TextView) this.findViewById(R.id.tv_benifit);
        lateFeeText = (TextView) this.findViewById(R.id.tv_latefee);
        unitNameText = (TextView) this.findViewById(R.id.tv_unitname);
        payButton = (TextView) payPage.findViewById(R.id.tv_pay_query);
        payMethodLayout = (LinearLayout) this
                .findViewById(R.id.paymethod_layout);
        shouldPayLayout = (LinearLayout) this
                .findViewById(R.id.shouldpay_layout);
        lateFeeLayout = (LinearLayout) this.findViewById(R.id.latefee_layout);
        benefitLayout = (LinearLayout) this.findViewById(R.id.benifit_layout);
        owePeriodLayout = (LinearLayout) this
                .findViewById(R.id.oweperiod_layout);



        // Header back button: from the pay page it flips back, fixes the tab underline and reloads
        // the family list. From the query page it closes the screen. onKeyDown repeats this same
        // logic for the hardware key.
        this.setBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                View temp = viewFlipper.getCurrentView();
                if (temp == payPage) {
                    viewFlipper.showPrevious();
                    HeatFlowActivity.this.highlightTab(temp);
                    // Cleared first because FamilyListCallback appends to this list. Without the
                    // clear, every return to the query page would duplicate the entries.
                    familyList.clear();
                    showLoadingDialog();
                    requestFamilyList();

                } else {
                    finish();
                }
            }

        });

        // The tapped position indexes familyList, which is the same list the adapter was built
        // from.
        familyListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                queryFamilyBill(position);
            }
        });

        historyText.setOnClickListener(this);

        // Set to true before any family request so FamilyListCallback reads true when it copies
        // the flag onto each entry.
        prefsEditor.putBoolean("isVisible", true);
        prefsEditor.commit();
        // Only the number history is requested here. NumberListCallback calls requestFamilyList
        // itself, so the two loads run one after the other.
        showLoading();
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonHeatLoginUrl(),
                "", new NumberListCallback());

    }

    /**
     * Parameters are a flat run of key and value tokens, each followed by "#,#". Here that yields
     * "paySort#,#hot#,#", asking for the heating-type family entries.
     */
    public void requestFamilyList() {
        StringBuilder params = new StringBuilder();
        params.append("paySort#,#");
        params.append("hot#,#");

        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryFamilyNumUrl(),
                params.toString(), new FamilyListCallback());
    }

    /**
     * Handles both tabs and every button on the pages. A click that AppUtil.isFastClick() rejects
     * is dropped before any work.
     */
    @Override
    public void onClick(View v) {

        if (AppUtil.isFastClick()) {
            return;
        }

        View temp = viewFlipper.getCurrentView();
        // A tab switches only when its page is not already showing. highlightTab receives the page
        // that was current before the swap.
        if (v == queryTab) {
            if (temp != queryPage) {
                viewFlipper.showNext();
                this.highlightTab(temp);

            }
        } else if (v == payTab) {
            if (temp != payPage) {
                viewFlipper.showNext();
                this.highlightTab(temp);
            }
        }

        // With no stored numbers, a toast is shown instead of opening an empty history screen. A
        // pick there comes back under REQUEST_USER_SELECT.
        if(v.getId()==R.id.his_tv)
        {
            if (numberList.size() > 0) {
                Intent intent = new Intent(this, HistoryFlowActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("history", numberList);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_USER_SELECT);
            } else {
                showToast("暂无缴费历史");
            }
        }

        else if(v.getId()==R.id.tv_query)
        {
            // The query runs only while the agreement flag is set. The flag starts true.
            if (agreementAccepted) {
                queryBill();
            }else{
                Toast.makeText(HeatFlowActivity.this,"您没有同意自助缴费服务协议，请仔细阅读后选择同意后缴费",Toast.LENGTH_SHORT).show();
            }
        }
        else if (v.getId() == R.id.tv_pay_query) {
            // Payment starts only after a bill with a positive "zje" has loaded. The whole payInfo
            // Bundle is passed to WebEcpay along with the confirm-pay URL as "action".
            if (payableAmount > 0) {
                Intent intent = new Intent();
                intent.setClass(HeatFlowActivity.this, WebEcpay.class);
                intent.putExtra("payInfo", payInfo);
                if("济南热力集团有限公司".equals(payCompanyName)){
                    intent.putExtra("action", ServerUrls.getInstance().jsonConfirmPayHeatUrl());
                }else{
                    intent.putExtra("action", ServerUrls.getInstance().jsonConfirmPayHeatUrl());
                }

                startActivity(intent);
            }
        }else if(v.getId()==R.id.checkedimg){
            if(agreementAccepted){
                agreementAccepted=false;
                checkedText.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.uncheckedimg));

            }else{
                agreementAccepted=true;
                checkedText.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.checked));
            }
        }else if(v.getId()==R.id.tv_pay_agreement){
            Intent intent = new Intent(HeatFlowActivity.this,PaymentAgreementActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Takes the page shown before a swap and underlines the other tab. For example, after showNext
     * from the query page, callers pass queryPage, so the pay line gets mcline1 and the query line
     * mcline0.
     */
    private void highlightTab(View temp) {
        if (temp != queryPage) {
            queryTabLine.setBackgroundResource(R.color.mcline1);
            payTabLine.setBackgroundResource(R.color.mcline0);
        } else if (temp != payPage) {
            payTabLine.setBackgroundResource(R.color.mcline1);
            queryTabLine.setBackgroundResource(R.color.mcline0);
        }
    }

    // 查询缴费详情
    private void queryBill() {

        // An empty account number stops here with a toast and focus on the field, before any
        // loading dialog is shown.
        userNo = userNoEdit.getText().toString();
        if (userNo.equals("")) {
            Toast.makeText(HeatFlowActivity.this, "缴费户号不能为空，请输入！", Toast.LENGTH_SHORT).show();
            userNoEdit.requestFocus();
            return;
        }
        showLoadingDialogWithMessage("正在查询");
        StringBuilder params = new StringBuilder();
        params.append("payCompany#,#");
        // Scans the map for the key equal to selectedUnit. On a match, companyCode is set and
        // appended. If nothing matches, for example an empty selection, companyCode keeps its
        // previous value and no code is appended after "payCompany".
        Set<String> mapSet=companyCodes.keySet();
        Iterator<String> itor = mapSet.iterator();

        while(itor.hasNext()){
            String key=(String)itor.next();
            if(key.equals(selectedUnit)){
                companyCode = (String)companyCodes.get(key);
                params.append(companyCode + "#,#");
            }
        }

        // The string continues as key/value pairs, e.g.
        // "...userCard#,#12345#,#channel#,#<channel>#,#familyName#,#<name>#,#city#,#<city>". The
        // final city value has no trailing separator.
        params.append("userCard#,#");
        params.append(userNo + "#,#");
        params.append("channel#,#");
        params.append("易生活app"+"#,#");
        params.append("familyName#,#");
        // An empty family-name field sends a default family label instead.
        if(TextUtils.isEmpty(familyNameEdit.getText().toString())){
            params.append("我家#,#");
        }else{
            params.append(familyNameEdit.getText().toString() + "#,#");
        }
        params.append("city#,#");
        params.append(""+cityText.getText().toString());

        if("370101".equals(companyCode)){
            new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryHeatingUrl(),
                    params.toString(), new BillDetailCallback());
        }else{
            new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryHeatingUrl(),
                    params.toString(), new BillDetailCallback());
        }

    }

    // 查询家庭号缴费详情
    private void queryFamilyBill(int num) {
        if(SignVerifier.isNetworkConnected(getBaseContext())){
            showLoadingDialogWithMessage("正在查询");
            StringBuilder params = new StringBuilder();
            params.append("payCompany#,#");
            // A payType of "jnheat" maps to code 370101, and any other value maps to 370102. The
            // result is stored in payCompanyCode because FamilyBillDetailCallback and
            // showBillDetailsByCode read it later.
            if(familyList.get(num).getPayType().equals("jnheat")){
                payCompanyCode = "370101";
            }else{
                payCompanyCode = "370102";
            }
            // Unlike queryBill, this request sends no familyName, and the city comes from the
            // saved entry.
            params.append(payCompanyCode + "#,#");
            params.append("userCard#,#");
            params.append(familyList.get(num).getPayNo() + "#,#");
            params.append("channel#,#");
            params.append("易生活app"+"#,#");
            params.append("city#,#");
            params.append(""+familyList.get(num).getCity());

            if("370101".equals(payCompanyCode)){
                new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryHeatingUrl(),
                        params.toString(), new FamilyBillDetailCallback());
            }else{
                new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryHeatingUrl(),
                        params.toString(), new FamilyBillDetailCallback());
            }
        }else{
            showToast(getString(R.string.no_network_connection));
        }
    }

    /**
     * Handles the typed-number query. The result is only parsed when it starts with "{", and a
     * parse failure returns after logging. A non-empty "actionErrors" is shown as a centred toast.
     * Otherwise payInfo is rebuilt from the response.
     */
    class BillDetailCallback implements ResultCallback {

        @Override
        public void callBack(String result) {
            // The loading dialog is dismissed first so that every exit path below leaves it
            // closed.
            dismissLoadingDialog();

            if (result != null && result.startsWith("{")) {

                JSONObject jo = null;

                try {
                    JSONTokener jsonParser = new JSONTokener(result);
                    jo = (JSONObject) jsonParser.nextValue();
                } catch (Exception e) {

                    e.printStackTrace();
                    return;
                }

                try {
                    String errorCode = jo.optString("actionErrors");

                    if (errorCode != null && !"".equals(errorCode)) {

                        Toast tost = Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT);
                        tost.setGravity(Gravity.CENTER, 0, 0);
                        tost.show();

                    } else {

                        // getString throws on any missing field. The outer catch swallows that, so
                        // the page stays on the query view with no message and payInfo is left
                        // half-filled.
                        payInfo = new Bundle();
                        payInfo.putString("zje", jo.getString("zje"));
                        // 根据账单号前缀区分缴费单位
                        if(jo.getString("billNo")!=null){
                            // The first two characters of billNo choose the unit name: "HE" gives
                            // the first unit and anything else the second. A billNo shorter than
                            // two characters throws and is caught the same way.
                            if(jo.getString("billNo").substring(0,2).equals("HE")){
                                billCompanyName ="济南热力集团有限公司";
                            }else{
                                billCompanyName ="济南热电有限公司";
                            }
                        }
                        // In this path "payCompany" holds a unit name, which is what
                        // showBillDetails compares against. The family paths store a code here
                        // instead.
                        payInfo.putString("payCompany", billCompanyName);
                        payInfo.putString("userCard", jo.getString("userCard"));
                        payInfo.putString("userName", jo.getString("hm"));
                        payInfo.putString("userAddr", "--");
                        payInfo.putString("year", jo.getString("year"));
                        payInfo.putString("arrearage", jo.getString("arrearage"));
                        payInfo.putString("discount", jo.getString("discount"));
                        payInfo.putString("lateFee", jo.getString("lateFee"));
                        payInfo.putString("perPrice", jo.getString("perPrice"));
                        payInfo.putString("payAmount", jo.getString("payAmount"));
                        payInfo.putString("HeMerchantOrder", "");
                        payInfo.putString("hm", jo.getString("hm"));
                        payInfo.putString("billNo", jo.getString("billNo"));
                        payInfo.putString("paymentTerm", jo.getString("paymentTerm"));
                        payInfo.putString("HERecordOrder", jo.getString("HERecordOrder"));
                        payInfo.putString("channel", "易生活app");
                        payInfo.putString("verify",jo.optString("verify"));

                        // The views are filled before the flip so the pay page never shows stale
                        // values. highlightTab(queryPage) underlines the pay tab.
                        showBillDetails();
                        viewFlipper.showNext();
                        highlightTab(queryPage);


                    }

                } catch (Exception e) {

                }

            } else {
                showToast("请求出错，请稍后再试");
            }

        }

    }    //查询单位id，缴费户号获取缴费详情

    /**
     * Same flow as BillDetailCallback, but for a tapped family entry. "payCompany" is set from
     * payCompanyCode, and rendering goes through showBillDetailsByCode, which picks the unit name
     * from that code.
     */
    class FamilyBillDetailCallback implements ResultCallback {

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();

            if (result != null && result.startsWith("{")) {

                JSONObject jo = null;

                try {
                    JSONTokener jsonParser = new JSONTokener(result);
                    jo = (JSONObject) jsonParser.nextValue();
                } catch (Exception e) {

                    e.printStackTrace();
                    return;
                }

                try {
                    String errorCode = jo.optString("actionErrors");

                    if (errorCode != null && !"".equals(errorCode)) {

                        Toast tost = Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT);
                        tost.setGravity(Gravity.CENTER, 0, 0);
                        tost.show();

                    } else {

                        payInfo = new Bundle();
                        payInfo.putString("zje", jo.getString("zje"));
                        payInfo.putString("payCompany", payCompanyCode);
                        payInfo.putString("userCard", jo.getString("userCard"));
                        payInfo.putString("userName", jo.getString("hm"));
                        payInfo.putString("userAddr", "--");
                        payInfo.putString("year", jo.getString("year"));
                        payInfo.putString("arrearage", jo.getString("arrearage"));
                        payInfo.putString("discount", jo.getString("discount"));
                        payInfo.putString("lateFee", jo.getString("lateFee"));
                        payInfo.putString("perPrice", jo.getString("perPrice"));
                        payInfo.putString("payAmount", jo.getString("payAmount"));
                        payInfo.putString("HeMerchantOrder", "");
                        payInfo.putString("hm", jo.getString("hm"));
                        payInfo.putString("billNo", jo.getString("billNo"));
                        payInfo.putString("paymentTerm", jo.getString("paymentTerm"));
                        payInfo.putString("HERecordOrder", jo.getString("HERecordOrder"));
                        payInfo.putString("channel", "易生活app");
                        payInfo.putString("verify",jo.optString("verify"));

                        showBillDetailsByCode();
                        viewFlipper.showNext();
                        highlightTab(queryPage);


                    }

                } catch (Exception e) {

                }

            } else {
                showToast("请求出错，请稍后再试");
            }

        }

    }

    /**
     * Variant that reads every field with optString, so a missing key becomes an empty string
     * instead of aborting. A "none" result is reported as a network failure. A null result throws
     * inside the try and simply returns.
     */
    class BillQueryCallback implements ResultCallback {

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();


            JSONObject jo = null;
            try {
                if(result.equals("none")){
                    Toast.makeText(HeatFlowActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONTokener jsonParser = new JSONTokener(result);
                jo = (JSONObject) jsonParser.nextValue();

            } catch (Exception e) {

                e.printStackTrace();
                return;
            }


            try {
                String errorCode = jo.optString("actionErrors");

                if (errorCode != null && !"".equals(errorCode)) {

                    Toast tost = Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT);
                    tost.setGravity(Gravity.CENTER, 0, 0);
                    tost.show();

                } else {

                    // Compared with the detail callbacks, this adds "paymentCount" and omits
                    // discount and late fee, which matches showOweOnly hiding those rows.
                    payInfo = new Bundle();
                    payInfo.putString("zje", jo.optString("zje"));
                    payInfo.putString("payCompany", companyCode);
                    payInfo.putString("userCard", jo.optString("userCard"));
                    payInfo.putString("userName", jo.optString("hm"));
                    payInfo.putString("userAddr", "--");
                    payInfo.putString("year", jo.optString("year"));
                    payInfo.putString("arrearage", jo.optString("arrearage"));
                    payInfo.putString("paymentCount", jo.optString("paymentCount"));
                    payInfo.putString("perPrice", jo.optString("perPrice"));
                    payInfo.putString("payAmount", jo.optString("payAmount"));
                    payInfo.putString("HeMerchantOrder", "");
                    payInfo.putString("billNo", jo.optString("billNo"));
                    payInfo.putString("paymentTerm", jo.optString("paymentTerm"));
                    payInfo.putString("HERecordOrder", jo.optString("HERecordOrder"));
                    payInfo.putString("hm", jo.optString("hm"));
                    payInfo.putString("channel", "易生活app");
                    payInfo.putString("verify",jo.optString("verify"));

                    // Here the flip happens before the views are filled, the reverse of the detail
                    // callbacks.
                    viewFlipper.showNext();
                    highlightTab(queryPage);
                    showOweOnly();
                }

            } catch (Exception e) {

            }


        }

    }

    /**
     * Family-entry counterpart of BillQueryCallback. It stores payCompanyCode as "payCompany" and
     * renders through showOweOnlyByCode.
     */
    class FamilyBillOptCallback implements ResultCallback {

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();

            JSONObject jo = null;

            try {
                if(result.equals("none")){
                    Toast.makeText(HeatFlowActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONTokener jsonParser = new JSONTokener(result);
                jo = (JSONObject) jsonParser.nextValue();

            } catch (Exception e) {

                e.printStackTrace();
                return;
            }

            try {

                String errorCode = jo.optString("actionErrors");

                if(errorCode!=null&&!"".equals(errorCode)){

                    Toast tost=Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT);
                    tost.setGravity(Gravity.CENTER, 0, 0);
                    tost.show();

                }else{

                    payInfo = new Bundle();

                    payInfo.putString("zje", jo.optString("zje"));
                    payInfo.putString("payCompany", payCompanyCode);
                    payInfo.putString("userCard", jo.optString("userCard"));
                    payInfo.putString("userName", jo.optString("hm"));
                    payInfo.putString("userAddr", "--");
                    payInfo.putString("year", jo.optString("year"));
                    payInfo.putString("arrearage", jo.optString("arrearage"));
                    payInfo.putString("paymentCount", jo.optString("paymentCount"));
                    payInfo.putString("perPrice", jo.optString("perPrice"));
                    payInfo.putString("payAmount", jo.optString("payAmount"));
                    payInfo.putString("HeMerchantOrder", "");
                    payInfo.putString("billNo", jo.optString("billNo"));
                    payInfo.putString("paymentTerm", jo.optString("paymentTerm"));
                    payInfo.putString("HERecordOrder", jo.optString("HERecordOrder"));
                    payInfo.putString("hm", jo.optString("hm"));
                    payInfo.putString("channel", "易生活app");
                    payInfo.putString("verify",jo.optString("verify"));

                    viewFlipper.showNext();
                    highlightTab(queryPage);

                    showOweOnlyByCode();

                }

            } catch (Exception e) {

            }

        }

    }


    /**
     * Hides the soft keyboard, shows all detail rows and fills them from payInfo. Amounts get a "
     * 元" suffix, and empty discount, late fee or zje display as "0.00  元". payableAmount is then
     * set from zje: "120.5" gives 120.5 and the enabled button drawable, while "0" or an empty
     * value gives 0.0 and the disabled drawable.
     */
    private void showBillDetails() {

        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);
        if (payInfo != null) {

            shouldPayLayout.setVisibility(View.VISIBLE);
            lateFeeLayout.setVisibility(View.VISIBLE);
            benefitLayout.setVisibility(View.VISIBLE);
            owePeriodLayout.setVisibility(View.VISIBLE);

            userNoText.setText(payInfo.getString("userCard"));
            userNameText.setText(payInfo.getString("userName"));

            // Chooses the unit label by comparing payInfo's "payCompany" with the first unit name,
            // so this method expects a name there, as BillDetailCallback stores.
            if("济南热力集团有限公司".equals(payInfo.getString("payCompany"))){
                unitNameText.setText(("济南热力集团有限公司"));
                payCompanyName = "济南热力集团有限公司";
            }else{
                unitNameText.setText(("济南热电有限公司"));
                payCompanyName = "济南热电有限公司";
            }
            shouldPayText.setText(payInfo.getString("arrearage") + "  元");
            if (TextUtils.isEmpty(payInfo.getString("discount"))) {
                benefitText.setText("0.00  元");
            } else {
                benefitText.setText(payInfo.getString("discount") + "  元");
            }
            if (TextUtils.isEmpty(payInfo.getString("lateFee"))) {
                lateFeeText.setText("0.00  元");
            } else {
                lateFeeText.setText(payInfo.getString("lateFee") + "  元");
            }
            String oweStr = payInfo.getString("zje");
            if (TextUtils.isEmpty(oweStr)) {
                leftBalanceText.setText("0.00  元");
            } else {
                leftBalanceText.setText(StringUtils.formatDecimal(oweStr, 2)
                        + "  元");
            }
            // A non-numeric zje makes parseDouble throw. The exception propagates to the calling
            // callback, whose catch swallows it after the flip.
            payableAmount = TextUtils.isEmpty(oweStr) ? 0.0 : Double.parseDouble(oweStr);
            if (payableAmount > 0) {
                payButton.setBackgroundResource(R.drawable.roundcornertv);
            } else {
                payButton.setBackgroundResource(R.drawable.btnclickfalse);
            }
            payBalanceText.setText(payInfo.getString("arrearage"));
            owePeriodText.setText(payInfo.getString("year"));

        }
    }

    /**
     * Same rendering as showBillDetails, except the unit label comes from the payCompanyCode
     * field: "370101" gives the first name and anything else the second.
     */
    private void showBillDetailsByCode() {

        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);
        if (payInfo != null) {

            shouldPayLayout.setVisibility(View.VISIBLE);
            lateFeeLayout.setVisibility(View.VISIBLE);
            benefitLayout.setVisibility(View.VISIBLE);
            owePeriodLayout.setVisibility(View.VISIBLE);

            userNoText.setText(payInfo.getString("userCard"));
            userNameText.setText(payInfo.getString("userName"));

            if("370101".equals(payCompanyCode)){
                unitNameText.setText(("济南热力集团有限公司"));
                payCompanyName = "济南热力集团有限公司";
            }else{
                unitNameText.setText(("济南热电有限公司"));
                payCompanyName = "济南热电有限公司";
            }
            shouldPayText.setText(payInfo.getString("arrearage") + "  元");
            if (TextUtils.isEmpty(payInfo.getString("discount"))) {
                benefitText.setText("0.00  元");
            } else {
                benefitText.setText(payInfo.getString("discount") + "  元");
            }
            if (TextUtils.isEmpty(payInfo.getString("lateFee"))) {
                lateFeeText.setText("0.00  元");
            } else {
                lateFeeText.setText(payInfo.getString("lateFee") + "  元");
            }
            String oweStr = payInfo.getString("zje");
            if (TextUtils.isEmpty(oweStr)) {
                leftBalanceText.setText("0.00  元");
            } else {
                leftBalanceText.setText(StringUtils.formatDecimal(oweStr, 2)
                        + "  元");
            }
            payableAmount = TextUtils.isEmpty(oweStr) ? 0.0 : Double.parseDouble(oweStr);
            if (payableAmount > 0) {
                payButton.setBackgroundResource(R.drawable.roundcornertv);
            } else {
                payButton.setBackgroundResource(R.drawable.btnclickfalse);
            }
            payBalanceText.setText(payInfo.getString("arrearage"));
            owePeriodText.setText(payInfo.getString("year"));

        }
    }

    /**
     * Compact rendering that hides the pay-method row and the four detail rows, showing only the
     * account, name, unit and zje. showBillDetails later makes four of these rows visible again
     * but not the pay-method row.
     */
    private void showOweOnly() {

        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);
        if (payInfo != null) {

            userNoText.setText(payInfo.getString("userCard"));
            userNameText.setText(payInfo.getString("userName"));
            if("济南热力集团有限公司".equals(payInfo.getString("payCompany"))){
                unitNameText.setText(("济南热力集团有限公司"));
                payCompanyName = "济南热力集团有限公司";
            }else{
                unitNameText.setText(("济南热电有限公司"));
                payCompanyName = "济南热电有限公司";
            }

            payMethodLayout.setVisibility(View.GONE);
            shouldPayLayout.setVisibility(View.GONE);
            lateFeeLayout.setVisibility(View.GONE);
            benefitLayout.setVisibility(View.GONE);
            owePeriodLayout.setVisibility(View.GONE);
            String oweStr = payInfo.getString("zje");
            if (TextUtils.isEmpty(oweStr)) {
                leftBalanceText.setText("0.00  元");
            } else {
                leftBalanceText.setText(StringUtils.formatDecimal(oweStr, 2)
                        + "  元");
            }
            payBalanceText.setText(payInfo.getString("arrearage"));
            // The same zje-to-payableAmount rule as showBillDetails applies, so the pay click
            // still needs a positive amount.
            payableAmount = TextUtils.isEmpty(oweStr) ? 0.0 : Double.parseDouble(oweStr);
            if (payableAmount > 0) {
                payButton.setBackgroundResource(R.drawable.roundcornertv);
            } else {
                payButton.setBackgroundResource(R.drawable.btnclickfalse);
            }

        }
    }

    /**
     * Compact rendering for family entries, with the unit label chosen from payCompanyCode instead
     * of payInfo.
     */
    private void showOweOnlyByCode() {

        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);
        if (payInfo != null) {

            userNoText.setText(payInfo.getString("userCard"));
            userNameText.setText(payInfo.getString("userName"));
            if("370101".equals(payCompanyCode)){
                unitNameText.setText(("济南热力集团有限公司"));
                payCompanyName = "济南热力集团有限公司";
            }else{
                unitNameText.setText(("济南热电有限公司"));
                payCompanyName = "济南热电有限公司";
            }

            payMethodLayout.setVisibility(View.GONE);
            shouldPayLayout.setVisibility(View.GONE);
            lateFeeLayout.setVisibility(View.GONE);
            benefitLayout.setVisibility(View.GONE);
            owePeriodLayout.setVisibility(View.GONE);
            String oweStr = payInfo.getString("zje");
            if (TextUtils.isEmpty(oweStr)) {
                leftBalanceText.setText("0.00  元");
            } else {
                leftBalanceText.setText(StringUtils.formatDecimal(oweStr, 2)
                        + "  元");
            }
            payBalanceText.setText(payInfo.getString("arrearage"));
            payableAmount = TextUtils.isEmpty(oweStr) ? 0.0 : Double.parseDouble(oweStr);
            if (payableAmount > 0) {
                payButton.setBackgroundResource(R.drawable.roundcornertv);
            } else {
                payButton.setBackgroundResource(R.drawable.btnclickfalse);
            }

        }
    }

    /**
     * Turns a code into an index by subtracting 370101: "370101" gives 0 and "370102" gives 1. Any
     * other number is out of range for the array, and non-numeric input makes parseInt throw.
     */
    private String companyNameFromCode(String payCompanystr2) {

        String[]list = new String[]{"济南热力集团有限公司",
                "济南热电有限公司"};

        int mark;
        mark = Integer.parseInt(payCompanystr2) - 370101;

        return list[mark];
    }

    /**
     * Mirrors the header back button. It returns true for every key, so no key event reaches the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View temp = viewFlipper.getCurrentView();
            if (temp == payPage) {
                viewFlipper.showPrevious();
                this.highlightTab(temp);
                familyList.clear();
                showLoadingDialog();
                requestFamilyList();
            } else {
                finish();
            }
        }

        return true;
    }

    /**
     * Applies results from the history and selector screens. Only an OK result changes any state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode ==REQUEST_USER_SELECT&& resultCode == Activity.RESULT_OK) {
            // Copies the chosen number into the field and marks only that entry as checked. The
            // cursor is then moved to the end of the text.
            int position = data.getIntExtra("position", 0);
            userNoEdit.setText(numberList.get(position).name);
            for (int i = 0; i < numberList.size(); i++) {
                if (i == position) {
                    numberList.get(i).checked = true;
                } else {
                    numberList.get(i).checked = false;
                }
            }
            userNoEdit.setSelection(userNoEdit.getText().toString().length());
        }
        // The unit result replaces the city text and rebuilds unitNames from the fixed array, so
        // the list always holds the array's names in order.
        if(requestCode==REQUEST_UNIT&&resultCode== Activity.RESULT_OK){
            String unitstr=data.getStringExtra("unitstr");
            selectedUnitPosition=data.getStringExtra("postion");
            if(unitstr!=null){
                cityText.setText(unitstr);
                unitNames.clear();
                for(int currentPostion=0;currentPostion<unitNameArray.length;currentPostion+=1){
                    unitNames.add(unitNameArray[currentPostion]);
                }
            }
        }
        // The chosen name becomes selectedUnit, and null is turned into "". queryBill later
        // matches this string against the unit map keys.
        if(requestCode==REQUEST_DEPARTMENT&&resultCode==Activity.RESULT_OK){
            selectedUnit=data.getStringExtra("unitstr");
            departmentPosition=data.getStringExtra("postion");
            if(selectedUnit==null){
                selectedUnit="";
            }
            unitText.setText(selectedUnit);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the family list whenever the screen comes back into view, for example after
     * returning from the payment page. The list is cleared first because the callback appends.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        familyList.clear();
        showLoadingDialog();
        requestFamilyList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
        }
    }

    /**
     * Parses "fList" into FamilyInfoBean entries appended to familyList, then builds a fresh
     * adapter and attaches it. The header row is shown only when at least one entry exists.
     */
    class FamilyListCallback implements ResultCallback {     //家庭号列表callback

        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            // A "none" result shows an error view whose retry restarts the number-history request,
            // which chains back into this list request. There is no return here, but "none" fails
            // the "{" check below, so nothing else runs.
            if ("none".equals(result)) {
                showError(-1, getString(R.string.no_return_data_error), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        new AsyncHttpRequest(HeatFlowActivity.this).get2(ServerUrls.getInstance().jsonHeatLoginUrl(),
                                "", new NumberListCallback());
                    }
                });
            }
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The presence of the "actionErrors" key, whatever its value, is enough to
                    // show "message" as a toast and stop.
                    if (jsonObject.has("actionErrors")) {
                        showToast(jsonObject.getString("message"));
                        return;
                    }

                    hideError();

                    visibleFlag = prefs.getBoolean("isVisible", false);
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
                        familyInfoBean.setShow(visibleFlag);
                        familyList.add(familyInfoBean);
                    }
                    if (familyList.size() != 0) {
                        listHeaderLayout.setVisibility(View.VISIBLE);
                    } else {
                        listHeaderLayout.setVisibility(View.GONE);
                    }
                    familyAdapter = new FamilyListAdapter(queryPage.getContext(), familyList,
                            listHeaderLayout, headerEditText, "heat");

                    familyListView.setAdapter(familyAdapter);
                    familyAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Calls requestFamilyList before looking at the result, so the family list loads even when the
     * history request fails. Each "number" in "numList" is appended unchecked to numberList.
     */
    class NumberListCallback implements ResultCallback {

        @Override
        public void callBack(String result) {

            hideLoading();
            requestFamilyList();

            JSONTokener jsonParser;
            if (result != null && result.startsWith("{")) {
                try {
                    jsonParser = new JSONTokener(result);
                    JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                    JSONArray jsonArray = jsonObject.getJSONArray("numList");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                        BankItem hi = new BankItem();
                        hi.name = jsonObject2.getString("number");
                        hi.checked = false;
                        numberList.add(hi);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Reacts to the payment-finished broadcast. A true "succ" extra opens the award dialog.
     * Otherwise a failure dialog offers to close the screen or go back to the query page with the
     * account field cleared.
     */
    private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.syncomni.elifechargefinish")) {
                intent.getExtras().getString("msg");
                boolean su = intent.getExtras().getBoolean("succ");
                if (su) {
                    showAwardDialog();
                } else {
                    showConfirmDialog("","缴费失败","完成","继续缴费",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            HeatFlowActivity.this.finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            View temp = viewFlipper.getCurrentView();
                            if (temp == payPage) {
                                viewFlipper.showPrevious();
                                highlightTab(temp);
                            }
                            userNoEdit.setText("");
                            dialog.dismiss();
                        }
                    });
                }

            }
        }

    };

    /**
     * Starts true, so a query works without first tapping the checkbox.
     */
    boolean agreementAccepted = true;

    /**
     * userNo and companyCode are set by queryBill. payInfo stays null until a query callback
     * succeeds, and every show method checks it for null.
     */
    String userNo = null;
    String companyCode = null;
    Bundle payInfo = null;

    /**
     * Reads the cached bind flag, treating a missing value as false. It then shows a
     * non-cancelable dialog, so the user must pick one of its actions. "Success" closes the
     * screen, "continue" returns to the query page with the account field cleared, and the award
     * text opens the award screen or the bind screen.
     */
    public CommonDialog showAwardDialog(){
        final boolean isEasylifeBind
                = (CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE") == null) ? false : (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE");
        final CommonDialog dialog = new CommonDialog(this);
        View view = LayoutInflater.from(this).inflate(
                R.layout.heat_dialog, null);
        dialog.setContentView(view);
        final Button btnOk = (Button) view.findViewById(R.id.btn_heat_success);
        final Button btnContinue = (Button) view.findViewById(R.id.btn_heat_continue);
        final TextView mTVAward = (TextView) view.findViewById(R.id.tv_heat_award);
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        btnContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View temp = viewFlipper.getCurrentView();
                if (temp == payPage) {
                    viewFlipper.showPrevious();
                    highlightTab(temp);
                }
                userNoEdit.setText("");
                dialog.dismiss();
            }
        });
        mTVAward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEasylifeBind) {
                    Intent intent = new Intent(HeatFlowActivity.this, HeatAwardActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // When the bind flag is false, two AppConstant globals are set to this package
                    // and the award activity's simple name before BindElifeActivity starts. This
                    // screen stays open in that case.
                    AppConstant.ACTIVITY_PACKAGE="com.elvitor.easylife.activity.pay";
                    AppConstant.sessionKey="HeatAwardActivity";
                    Intent intent = new Intent(HeatFlowActivity.this, BindElifeActivity.class);
                    intent.putExtra("content", AppConstant.userId);
                    intent.putExtra("tip", getString(R.string.tip_for_union));
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
