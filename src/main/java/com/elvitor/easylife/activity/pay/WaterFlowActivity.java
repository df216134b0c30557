/*
 * Runs a two-page water-bill payment flow held in a ViewFlipper: a query page where the user types
 * or picks an account number, and a confirm page that shows the bill the server returns. At
 * startup it requests the user's past account numbers, and that callback then requests the saved
 * family accounts for the list on the query page. A query button tap or a list row tap sends a
 * bill query. Its JSON reply fills payBundle and flips to the confirm page. Paying hands payBundle
 * to the web payment screen, and the outcome comes back as a broadcast that opens a
 * finish-or-continue dialog.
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

public class WaterFlowActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request codes compared in onActivityResult against results from the city and unit pickers.
     */
    public static final int REQUEST_CITY = 1002;
    public static final int REQUEST_UNIT = 1003;

    public static final int REQUEST_SELECT_ITEM = 1006;
	/**
	 * Used when opening HistoryFlowActivity. The chosen row's index comes back under the
	 * "position" extra.
	 */
	private static int REQUEST_SELECT_USER = 1001;

    /**
     * Editor for the "lifepay" preferences. initViews commits "isedit" as false and "isVisible" as
     * true, and FamilyListCallback reads "isVisible" back.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Holds queryView at index 0 and confirmView at index 1, in the order initViews adds them.
     * With exactly two children, showNext and showPrevious always switch to the other page.
     */
    private ViewFlipper flipper;
    private View queryView;
    private View confirmView;

    private LinearLayout queryLayout;
    private LinearLayout payLayout;
    private TableRow queryLineRow;
    private TableRow payLineRow;
    TextView tipText;
    LinearLayout checkedImage;
    TextView checkedText;

    //查询界面
    EditText userNoInput;
    EditText payInput;
    TextView queryButton;

    //查询历史
    private TextView hisTextView;

    private EditText familyNameInput;
    private MyListView elecListView;
    private FamilyListAdapter familyAdapter;
    private LinearLayout listHeader;
    private TextView headerEditText;
    private SharedPreferences prefs;
    /**
     * Gate for queryBill. It starts true and flips on each checkedimg click.
     */
    boolean agreed = true;

    //用户选城市
    TextView citySpinnerText;
    TextView unitSpinnerText;

    
    LinearLayout areaLayout;
    LinearLayout departmentLayout;

    String payCompany;

    //确认界面
    TextView userNoText;
    TextView userNameText;
    TextView userAddrText;
    TextView oweBalanceText;
    TextView statusText;
    TextView payQueryButton;
    /**
     * Set from the "zje" field in fillBillInfo. The pay button does nothing unless this is above
     * zero.
     */
    Double oweAmount = 0.0;

    /**
     * Filled by NumberListCallback, passed whole to the history screen, and its checked flags are
     * rewritten when a history row is chosen.
     */
    ArrayList<BankItem> numberList = new ArrayList<BankItem>();

    /**
     * Both are seeded from companyNames in initViews. unitNames[0] becomes the initial text of the
     * unit selector.
     */
    HashMap<String,String> unitMap = new HashMap<String,String>();
    ArrayList<String> unitNames = new ArrayList<String>();

    /**
     * Replaced by the "postion" extra returned from the city and unit pickers.
     */
    String cityPosition = "0"; //选定的市的位置
    String unitPosition = "0"; //选定的单位的位置


    String[] companyNames = {"济南水务集团有限公司", };
	
    
    /**
     * FamilyListCallback only appends to this list, so every reload path clears it first.
     */
    private List<FamilyInfoBean> familyList = new ArrayList<FamilyInfoBean>();
    /**
     * Copied into each FamilyInfoBean's show flag when the family list loads.
     */
    private boolean showFamilyInfo = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_flow);

        initViews();

        // Listens for the payment-finished broadcast that drives the result dialog. It is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
        registerAppReceiver(confirmReceiver, filter);

    }

    public void initViews(){
        setTitleText("水费");
        flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

        // Each company name maps to itself.
        for(int i=0;i<companyNames.length;i++){
            unitMap.put(companyNames[i], companyNames[i]);
            unitNames.add(companyNames[i]);
        }

        // commit writes synchronously, so the "isVisible" value set below is in place before
        // FamilyListCallback reads it.
        prefs = getSharedPreferences("lifepay", 0);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isedit", false);
        prefsEditor.commit();

        // Both pages are inflated without a parent and attached to the flipper below. The add
        // order fixes which page is index 0.
        queryView = getLayoutInflater().inflate(R.layout.activity_water, null);
        confirmView = getLayoutInflater().inflate(R.layout.activity_water_confirm, null);

        //设置tab
        queryLayout = (LinearLayout) findViewById(R.id.query_layout);
        payLayout = (LinearLayout) findViewById(R.id.pay_layout);
        queryLineRow = (TableRow) findViewById(R.id.line_query);
        payLineRow = (TableRow) findViewById(R.id.line_pay);
        checkedImage = (LinearLayout)findViewById(R.id.checkedimg);
        // The checkbox text lives inside queryView, while checkedImage is looked up in the
        // activity layout.
        checkedText = (TextView)queryView.findViewById(R.id.checkedtv);

        flipper.addView(queryView);
        flipper.addView(confirmView);

        queryLayout.setOnClickListener(this);
        payLayout.setOnClickListener(this);

        userNoInput = (EditText) queryView.findViewById(R.id.userNo);
        queryButton = (TextView)queryView.findViewById(R.id.tv_query);
        hisTextView=(TextView) queryView.findViewById(R.id.his_tv);
        familyNameInput = (EditText)queryView.findViewById(R.id.et_family_name);
        elecListView = (MyListView)queryView.findViewById(R.id.elec_list_view);
        listHeader = (LinearLayout)queryView.findViewById(R.id.ll_item_header);
        headerEditText = (TextView)queryView.findViewById(R.id.lv_header_edit);

        // The city and unit selectors come from the activity layout, not from queryView.
        citySpinnerText = (TextView)findViewById(R.id.citySpinner);
        citySpinnerText.setText("济南");
        unitSpinnerText = (TextView)findViewById(R.id.unitSpinner);
        unitSpinnerText.setText(unitNames.get(0));
        areaLayout = (LinearLayout)findViewById(R.id.ll_area);
        departmentLayout= (LinearLayout) findViewById(R.id.ll_department);
        
        areaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		departmentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
        //用户信息确认
        userNoText = (TextView)confirmView.findViewById(R.id.tv_userno);
        userNameText = (TextView)confirmView.findViewById(R.id.tv_username);
        userAddrText = (TextView)confirmView.findViewById(R.id.tv_useraddr);
        oweBalanceText = (TextView)confirmView.findViewById(R.id.tv_owebalance);
        payQueryButton = (TextView)confirmView.findViewById(R.id.tv_pay_query);

        // The title back button leaves the confirm page for the query page and reloads the family
        // list. On the query page it closes the activity. isFastClick drops rapid repeat taps.
        this.setBackClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 防止多次连续点击

                if(AppUtil.isFastClick()){
                    return;
                }

                View temp = flipper.getCurrentView();
                if(temp == confirmView){
                    flipper.showPrevious();
                    // temp is the page being left. Passing confirmView makes updateTabHighlight
                    // mark the query tab line.
                    updateTabHighlight(temp);
                    // Cleared before the reload because the callback appends rows.
                    // showLoadingDialog is dismissed in FamilyListCallback.
                    familyList.clear();
                    showLoadingDialog();
                    queryFamilyList();
                }
                else
                    finish();
            }
        });
        // The click position is used directly as an index into familyList.
        elecListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
           
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				queryFamilyItem(position);
			}
        });

        hisTextView.setOnClickListener(this);
        prefsEditor.putBoolean("isVisible", true);
        prefsEditor.commit();
        showLoading();
        // The number-list callback starts queryFamilyList itself, so the family list always loads
        // after this reply arrives, whatever the reply holds.
        new AsyncHttpRequest(this).get2( ServerUrls.getInstance().jsonWaterLoginUrl(), "", new NumberListCallback());

    }

    /**
     * Parameters are name and value pairs, each followed by "#,#". This call sends
     * "paySort#,#water#,#", and FamilyListCallback handles the reply.
     */
    public void queryFamilyList(){
        StringBuilder params = new StringBuilder();
        params.append("paySort" + "#,#");
        params.append("water" + "#,#");
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryFamilyNumUrl(), params
                .toString(), new FamilyListCallback());
    }

    /**
     * Shared click handler for the tabs, the history link, the query and pay buttons, the
     * agreement checkbox and the agreement link. isFastClick drops rapid repeats.
     */
    @Override
    public void onClick(View v) {
        if(AppUtil.isFastClick()){
            return;
        }

        View temp = flipper.getCurrentView();
        if(v == queryLayout){
            // Tapping the tab of the page not shown calls showNext, which with two pages lands on
            // the tapped page. The old page is passed on for highlighting.
            if (temp != queryView){
                flipper.showNext();
                updateTabHighlight(temp);
            }
        }else if(v == payLayout){
            if (temp != confirmView){
                flipper.showNext();
                updateTabHighlight(temp);
            }
        }
        // Checked separately from the tab branch above. The history screen opens only when at
        // least one past number was loaded.
        if (v.getId() == R.id.his_tv) {
            if (numberList.size() > 0) {
                Intent intent = new Intent(this, HistoryFlowActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("history", numberList);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_SELECT_USER);
            } else {
                showToast("暂无缴费历史");
            }
        }else if(v.getId() == R.id.tv_query){

            // A bill query runs only while the agreement box is ticked.
            if(agreed){
                queryBill();
            }
            else
                Toast.makeText(this, "您没有同意自助缴费服务协议，请仔细阅读选择同意后缴费", Toast.LENGTH_SHORT).show();

        }else if(v.getId() == R.id.tv_pay_query){

            // Sends the last successful bill result to WebEcpay together with the confirm-pay URL
            // as "action". The outcome returns through confirmReceiver.
            if(oweAmount > 0){
                Intent intent = new Intent();
                intent.setClass(this, WebEcpay.class);
                intent.putExtra("payInfo", payBundle);
                intent.putExtra("action", ServerUrls.getInstance().jsonConfirmPayWaterUrl());
                startActivity(intent);

            }

        }else if(v.getId() == R.id.checkedimg){

            // Toggles agreement state and swaps the checkbox drawable to match.
            if(agreed){
                agreed = false;
                checkedText.setBackgroundDrawable(getResources().getDrawable(R.drawable.uncheckedimg));
            }
            else{
                agreed = true;
                checkedText.setBackgroundDrawable(getResources().getDrawable(R.drawable.checked));
            }

        }else if(v.getId() == R.id.tv_pay_agreement){
            Intent intent = new Intent(this,PaymentAgreementActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Takes the page being left. For confirmView, the first branch marks the query line with
     * mcline1. For queryView, the first test fails and the second passes, which marks the pay line
     * instead.
     */
    private void updateTabHighlight(View temp){
        if(temp != queryView){
            queryLineRow.setBackgroundResource(R.color.mcline1);
            payLineRow.setBackgroundResource(R.color.mcline0);
        }
        else if(temp != confirmView){
            payLineRow.setBackgroundResource(R.color.mcline1);
            queryLineRow.setBackgroundResource(R.color.mcline0);
        }

    }
    /**
     * Last account number read by queryBill.
     */
    String userNo = null;
    /**
     * Rejects an empty number and refocuses the input. For number 123, an empty family name and a
     * chosen city, the parameters are "gsh#,#123#,#channel#,#易生活app#,#familyName#,#我家#,#city#,#"
     * followed by the city name. The last value has no trailing separator.
     */
    private void queryBill(){

        userNo = userNoInput.getText().toString();
        if(userNo.equals("")){
            Toast.makeText(this, "缴费户号不能为空，请输入！", Toast.LENGTH_SHORT).show();
            userNoInput.requestFocus();
            return;
        }

        showLoadingDialogWithMessage("正在查询……");

        StringBuilder params = new StringBuilder();
        params.append("gsh" + "#,#");
        params.append( userNo + "#,#");	//	户号
        params.append("channel" + "#,#");
        params.append("易生活app" + "#,#");
        params.append("familyName" + "#,#");
        // A blank family name is sent as the default name.
        if(TextUtils.isEmpty(familyNameInput.getText().toString()))
            params.append("我家" + "#,#");
        else
            params.append(familyNameInput.getText().toString() + "#,#");
        params.append("city" + "#,#");
        params.append("" + citySpinnerText.getText().toString());//	市名称
        
       
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryWaterUrl(), params
                .toString(), new BillQueryCallback());
    }

    /**
     * Re-queries the bill for a saved family row using its stored payNo and city. It sends no
     * familyName pair, and it sends nothing but a toast when the network check fails.
     */
    private void queryFamilyItem(int index){
        if(SignVerifier.isNetworkConnected(getBaseContext())){
            showLoadingDialogWithMessage("正在查询……");
            StringBuilder params = new StringBuilder();
    		String paramName = "gsh";
    		// index must be a valid position in familyList, which holds the rows the adapter
    		// shows.
    		String paramValue = familyList.get(index).getPayNo() + "#,#";
    		params.append(paramName + "#,#");
    		params.append(paramValue);
    		paramName = "channel";
    		paramValue = "易生活app#,#";
    		params.append(paramName + "#,#");
    		params.append(paramValue);
    		paramName = "city";
    		paramValue = "" + familyList.get(index).getCity();
    		params.append(paramName + "#,#");
    		params.append(paramValue);
            new AsyncHttpRequest(this).get2(ServerUrls.getInstance().jsonQueryWaterUrl(), params
            		.toString(), new BillQueryCallback());
        }else{
        	showToast(getString(R.string.no_network_connection));

        }
    }


    // 返回的结果数据
    Bundle payBundle = null;
    /**
     * Parses a bill query reply. Anything null or not starting with "{" only shows the generic
     * error toast.
     */
    class BillQueryCallback implements AsyncHttpRequest.ResultCallback{

        @Override
        public void callBack(String arg0) {
        	dismissLoadingDialog();
            if (arg0 != null && arg0.startsWith("{")) {
                try {
                    JSONTokener jsonParser = new JSONTokener(arg0);
                    JSONObject jo = (JSONObject) jsonParser.nextValue();

                    // 返回 actionErrors 时直接提示错误信息
                    try {
                    	// optString gives "" for a missing key, so an absent or empty
                    	// "actionErrors" selects the success branch.
                    	String errorCode = jo.optString("actionErrors");
                    	if (errorCode != null && !"".equals(errorCode)) {
                    		Toast tost=Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT);
                    		tost.setGravity(Gravity.CENTER, 0, 0);
                    		tost.show();
                    	}else{
                    		// getString throws for any missing field. The exception is caught and
                    		// logged below, the page is not flipped, and payBundle keeps the newly
                    		// created bundle.
                    		payBundle = new Bundle();
                            payBundle.putString("zje", jo.getString("zje"));
                            payBundle.putString("gsh", jo.getString("gsh"));
                            // payCompany stays null until a unit is returned under REQUEST_UNIT.
                            payBundle.putString("payCompany", payCompany);
                            payBundle.putString("hm", jo.getString("hm"));
                            payBundle.putString("userAddr", "--");
                            payBundle.putString("billNo", jo.getString("billNo"));
                            payBundle.putString("paymentTerm", jo.getString("paymentTerm"));
                            payBundle.putString("payAmount", jo.getString("payAmount"));
                            payBundle.putString("suo", jo.getString("suo"));
                            payBundle.putString("WSuo", jo.getString("WSuo"));
                            payBundle.putString("channel", "易生活app");
                            // Unlike the fields above, a missing "verify" becomes "" instead of
                            // throwing.
                            payBundle.putString("verify", jo.optString("verify"));
                            dismissLoadingDialog();
                            // Moves from the query page to the confirm page. Passing queryView
                            // makes updateTabHighlight mark the pay line.
                            flipper.showNext();
                            updateTabHighlight(queryView);
                            fillBillInfo();
                    		
                    	}
                    	
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else{
                showToast("请求出错，请稍后再试");
            }

        }
    }

    /**
     * Hides the keyboard and copies payBundle into the confirm page. It is called only from
     * BillQueryCallback, so a NumberFormatException from parseDouble is caught there.
     */
    private void fillBillInfo(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNoText.getWindowToken(), 0);

        if(payBundle != null ){
            userNoText.setText(payBundle.getString("gsh"));
            userNameText.setText(payBundle.getString("hm"));
            userAddrText.setText(payBundle.getString("userAddr"));
            String oweStr = payBundle.getString("zje");
            oweBalanceText.setText(oweStr+"  元");


            // For "zje" of "35.20", oweAmount is 35.2 and the button gets the active background.
            // For "0.00", it gets the disabled one and the pay tap is ignored.
            oweAmount = Double.parseDouble(oweStr);
            if(oweAmount > 0){
                payQueryButton.setBackgroundResource(R.drawable.roundcornertv);
            }
            else
                payQueryButton.setBackgroundResource(R.drawable.btnclickfalse);
        }
    }

    /**
     * Back mirrors the title back button, without the fast-click guard. The method returns true
     * for every key code, so it consumes every key event it receives.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View temp = flipper.getCurrentView();
            if(temp == confirmView){
                flipper.showPrevious();
                updateTabHighlight(temp);
                familyList.clear();
                showLoadingDialog();
                queryFamilyList();
            }else{
                finish();
            }
        }

        return true;
    }

    /**
     * Reacts to the payment-finished broadcast and reads the "succ" extra. Both outcomes offer the
     * same two choices: the first closes the activity, and the second returns to the query page
     * and clears the account number.
     */
    private BroadcastReceiver confirmReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.syncomni.elifechargefinish")){
                // getExtras must be non-null for this broadcast, since it is dereferenced without
                // a check.
                String msg = (String)intent.getExtras().getString("msg");
                boolean su = (boolean)intent.getExtras().getBoolean("succ");
                if(su)
                    showConfirmDialog("", "缴费成功", "完成", "继续缴费", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WaterFlowActivity.this.finish();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            View temp = flipper.getCurrentView();
                            if(temp == confirmView){
                                flipper.showPrevious();
                                updateTabHighlight(temp);
                            }
                            userNoInput.setText("");
                            dialog.dismiss();
                        }
                    });
                else{
                    showConfirmDialog("", "缴费失败", "完成", "继续缴费", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WaterFlowActivity.this.finish();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            View temp = flipper.getCurrentView();
                            if(temp == confirmView){
                                flipper.showPrevious();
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
     * Handles the past-numbers reply. It starts the family-list request first, so that request
     * runs even when this reply fails to parse.
     */
    class NumberListCallback implements AsyncHttpRequest.ResultCallback{

        @Override
        public void callBack(String arg0) {
            hideLoading();
            queryFamilyList();
            if (arg0 != null && arg0.startsWith("{")) {

                try {
                    JSONTokener jsonParser = new JSONTokener(arg0);
                    JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                    JSONArray jsonArr= jsonObject.getJSONArray("numList");
                    // Each "number" becomes an unchecked BankItem appended to numberList. The list
                    // is never cleared here, so a repeated call appends the numbers again.
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject temp = (JSONObject) jsonArr.opt(i);
                        BankItem item = new BankItem();
                        item.name = temp.getString("number");
                        item.checked = false;
                        numberList.add(item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Puts the chosen history number in the input, marks only that entry as checked, and moves
        // the cursor to the end.
        if(requestCode==REQUEST_SELECT_USER){

            if (resultCode == RESULT_OK) {
                // A missing "position" falls back to 0, which still needs numberList to be
                // non-empty.
                int position = data.getIntExtra("position", 0);
                userNoInput.setText(numberList.get(position).name);

                for(int i=0;i<numberList.size();i++){
                    if(i == position )
                        numberList.get(i).checked = true;
                    else
                        numberList.get(i).checked = false;
                }
                userNoInput.setSelection(userNoInput.getText().toString().length());
            }
        }
        if(requestCode==REQUEST_CITY){

            if (resultCode == RESULT_OK) {
                String unitstr = data.getStringExtra("unitstr");
                // The extra key "postion" has to match the key the picker sends.
                cityPosition = data.getStringExtra("postion");
                if(null != unitstr){
                    citySpinnerText.setText(unitstr);

                    // A city change resets the unit choices to a single entry.
                    unitNames.clear();
                    unitNames.add("济南水务集团有限公司");
                }
            }
        }
        if(requestCode==REQUEST_UNIT){

            if (resultCode == RESULT_OK) {
                payCompany = data.getStringExtra("unitstr");
                unitPosition = data.getStringExtra("postion");
                // A null unit becomes "", so the selector shows empty text.
                if(null == payCompany)
                    payCompany = "";
                unitSpinnerText.setText(payCompany);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Coming back to this activity reloads the family list. The list is cleared first because the
     * callback appends.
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
        if(confirmReceiver != null)
            unregisterReceiver(confirmReceiver);
    }

    /**
     * A literal "none" reply shows an error panel whose retry re-sends the past-numbers request,
     * which in turn chains a new family-list request.
     */
    class FamilyListCallback implements AsyncHttpRequest.ResultCallback{

		@Override
		public void callBack(String responeResult) {
			dismissLoadingDialog();
			
			if("none".equals(responeResult)){
				showError(-1, getString(R.string.no_return_data_error),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showLoadingDialog();
								new AsyncHttpRequest(WaterFlowActivity.this).get2(ServerUrls.getInstance().jsonWaterLoginUrl(), "", new NumberListCallback());
							}
						});
			}
			
			if (responeResult != null && responeResult.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(responeResult);
					// An "actionErrors" key ends the load with the server's "message" text,
					// leaving the list and the error panel as they were.
					if(jsonObject.has("actionErrors")){
						showToast(jsonObject.getString("message"));
						return;
					}
					hideError();
					showFamilyInfo = prefs.getBoolean("isVisible", false);
					JSONArray jsonArray = jsonObject.getJSONArray("fList");
					// optString turns every missing field into "". Each bean takes the show flag
					// read from preferences just above.
					for (int i = 0; i < jsonArray.length(); i++) {
						FamilyInfoBean bean = new FamilyInfoBean();
						JSONObject jo = (JSONObject) jsonArray.get(i);
						bean.setFamilyName(jo.optString("familyName"));
						bean.setPayNo(jo.optString("payNo"));
						bean.setPayName(jo.optString("payName"));
						bean.setIdNo(jo.optString("idNo"));
						bean.setCity(jo.optString("city"));
						bean.setPaySort(jo.optString("paySort"));
						bean.setPayType(jo.optString("payType"));
						bean.setPayUnit(jo.optString("payUnit"));
						bean.setUserId(jo.optString("userId"));
						bean.setShow(showFamilyInfo);
						familyList.add(bean);
					}
					// The header appears only when at least one family row exists.
					if(familyList.size() != 0){
						listHeader.setVisibility(View.VISIBLE);
					}else {
						listHeader.setVisibility(View.GONE);
					}
					// A new adapter is built for every load, which discards the previous one.
					familyAdapter = new FamilyListAdapter(queryView.getContext(),familyList,listHeader,headerEditText,"water");
					elecListView.setAdapter(familyAdapter);
					familyAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
	
		}

    }



}
