/*
 * Hosts a hospital service screen: five layout rows each open HosWebActivity with a different
 * flag, and three text buttons start online booking, toggle a query popup and toggle a card popup.
 * The booking button and every popup item return early unless SignVerifier.verify passes. Except
 * the rebate item, which only shows a toast, they then branch on the IS_BIND_EASYLIFE flag read
 * from CacheManager: when it is true they open the target activity, otherwise they record that
 * target in static AppConstant fields and open BindElifeActivity. When the flag is already true at
 * creation, onCreate fetches the default hospital card, and CardInfoCallback caches the first card
 * under AppConstant.DEFAULT_CARD. The two popups share one rule: showing one dismisses the other,
 * and the back key closes both.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.BindElifeActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.ResponseParser;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.view.CommonDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondHospitalActivity extends BaseActivity implements OnClickListener {

	@ViewInject(R.id.hos_introduce)
	private LinearLayout introLayout;
	@ViewInject(R.id.hos_plan)
	private LinearLayout planLayout;
	@ViewInject(R.id.hos_chart)
	private LinearLayout chartLayout;
	@ViewInject(R.id.hos_all_plan)
	private LinearLayout allPlanLayout;
	@ViewInject(R.id.hos_address)
	private LinearLayout addressLayout;
	@ViewInject(R.id.hos_order)
	private TextView orderTv;  //网上预约
	@ViewInject(R.id.hos_query)
	private TextView queryTv;  //预约查询
	@ViewInject(R.id.hos_card)
	private TextView cardTv;   //我的就诊卡
	@ViewInject(R.id.hos_top_imv)
	private ImageView topImv;
	@ViewInject(R.id.hos_intro_imv)
	private ImageView introImv;
	@ViewInject(R.id.hos_plan_imv)
	private ImageView planImv;
	@ViewInject(R.id.hos_allplan_imv)
	private ImageView allPlanImv;
	@ViewInject(R.id.hos_address_imv)
	private ImageView addressImv;
	@ViewInject(R.id.hos_chart_imv)
	private ImageView chartImv;
	@ViewInject(R.id.center_layout)
	private LinearLayout centerLayout;

	private PopupWindow cardPopup;  //我的就诊卡menu
	/**
	 * Built once in initQueryMenu, as cardPopup is in initCardMenu; onClick and onKeyDown call
	 * isShowing on both directly, so initViews must have run before either is reached.
	 */
	private PopupWindow queryPopup;

	CommonDialog commonDialog;
	
	/**
	 * Local copy of the IS_BIND_EASYLIFE flag, reread at the start of onCreate, onClick and each
	 * popup item handler, so a change made to the cache after creation is seen on the next tap.
	 */
	boolean isBound = false;
	
	/**
	 * Starts as an empty bean and is replaced by the first card parsed in CardInfoCallback when
	 * the server returns at least one.
	 */
	HosCardBean cardBean = new HosCardBean();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_hospital_layout);
		ViewUtils.inject(this);
		
		// A missing IS_BIND_EASYLIFE entry counts as unbound; otherwise the stored object is
		// unboxed as a Boolean.
		isBound = (CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE");
		// The card request runs asynchronously, so initViews still runs at once and the result is
		// handled later in CardInfoCallback; an unbound user never triggers it here.
		if(isBound)
			loadCardInfo();
		initViews();
		
	}

	private void initViews() {
		setTitleText("山东大学第二医院");
		showBackButton();
		
		topImv.setImageResource(R.drawable.hos_top1);
		planImv.setImageResource(R.drawable.hos_plan1);
		allPlanImv.setImageResource(R.drawable.hos_allplan1);
		introImv.setImageResource(R.drawable.hos_intro1);
		addressImv.setImageResource(R.drawable.hos_address1);
		chartImv.setImageResource(R.drawable.hos_chart1);
		
		// Both popups are built before any click listener is registered, because the onClick cases
		// for the query and card buttons use cardPopup and queryPopup directly.
		initCardMenu();
		initQueryMenu();
		introLayout.setOnClickListener(this);
		planLayout.setOnClickListener(this);
		allPlanLayout.setOnClickListener(this);
		chartLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		orderTv.setOnClickListener(this);
		queryTv.setOnClickListener(this);
		cardTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Refreshed on every tap although only the booking case reads it; the five info rows
		// differ only in the flag extra given to HosWebActivity.
		isBound = (CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean)CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE");
		switch (v.getId()) {
		case R.id.hos_introduce:
			Intent intent = new Intent(SecondHospitalActivity.this, HosWebActivity.class);
			intent.putExtra("flag", AppConstant.HOSPITAL_INTRODUCTION);
			startActivity(intent);
			break;
		
		case R.id.hos_plan:
			Intent intent1 = new Intent(SecondHospitalActivity.this, HosWebActivity.class);
			intent1.putExtra("flag", AppConstant.HOSPITAL_PLAN);
			startActivity(intent1);
			break;
		
		case R.id.hos_all_plan:
			Intent intent2 = new Intent(SecondHospitalActivity.this, HosWebActivity.class);
			intent2.putExtra("flag", AppConstant.HOSPITAL_ALL_PLAN);
			startActivity(intent2);
			break;
		
		case R.id.hos_chart:
			Intent intent3 = new Intent(SecondHospitalActivity.this, HosWebActivity.class);
			intent3.putExtra("flag", AppConstant.HOSPITAL_CHART);
			startActivity(intent3);
			break;
			
		case R.id.hos_address:
			Intent intent4 = new Intent(SecondHospitalActivity.this, HosWebActivity.class);
			intent4.putExtra("flag", AppConstant.HOSPITAL_ADDRESS);
			startActivity(intent4);
			break;
			
		case R.id.hos_order:  //网上预约
			// When the sign check fails the tap does nothing further here.
			if(!SignVerifier.verify(this))
				break;
			if(isBound) {
				Intent intentOrder = new Intent(SecondHospitalActivity.this, HosDepartmentActivity.class);
				startActivity(intentOrder);
			} else {
				// Unbound path: the static AppConstant fields record the simple class name and
				// package of the screen this tap would have opened. They are global state that
				// each unbound branch in this class overwrites. BindElifeActivity then receives
				// the user id as content and the shared tip string.
				AppConstant.sessionKey = "HosDepartmentActivity";
				AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
				Intent intentCard = new Intent(SecondHospitalActivity.this, BindElifeActivity.class);
				intentCard.putExtra("content", AppConstant.userId);
				intentCard.putExtra("tip", getString(R.string.tip_for_union));
				startActivity(intentCard);
			}
			break;
			
		case R.id.hos_query:   //预约查询
			// Opening the query menu first closes the card menu, so at most one popup shows;
			// tapping the same button while its menu is open closes it instead.
			if (cardPopup.isShowing()) {
				cardPopup.dismiss();
			}
			if (queryPopup.isShowing()) {
				queryPopup.dismiss();
			} else {
				 queryPopup.showAtLocation(centerLayout, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,
			                0, 90);        //设置layout在PopupWindow中显示的位置
			}
			break;
			
		case R.id.hos_card:    //我的就诊卡
			// Mirror of the query case: close the other menu, then toggle this one, anchored at
			// bottom right with offsets of -60 and 90.
			if (queryPopup.isShowing()) {
				queryPopup.dismiss();
			}
			if (cardPopup.isShowing()) {
				cardPopup.dismiss();
			} else {
				cardPopup.showAtLocation(centerLayout,  Gravity.BOTTOM|Gravity.RIGHT,
		                -60, 90);   
			}
			break;
		}
	}
	
	public void checkLogin() {
		if(!SignVerifier.verify(this))
			return;
	}

	/**
	 * Inflates the card menu and wires its five items. Opening the popup checks neither sign-in
	 * nor binding, so each item handler does its own sign check and binding refresh and dismisses
	 * the popup before acting.
	 */
	public void initCardMenu() {
		View cardView = LayoutInflater.from(this).inflate(R.layout.second_hos_card_menu, null);
		TextView bindTv = (TextView) cardView.findViewById(R.id.bind_card);
		TextView chargeTv = (TextView) cardView.findViewById(R.id.card_charge);
		TextView rebateTv = (TextView) cardView.findViewById(R.id.rebate);
		TextView balanceTv = (TextView) cardView.findViewById(R.id.balance);
		TextView recordTv = (TextView) cardView.findViewById(R.id.charge_record);
		bindTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!SignVerifier.verify(SecondHospitalActivity.this))
					return;
				isBound = (CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE");
				// Dismissing before startActivity means the menu is no longer open over this
				// screen when the user comes back.
				if (cardPopup.isShowing()) {
					cardPopup.dismiss();
				}
				if(isBound) {
					Intent intent = new Intent(SecondHospitalActivity.this, HosCardActivity.class);
					startActivity(intent);
				} else {
					AppConstant.sessionKey = "HosCardActivity";
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
					Intent intentCard = new Intent(SecondHospitalActivity.this, BindElifeActivity.class);
					intentCard.putExtra("content", AppConstant.userId);
					intentCard.putExtra("tip", getString(R.string.tip_for_union));
					startActivity(intentCard);
				}
			}
		});
		chargeTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!SignVerifier.verify(SecondHospitalActivity.this))
					return;
				isBound = (CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE");
				if (cardPopup.isShowing()) {
					cardPopup.dismiss();
				}
				if(isBound) {
					Intent intent = new Intent(SecondHospitalActivity.this, HosCardChargeActivity.class);
					startActivity(intent);
				} else {
					// This sets sessionKey to the charge screen that isBound would open, as the
					// other menu items each pass the name of their own target.
					AppConstant.sessionKey = "HosCardChargeActivity";
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
					Intent intentCard = new Intent(SecondHospitalActivity.this, BindElifeActivity.class);
					intentCard.putExtra("content", AppConstant.userId);
					intentCard.putExtra("tip", getString(R.string.tip_for_union));
					startActivity(intentCard);
				}
			}
		});
		rebateTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!SignVerifier.verify(SecondHospitalActivity.this))
					return;
				isBound = (CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE");
				if (cardPopup.isShowing()) {
					cardPopup.dismiss();
				}
				// The rebate item has no target screen; it only shows a short toast, centered on
				// screen, saying the feature is under construction.
				Toast tost=Toast.makeText(getApplicationContext(), "正在建设中...", 0);  
	            tost.setGravity(Gravity.CENTER, 0, 0);  
	            tost.show();
			}
		});
		balanceTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!SignVerifier.verify(SecondHospitalActivity.this))
					return;
				isBound = (CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE");
				if (cardPopup.isShowing()) {
					cardPopup.dismiss();
				}
				// Bound users go straight to the balance screen; unbound users take the same bind
				// route as the other items, with HosCardBalanceActivity as the recorded target.
				if(isBound) {
					Intent intent = new Intent(SecondHospitalActivity.this, HosCardBalanceActivity.class);
					startActivity(intent);
				} else {
					AppConstant.sessionKey = "HosCardBalanceActivity";
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
					Intent intentCard = new Intent(SecondHospitalActivity.this, BindElifeActivity.class);
					intentCard.putExtra("content", AppConstant.userId);
					intentCard.putExtra("tip", getString(R.string.tip_for_union));
					startActivity(intentCard);
				}
			}
		});
		recordTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!SignVerifier.verify(SecondHospitalActivity.this))
					return;
				isBound = (CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE");
				if (cardPopup.isShowing()) {
					cardPopup.dismiss();
				}
				if(isBound) {
					Intent intent = new Intent(SecondHospitalActivity.this, HosChargeHistory.class);
					startActivity(intent);
				} else {
					AppConstant.sessionKey = "HosChargeHistory";
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
					Intent intentCard = new Intent(SecondHospitalActivity.this, BindElifeActivity.class);
					intentCard.putExtra("content", AppConstant.userId);
					intentCard.putExtra("tip", getString(R.string.tip_for_union));
					startActivity(intentCard);
				}
			}
		});
		// A focusable popup sized to its content; its contents are not shown until onClick calls
		// showAtLocation.
		cardPopup = new PopupWindow(cardView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A fully transparent background; PopupWindow relies on a background drawable to handle
		// outside touches and the back key on older platform versions.
		ColorDrawable dw = new ColorDrawable(0x00000000);  
		cardPopup.setBackgroundDrawable(dw);  
	}
	
	/**
	 * Same pattern as initCardMenu for the two query items, order records and report results, each
	 * of which checks sign-in, refreshes binding and dismisses queryPopup before navigating.
	 */
	public void initQueryMenu() {
		View queryView = LayoutInflater.from(this).inflate(R.layout.second_hos_query_menu, null);
		TextView orderRecordTv = (TextView) queryView.findViewById(R.id.order_record);
		TextView cheminalTv = (TextView) queryView.findViewById(R.id.cheminal_result);
		orderRecordTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!SignVerifier.verify(SecondHospitalActivity.this))
					return;
				isBound = (CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE");
				if (queryPopup.isShowing()) {
					queryPopup.dismiss();
				}
				if(isBound) {
					Intent intent = new Intent(SecondHospitalActivity.this, HosOrderRecordActivity.class);
					startActivity(intent);
				} else {
					AppConstant.sessionKey = "HosOrderRecordActivity";
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
					Intent intentCard = new Intent(SecondHospitalActivity.this, BindElifeActivity.class);
					intentCard.putExtra("content", AppConstant.userId);
					intentCard.putExtra("tip", getString(R.string.tip_for_union));
					startActivity(intentCard);
				}
			}
		});
		cheminalTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!SignVerifier.verify(SecondHospitalActivity.this))
					return;
				isBound = (CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE") == null)? false : (Boolean) CacheManager.getInstance(SecondHospitalActivity.this).getObject("IS_BIND_EASYLIFE");
				if (queryPopup.isShowing()) {
					queryPopup.dismiss();
				}
				if(isBound) {
					Intent intent = new Intent(SecondHospitalActivity.this, HosReportActivity.class);
					startActivity(intent);
				} else {
					AppConstant.sessionKey = "HosReportActivity";
					AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.servicewindow.sdey";
					Intent intentCard = new Intent(SecondHospitalActivity.this, BindElifeActivity.class);
					intentCard.putExtra("content", AppConstant.userId);
					intentCard.putExtra("tip", getString(R.string.tip_for_union));
					startActivity(intentCard);
				}
			}
		});
		queryPopup = new PopupWindow(queryView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		ColorDrawable dw = new ColorDrawable(0x00000000);  
		queryPopup.setBackgroundDrawable(dw);  
	}
	
	/**
	 * Shows the loading dialog and issues a GET to the default hospital card URL with an empty
	 * second argument. The retry button on the error view calls this method again, so it can run
	 * more than once per screen.
	 */
	public void loadCardInfo() {
		showLoadingDialog();
		AsyncHttpRequest cardRequest = new AsyncHttpRequest(SecondHospitalActivity.this);
		cardRequest.get2(ServerUrls.getInstance().defaultHospitalCardUrl(), "", new CardInfoCallback());
	}
	
	/**
	 * Runs once per card request; it always dismisses the loading dialog first, so no outcome
	 * leaves the dialog showing.
	 */
	class CardInfoCallback implements AsyncHttpRequest.ResultCallback {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// Only a non-null body starting with "{" is parsed as JSON. For example, an empty
			// string or an HTML error page fails this test and shows the error view with a retry
			// button.
			if(result != null && result.startsWith("{")) {
				hideError();
				try {
					JSONObject jo = new JSONObject(result);
					// A server-side failure is signalled by an error field whose string value is
					// exactly "true"; its message is toasted and nothing is cached or changed.
					if(jo.has("error") && "true".equals(jo.getString("error"))) {
						showToast(jo.optString("message"));
						return;
					}
					
					// Only the first card of a non-empty list is kept; a null or empty list leaves
					// both cardBean and the cached DEFAULT_CARD unchanged.
					ArrayList<HosCardBean> list = ResponseParser.parseHospitalCards("def",result);
					if(list != null && list.size() > 0){
						cardBean = list.get(0);
						HosCardBean tmpBeam = (HosCardBean) CacheManager.getInstance(SecondHospitalActivity.this).getSerializable(AppConstant.DEFAULT_CARD);
						// A locally cached mzhm of the same card that is non-null and non-empty
						// overrides the one from the server, so a value kept in DEFAULT_CARD
						// survives each reload; the merged bean is then written back to the cache.
						if(tmpBeam != null && tmpBeam.mzhm != null && !tmpBeam.mzhm.equals("") && cardBean.cardNo.equals(tmpBeam.cardNo)){
							cardBean.mzhm = tmpBeam.mzhm;
						}
						// Written even when no cached bean existed, so the first successful load
						// creates the DEFAULT_CARD entry.
						CacheManager.getInstance(SecondHospitalActivity.this).putSerializable(AppConstant.DEFAULT_CARD, cardBean);
					}
					
				} catch (JSONException e) {
					// Malformed JSON is only logged; the loading dialog is already gone and no
					// error view or toast is shown.
					e.printStackTrace();
				}
			} else {
				showError(-1, getString(R.string.no_return_data_error), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The error view is hidden before the retry so that a second failure can
						// show it afresh.
						hideError();
						loadCardInfo();
					}
				});
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, any open popup is closed, and the event still goes to the superclass rather
		// than being consumed here.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (queryPopup.isShowing()) {
				queryPopup.dismiss();
			}
			if (cardPopup.isShowing()) {
				cardPopup.dismiss();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
