/*
 * Runs a two-page cable TV bill payment flow inside a ViewFlipper: a query page looks up an
 * account by number and city or from a saved family list, and a confirm page shows the returned
 * bill and opens WebEcpay with the amount. Requests go through AsyncHttpRequest.get2 with
 * parameters packed as alternating keys and values joined by the #,# separator, and the callbacks
 * parse the JSON reply. A successful bill query stores the bill fields in payInfo, fills the
 * confirm page and flips to it, and the pay button later reads that bundle. The family list is
 * reloaded on back navigation and on restart, and a broadcast receiver shows a result dialog when
 * payment reports completion.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CableTVFlowActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Holds queryView as child 0 and confirmView as child 1, so with two children showNext and
	 * showPrevious both toggle between the pages.
	 */
	private ViewFlipper viewFlipper;

	private View queryView;
	private View confirmView;

	private LinearLayout queryTab;
	private LinearLayout payTab;
	private TableRow queryTabLine;
	private TableRow payTabLine;

	// 查询界面
	EditText userNumEdit;
	TextView queryButton;
	TextView chargeCityText;
	LinearLayout agreementCheckLayout;
	LinearLayout userNameLayout;
	TextView agreementCheckText;

	private EditText familyNameEdit;
	private MyListView familyListView;
	/**
	 * FamilyListCallback appends entries and never clears this list, so each caller of
	 * loadFamilyList clears it first to avoid duplicates; list positions match the rows clicked in
	 * familyListView.
	 */
	private List<FamilyInfoBean> familyList = new ArrayList<FamilyInfoBean>();
	private FamilyListAdapter familyAdapter;
	private LinearLayout familyHeaderLayout;
	private TextView familyHeaderEdit;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
	private String userName;
	private String userAddr;
	
	TextView  userNumText;
	TextView  userNameText;
	TextView  userAddrText;
	TextView  oweBalanceText;
	TextView  myBalanceText;
	TextView  unitNameText;
	TextView  payQueryButton;
	
	EditText  payAmountEdit;
	LinearLayout payMethodLayout;
	/**
	 * Owed amount parsed from the bill reply; the pay button rejects any amount below it, and it
	 * stays 0.0 until a bill has been shown.
	 */
	Double owedAmount=0.0;
	LinearLayout  departmentLayout;
	LinearLayout  areaLayout;
	
	/**
	 * Entries are read by the position returned with selectRequestCode, and the chosen entry is
	 * flagged checked.
	 */
	ArrayList<BankItem> selectItems = new ArrayList<BankItem>();

	/**
	 * The two request codes tell the city picker result apart from the item picker result in
	 * onActivityResult.
	 */
	public  final  static  int cityRequestCode = 1002;
	private static int selectRequestCode = 1001;
	
	/**
	 * Null until the city picker returns; queryUserBill then falls back to 济南, the same default
	 * that chargeCityText shows.
	 */
	private String selectedCity;
	
    /**
     * Maps each city name to its area code, built from cityNames and cityCodes in initViews.
     */
    HashMap<String, String>   areaCodeMap=new HashMap<String, String>();
	ArrayList<String> areaNames = new ArrayList<String>();
	/**
	 * Index of the chosen city kept as a string, sent to SelectSpinnerActivity under the extra key
	 * postion and overwritten by the value it returns under the same key.
	 */
	String cityPosition="0";
	String defaultPosition="0";
	
	/**
	 * Parallel to cityCodes: the name at index i pairs with the code at the same index, for
	 * example 青岛 at index 1 with QD, so both arrays must keep the same length and order.
	 */
	String[] cityNames={"济南","青岛","淄博","东营","烟台","潍坊","济宁","泰安","威海","日照","滨州","德州","聊城","临沂","菏泽","莱芜","历城" };
	String[] cityCodes={"JS",      "QD",  "ZB",   "DY",  "YT",   "WF",    "JN",   "TA" ,  "WH", "RZ", "BZ", "DZ", "TC", "LY", "HZ", "LW", "LC"};

	/**
	 * Copied from the isVisible preference on each family list load and set as the show flag of
	 * every entry.
	 */
	private boolean familyVisible = false;
	/**
	 * Starts true, so a query works without touching the agreement toggle; the checkedimg click
	 * flips it.
	 */
	boolean agreementChecked = true;

	String  userNo=null;
    String  areaCode;
	/**
	 * Bill fields from the last successful query; null until then, and the pay button starts no
	 * payment while it is null.
	 */
	Bundle  payInfo=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_flow);
		initViews();

		// payFinishReceiver is set by a field initializer, so it already exists here; onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
		registerAppReceiver(payFinishReceiver, filter);
	}
	
	public  void initViews(){

		setTitleText("有线电视费");

		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

		// Fills the name-to-code map and the name list from the two parallel arrays.
		for(int i=0;i<cityNames.length;i++) {
			areaCodeMap.put(cityNames[i], cityCodes[i]);
			areaNames.add(cityNames[i]);
		}
		
        // Resets the isedit flag in the lifepay preferences each time the activity is created;
        // commit writes synchronously.
        prefs = getSharedPreferences("lifepay", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isedit", false);
        prefsEditor.commit();

		queryView = getLayoutInflater().inflate(R.layout.activity_cabletv, null);
		confirmView = getLayoutInflater().inflate(R.layout.activity_cabletv_confirm, null);

		queryTab = (LinearLayout) findViewById(R.id.query_layout);
		payTab = (LinearLayout) findViewById(R.id.pay_layout);
		queryTabLine = (TableRow) findViewById(R.id.line_query);
		payTabLine = (TableRow) findViewById(R.id.line_pay);

		// Adding both pages to the flipper attaches them to the content view, which is why the
		// activity-level findViewById calls below can reach views from either inflated layout;
		// those calls must stay after these two lines.
		viewFlipper.addView(queryView);
		viewFlipper.addView(confirmView);

		queryTab.setOnClickListener(this);
		payTab.setOnClickListener(this);

		userNumEdit = (EditText)queryView.findViewById(R.id.et_user_num);
		queryButton = (TextView) queryView.findViewById(R.id.tv_query);
		chargeCityText = (TextView) queryView.findViewById(R.id.tv_charge_city);
		agreementCheckLayout = (LinearLayout) findViewById(R.id.checkedimg);
		userNameLayout = (LinearLayout) findViewById(R.id.ll_user_name);
		agreementCheckText = (TextView) queryView.findViewById(R.id.checkedtv);

		familyNameEdit = (EditText) queryView.findViewById(R.id.et_family_name);
		familyListView = (MyListView) queryView.findViewById(R.id.cabletv_list_view);
		familyHeaderLayout = (LinearLayout) queryView.findViewById(R.id.ll_item_header);
		familyHeaderEdit = (TextView) queryView.findViewById(R.id.lv_header_edit);

		chargeCityText.setText("济南");

		areaLayout= (LinearLayout) findViewById(R.id.ll_area);

		departmentLayout= (LinearLayout) findViewById(R.id.ll_department);
		// Opens SelectSpinnerActivity with all city names, the current position and a title; the
		// choice comes back through onActivityResult under cityRequestCode.
		departmentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String>  templists=new ArrayList<String>();
				for (int i=0;i<cityNames.length;i++) {
					templists.add(cityNames[i]);
				}
				Intent intent = new Intent(CableTVFlowActivity.this,
						SelectSpinnerActivity.class);
				intent.putExtra("postion", cityPosition);
				intent.putExtra("title", "缴费城市");
				Bundle bundle = new Bundle();
				bundle.putSerializable("lists",templists);
				intent.putExtras(bundle);
				startActivityForResult(intent, cityRequestCode);
			}
		});

		payAmountEdit= (EditText)findViewById(R.id.et_pay_balance);
		
		userNumText   =  (TextView)findViewById(R.id.tv_user_num);
		userNameText=(TextView)findViewById(R.id.tv_user_name);
		userAddrText=(TextView)findViewById(R.id.tv_user_addr);
		oweBalanceText=(TextView)findViewById(R.id.tv_owe_balance);
		myBalanceText=(TextView)findViewById(R.id.tv_my_balance);
		unitNameText=(TextView)findViewById(R.id.tv_unitname);
		payQueryButton  = (TextView) confirmView.findViewById(R.id.tv_pay_query);
		payMethodLayout = (LinearLayout) findViewById(R.id.paymethod_layout);
		
		// Matches the hardware back key in onKeyDown: from the confirm page it returns to the
		// query page and reloads the family list, otherwise it closes the activity.
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View temp = viewFlipper.getCurrentView();
				if (temp == confirmView) {
					viewFlipper.showPrevious();
					highlightTab(temp);
               		// Cleared before reloading because FamilyListCallback appends to the list.
               		familyList.clear();
                    showLoadingDialog();
                    loadFamilyList();
				} else {
					finish();
				}
			}
		});

		// A tap on a saved family row queries that family's bill; position indexes familyList
		// directly.
		familyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				queryFamilyBill(position);
			}
		});

        // Set before the first load so FamilyListCallback reads true and shows the entries.
        prefsEditor.putBoolean("isVisible", true);
		prefsEditor.commit();
        loadFamilyList();
	}

	public  void loadFamilyList(){
		
		// Builds the parameter string paySort#,#gd#,#, a key followed by its value, each ending
		// with the separator.
		StringBuilder str = new StringBuilder();
		str.append("paySort" + "#,#");
		str.append("gd" + "#,#");

		AsyncHttpRequest atask = new AsyncHttpRequest(CableTVFlowActivity.this);
		atask.get2(ServerUrls.getInstance().jsonQueryFamilyNumUrl(),str.toString(), new FamilyListCallback());
	}

	@Override
	public  void  onClick(View v) {

		// Ignores clicks that AppUtil.isFastClick reports as too quick, before any tab or button
		// handling.
		if (AppUtil.isFastClick()) {
			return;
		}

	    // With two pages, showNext from the page that was not requested lands on the requested
	    // one; highlightTab receives the page being left.
	    View temp = viewFlipper.getCurrentView();
		if (v == queryTab) {
			if (temp != queryView) {
				viewFlipper.showNext();
				highlightTab(temp);
			}
		} else if (v == payTab) {
			if (temp != confirmView) {
				viewFlipper.showNext();
				highlightTab(temp);
			}
		}
	    // The remaining branches switch on the view id, so they run for any view wired to this
	    // listener that carries one of these ids.
	    if(v.getId()==R.id.tv_query)  {
			if(agreementChecked) {
				queryUserBill();
			} else {
				Toast.makeText(this, "您没有同意自助缴费服务协议，请仔细阅读后选择同意后缴费", Toast.LENGTH_SHORT).show();
			}
		} else if(v.getId()==R.id.tv_pay_query)  {	 

			// Checks run in order: empty text, number format, not below owedAmount, then greater
			// than zero. With owedAmount 35.5, entering 30 stops at the owed check; with
			// owedAmount 0, entering 0 passes that check and stops at the last one.
			String payStr = payAmountEdit.getText().toString();
			if ("".equals(payStr)) {
				Toast.makeText(this, "金额不能为空，请输入！", Toast.LENGTH_SHORT).show();
				payAmountEdit.requestFocus();
				return;
			}

			double payNum;
			try {
				payNum = Double.parseDouble(payStr);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				Toast.makeText(this, "数据格式错误！", Toast.LENGTH_SHORT).show();
				payAmountEdit.requestFocus();
				return;
			}
			if(payNum < owedAmount) {
				Toast.makeText(this, "金额不能小于欠费金额！", Toast.LENGTH_SHORT).show();
				payAmountEdit.requestFocus();
				return;
			}
			if(payNum<=0) {
				Toast.makeText(this, "输入金额必须大于0！", Toast.LENGTH_SHORT).show();
				payAmountEdit.requestFocus();
				return;
			}
			// The typed amount replaces chargefeeF2Y in payInfo before the bundle goes to WebEcpay
			// along with the confirm URL.
			if(payNum>0 && payInfo != null) {
			    Intent  intent =new Intent();  
				intent.setClass(this, WebEcpay.class);
				payInfo.putString("chargefeeF2Y", payAmountEdit.getText().toString());
				intent.putExtra("payInfo", payInfo);
				intent.putExtra("action", ServerUrls.getInstance().jsonConfirmPayGdUrl());
				startActivity(intent);
			}				
	        		   
		} else if (v.getId() == R.id.checkedimg) {
			// Toggles the agreement flag and swaps the check image to match; queryUserBill runs
			// only while the flag is true.
			if (agreementChecked) {
				agreementChecked = false;
				agreementCheckText.setBackgroundDrawable(getResources().getDrawable(R.drawable.uncheckedimg));
			} else {
				agreementChecked = true;
				agreementCheckText.setBackgroundDrawable(getResources().getDrawable(R.drawable.checked));
			}

			//支付协议
		} else if (v.getId() == R.id.tv_pay_agreement) {
			Intent  intent =new Intent(this, PaymentAgreementActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Receives the page being left, not the one now shown: leaving confirmView gives the query tab
	 * line mcline1 and the pay line mcline0, while passing queryView, as the bill callbacks do,
	 * gives the pay line mcline1 instead.
	 */
	private void highlightTab(View temp) {
		if (temp != queryView) {
		    queryTabLine.setBackgroundResource(R.color.mcline1);
		    payTabLine.setBackgroundResource(R.color.mcline0);
		} else if (temp != confirmView) {
			payTabLine.setBackgroundResource(R.color.mcline1);
			queryTabLine.setBackgroundResource(R.color.mcline0);
		}
	}
	
	/**
	 * Builds the bill query from the typed account number. With 青岛 chosen and no family name
	 * typed, the parameters become
	 * userNo#,#123#,#areaCode#,#QD#,#familyName#,#我家#,#channel#,#易生活app#,#city#,#青岛, and the reply
	 * goes to BillQueryCallback.
	 */
	private   void  queryUserBill(){
		
		userNo= userNumEdit.getText().toString();
		if(userNo.equals("")) {
					
		    Toast.makeText(this, "缴费户号不能为空，请输入！", Toast.LENGTH_SHORT).show();	
		    userNumEdit.requestFocus();
		    return;
		}

		if(TextUtils.isEmpty(selectedCity)) {
			selectedCity = "济南";
		}

		showLoadingDialogWithMessage("正在查询");

		StringBuilder str = new StringBuilder();  
		str.append("userNo" + "#,#" );
		str.append(userNo + "#,#");
		str.append("areaCode" + "#,#");
		
		// At most one key equals selectedCity, so at most one code is appended; the areaCode field
		// set here is later copied into payInfo by the callback.
		Set<String>   mapSet=areaCodeMap.keySet();
		Iterator<String> itor=mapSet.iterator();
		while(itor.hasNext()) {
			
			String  key=itor.next();
			if(key.equals(selectedCity)) {
				areaCode  =  areaCodeMap.get(key);						
				str.append(areaCode + "#,#");
			}
		}
		
		str.append("familyName" + "#,#");
		// An empty family name is sent as 我家.
		if(TextUtils.isEmpty(familyNameEdit.getText().toString())) {
			str.append("我家" + "#,#");
		} else {
			str.append(familyNameEdit.getText().toString() + "#,#");
		}
		str.append("channel" + "#,#");
		str.append("易生活app" + "#,#");

		str.append("city" + "#,#");
		// The last value is appended without a trailing separator.
		str.append( "" + chargeCityText.getText().toString());

		AsyncHttpRequest atask = new AsyncHttpRequest(CableTVFlowActivity.this);
		atask.get2(ServerUrls.getInstance().jsonQueryGdUrl(),str.toString(), new BillQueryCallback());
	}

	/**
	 * Queries the bill for the family entry at index num using its stored payNo, familyName and
	 * city, and only when SignVerifier reports a network. The keys come in a different order from
	 * queryUserBill, and the same BillQueryCallback handles the reply.
	 */
	private void queryFamilyBill(int num) {
		if (SignVerifier.isNetworkAvailable(getBaseContext())) {
			showLoadingDialogWithMessage("正在查询");
			StringBuilder str = new StringBuilder();
			str.append("userNo" + "#,#");
			str.append(familyList.get(num).getPayNo() + "#,#");
			str.append("familyName" + "#,#");
			str.append(familyList.get(num).getFamilyName() + "#,#");
			str.append("areaCode" + "#,#");

			Set<String> mapSet = areaCodeMap.keySet();
			Iterator<String> itor = mapSet.iterator();
			while (itor.hasNext()) {

				String key = itor.next();
				if (key.equals(familyList.get(num).getCity())) {
					areaCode = areaCodeMap.get(key);
					str.append(areaCode + "#,#");
				}
			}

			str.append("channel" + "#,#");
			str.append("易生活app" + "#,#");
			str.append("city" + "#,#");
			str.append("" + familyList.get(num).getCity());

			AsyncHttpRequest atask = new AsyncHttpRequest(CableTVFlowActivity.this);
			atask.get2(ServerUrls.getInstance().jsonQueryGdUrl(), str.toString(), new BillQueryCallback());
		} else {
			showToast(getString(R.string.no_network_connection));
		}
	}
	
	/**
	 * Hides the keyboard, then copies payInfo and the saved name and address into the confirm
	 * page.
	 */
	private  void  fillPayInfo(){
		InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(userNameText.getWindowToken(),0);
		
		if(payInfo != null) {
		    userNumText.setText(payInfo.getString("userNo"));
	        oweBalanceText.setText(payInfo.getString("zjeF2Y"));
	        myBalanceText.setText(payInfo.getString("balanceF2Y"));
		    userNameText.setText(userName);
		    userAddrText.setText(userAddr);
		    
		    // zjeF2Y is parsed as a double; a non-numeric value throws out to the callback's
		    // catch, so the flipper does not advance. Zero or more gives the pay button the
		    // roundcornertv background, and a negative value gives it btnclickfalse.
		    String  oweStr=payInfo.getString("zjeF2Y");
		    owedAmount=Double.parseDouble(oweStr);
		    if(owedAmount>=0) {
		    	payQueryButton.setBackgroundResource(R.drawable.roundcornertv);			    
		    } else {
		    	payQueryButton.setBackgroundResource(R.drawable.btnclickfalse);
		    }						
		}
	   
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        
	    // Same flow as the title back button. The method returns true for every key code, so each
	    // key is reported as handled.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        View temp = viewFlipper.getCurrentView();
		    if (temp == confirmView) {
		        viewFlipper.showPrevious();
				highlightTab(temp);
				familyList.clear();
				showLoadingDialog();
				loadFamilyList();
		    } else {
		        finish(); 
		    }
		}
	    return true;
	}
	
	/**
	 * A non-empty actionErrors shows a centred toast; otherwise the bill becomes the new payInfo
	 * and the confirm page is shown. getString on billNo, userNo or zjeF2Y throws when the key is
	 * missing, and the catch turns that into a silent return, while optString yields an empty
	 * string.
	 */
	class BillQueryCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A null reply, or one that does not begin with {, gets the generic error toast.
			if (result != null && result.startsWith("{")) {
				JSONTokener jsonParser;
				JSONObject jo;
				try {
					jsonParser = new JSONTokener(result);
					jo = (JSONObject) jsonParser.nextValue();					
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				try {
					String errorCode=jo.optString("actionErrors");
					if(errorCode != null && !"".equals(errorCode)) {
						Toast tost = Toast.makeText(getApplicationContext(),errorCode,Toast.LENGTH_SHORT);
						tost.setGravity(Gravity.CENTER, 0, 0);
						tost.show();
					} else {
						// A fresh bundle is built each time, so fields of an earlier bill never
						// carry over; areaCode is the one set by the query method that sent this
						// request.
						payInfo = new Bundle();
						payInfo.putString("billNo", jo.getString("billNo"));
						payInfo.putString("balanceF2Y", "" + jo.optString("balanceF2Y"));
						payInfo.putString("chargefeeF2Y", jo.optString("chargefeeF2Y"));
						payInfo.putString("userNo", jo.getString("userNo"));
						payInfo.putString("zjeF2Y", jo.getString("zjeF2Y"));
						payInfo.putString("verify", jo.optString("verify"));
						payInfo.putString("channel", "易生活app");
						payInfo.putString("areaCode", areaCode);

						userName=jo.optString("userName");
						userAddr=jo.optString("userAddr");
						fillPayInfo();

						// Flips from the query page to the confirm page; highlightTab(queryView)
						// then marks the pay tab.
						viewFlipper.showNext();
						highlightTab(queryView);						
					}

				} catch (Exception e) {
					return;
				}
			} else {
				showToast("请求出错，请稍后再试");
			}
		}	
	}
	
	/**
	 * Handles the reply the same way as BillQueryCallback, except that balanceF2Y is not stored,
	 * so fillPayInfo gets null for the balance from payInfo.getString.
	 */
	class OweBillCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			if (result != null && result.startsWith("{")) {
				JSONTokener jsonParser;
				JSONObject jo;
				try {
					jsonParser = new JSONTokener(result);
					jo = (JSONObject) jsonParser.nextValue();					
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				try {
					String errorCode=jo.optString("actionErrors");
					if(errorCode!=null&&!"".equals(errorCode))   {
						Toast tost = Toast.makeText(getApplicationContext(),errorCode, Toast.LENGTH_SHORT); 
					    tost.setGravity(Gravity.CENTER, 0, 0);
					    tost.show();
				    } else {
				    	payInfo = new Bundle();
						payInfo.putString("billNo", jo.getString("billNo"));
						payInfo.putString("chargefeeF2Y", jo.optString("chargefeeF2Y"));
						payInfo.putString("userNo", jo.getString("userNo"));
						payInfo.putString("zjeF2Y", jo.getString("zjeF2Y"));
						payInfo.putString("verify", jo.optString("verify"));
						payInfo.putString("channel", "易生活app");
						payInfo.putString("areaCode", areaCode);

						userName=jo.optString("userName");
						userAddr=jo.optString("userAddr");
						fillPayInfo();

						viewFlipper.showNext();
						highlightTab(queryView);
				    }
				} catch (Exception e) {
					return;
				}
			} else {		
				showToast("请求出错，请稍后再试");
			} 
		}	
	}

	/**
	 * 查询家庭列表
	 */
	class FamilyListCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// The literal reply none shows an error view whose retry sends the request with an
			// empty parameter string instead of the paySort pair; none does not start with {, so
			// the parsing below is skipped for it.
			if ("none".equals(result)) {
				showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoadingDialog();
						AsyncHttpRequest atask = new AsyncHttpRequest(CableTVFlowActivity.this);
						atask.get2(ServerUrls.getInstance().jsonQueryFamilyNumUrl(),"", new FamilyListCallback());
					}
				});
			}
			if (result != null && result.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Any actionErrors key, even an empty one, counts as an error here, and the
					// toast shows the message field; getString throws if message is missing, which
					// the catch below absorbs.
					if (jsonObject.has("actionErrors")) {
						showToast(jsonObject.getString("message"));
					} else {
						hideError();
						// Defaults to false when the preference is absent; initViews sets it to
						// true before the first load.
						boolean isVisible = prefs.getBoolean("isVisible",false);
						familyVisible = isVisible;
                        JSONArray jsonArray = jsonObject.getJSONArray("fList");
                        for(int i=0; i<jsonArray.length(); i++) {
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
                        	familyInfoBean.setShow(familyVisible);
                        	familyList.add(familyInfoBean);
                        }
                        // The header row is shown only when at least one family is loaded.
                        if (familyList.size() != 0) {
                        	familyHeaderLayout.setVisibility(View.VISIBLE);
                        } else {
                        	familyHeaderLayout.setVisibility(View.GONE);
                        }
                        // A new adapter is built on every load around the same familyList.
                        familyAdapter = new FamilyListAdapter(queryView.getContext(), familyList, familyHeaderLayout,
                        		familyHeaderEdit, "gd");
                        familyListView.setAdapter(familyAdapter);
                        familyAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marks the item at the returned position as checked and every other item unchecked, shows
        // its name in the account field and moves the cursor to the end; position defaults to 0
        // when the extra is missing.
        if (requestCode == selectRequestCode) {
            if(resultCode==RESULT_OK)  {               
                int position = data.getIntExtra("position", 0);
                userNumEdit.setText(selectItems.get(position).name);             
                for (int i = 0; i < selectItems.size(); i ++) {
                    if (i == position) {
                        selectItems.get(i).checked = true;
                    } else {
                        selectItems.get(i).checked = false;
                    }
                }
                userNumEdit.setSelection(userNumEdit.getText().toString().length());
            }
        }
        if (requestCode == cityRequestCode) {
			if (resultCode == RESULT_OK) {
				// The picker returns the city name under unitstr and its index under postion; the
				// label and areaNames change only when a name comes back.
				selectedCity = data.getStringExtra("unitstr");
				cityPosition = data.getStringExtra("postion");
				if(selectedCity!=null) {
					chargeCityText.setText(selectedCity);
					areaNames.clear();
					for (int i=0;i<cityNames.length;i++) {
						areaNames.add(cityNames[i]);
					}
				}
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs whenever the activity restarts after being stopped; the list is cleared first
        // because the callback appends.
        familyList.clear();
        showLoadingDialog();
        loadFamilyList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		if(payFinishReceiver != null)
			unregisterReceiver(payFinishReceiver);
    }

	private BroadcastReceiver payFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extras carry msg and a succ flag, and only succ decides which dialog appears.
			if (intent.getAction().equals("com.syncomni.elifechargefinish")) {
				String msg = intent.getExtras().getString("msg");
				boolean su = intent.getExtras().getBoolean("succ");
				// Both dialogs offer the same choices: 完成 closes the activity, and 继续缴费 returns to
				// the query page if the confirm page is showing and clears the account number for
				// a new payment.
				if(su){
					showConfirmDialog("", "缴费成功", "完成", "继续缴费",
							new DialogInterface.OnClickListener() {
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
									userNumEdit.setText("");
									dialog.dismiss();
								}
							});
				} else {
					showConfirmDialog("", "缴费失败", "完成", "继续缴费",
							new DialogInterface.OnClickListener() {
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
									userNumEdit.setText("");
									dialog.dismiss();
								}
							});
				}
			}
		}
	};
}
