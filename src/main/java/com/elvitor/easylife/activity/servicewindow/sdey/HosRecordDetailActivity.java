/*
 * Shows one booking passed in through intent extras and lets the user cancel it. loadExtras fills
 * the fields, then refreshView sets the status text and button look and reads the default hospital
 * card from CacheManager. If that card is incomplete, the user is offered HosCardActivity (request
 * code 1001), and a RESULT_OK return runs refreshView again. The cancel button opens a confirm
 * dialog, then cancelBooking sends a GET request and shows the server's returninfo and errreason.
 * When the response code is "-4", dismissing that dialog sets RESULT_OK and closes the screen.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.CacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HosRecordDetailActivity extends BaseActivity {
	@ViewInject(R.id.patientcard_et)
	private TextView cardNoView;
	@ViewInject(R.id.patientname_et)
	private TextView cardOwnerView;
	@ViewInject(R.id.order_department_tv)
	private TextView departmentView;
	@ViewInject(R.id.order_doctor_tv)
	private TextView doctorView;
	@ViewInject(R.id.order_num_tv)
	private TextView orderNumView;
	@ViewInject(R.id.order_time_tv)
	private TextView timeView;
	@ViewInject(R.id.order_ok_tv)
	private TextView actionButton;
	@ViewInject(R.id.depart_layout)
	private LinearLayout departLayout;
	@ViewInject(R.id.order_state_tv)
	private TextView stateView;
	@ViewInject(R.id.order_state_layout)
	private LinearLayout stateLayout;
	
	/**
	 * These three are overwritten from the cached default card on each refreshView.
	 */
	String cardId = "";
	String cardNo = "";
	String cardOwner = "";
	String doctorName = "";
	String orderNum = "";
	String date = "";
	String bookingId = "";
	String unusedText = "";
	String status      = "";
	String department  = "";
	/**
	 * Read from the extra "departmentNum" and used only in the cancel URL.
	 */
	private String departmentNum;
	private String cardNumber;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_order_layout);
		ViewUtils.inject(this);
		// loadExtras must run first because refreshView reads status, date, doctorName and
		// department.
		loadExtras();
		refreshView();
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Any request code with RESULT_OK triggers a refresh, which rereads the default card from
		// the cache.
		if (arg1 == Activity.RESULT_OK) {
			refreshView();
		}
	}

	private void refreshView() {
		setTitleText("预约详情");
		showBackButton();

		stateLayout.setVisibility(View.VISIBLE);

		// An empty status counts as an active booking. Any other value shows 已取消 with the
		// btnclickfalse background, while the button text stays the same.
		if(status.equals("")){
			stateView.setText("预约成功");
			actionButton.setBackgroundResource(R.drawable.roundcornertv);
			actionButton.setText("取消预约");
		} else{
			stateView.setText("已取消");
			actionButton.setBackgroundResource(R.drawable.btnclickfalse);
			actionButton.setText("取消预约");
		}
		
		HosCardBean defaultCard = (HosCardBean) CacheManager.getInstance(this).getSerializable(
				AppConstant.DEFAULT_CARD);
		// All three card fields must be non-empty. Otherwise the card views are cleared and the
		// user is asked to bind a card.
		if (defaultCard != null && !"".equals(defaultCard.cardId)
				&& !"".equals(defaultCard.cardNo) && !"".equals(defaultCard.cardOwner)) {
			cardId = defaultCard.cardId;
			cardNo = defaultCard.cardNo;
			cardOwner = defaultCard.cardOwner;

			orderNumView.setText(orderNum);
			timeView.setText(date);
			doctorView.setText(doctorName);
			cardNoView.setText(cardNo);
			cardOwnerView.setText(cardOwner);
			departmentView.setText(department);
			
			// The click handler checks status again, so the confirm dialog only appears for an
			// active booking.
			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(status.equals("")){
						showConfirmDialog("", "确定取消预约？", "确定", "不取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										cancelBooking();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					}
				}
			});
			
		} else {
			cardNoView.setText("");
			cardOwnerView.setText("");
			showConfirmDialog("", getResources().getText(R.string.unbind_hoscard).toString(),
					"确定", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							Intent intent = new Intent(HosRecordDetailActivity.this,
									HosCardActivity.class);
							intent.putExtra("fromFlag", "1");
							// Request code 1001 is not checked in onActivityResult, which only
							// looks at the result code.
							startActivityForResult(intent, 1001);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
	}
	
	public void cancelBooking() {
		// The URL combines the department number, booking id and card number.
		String url = ServerUrls.getInstance().cancelAppointmentUrl(departmentNum, bookingId,cardNumber);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialogWithMessage("正在处理");
				dismissLoadingDialog();
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// This error has no retry listener.
				showError(-1, "请求出错", null);
				dismissLoadingDialog();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				dismissLoadingDialog();
				hideError();
				if (arg0.result != null && !"".equals(arg0.result)) {
					try {
						JSONObject jo = new JSONObject(arg0.result);
						JSONArray jsonArray = jo.optJSONArray("data");

						String returnInfo = "";
						// Each iteration overwrites returnInfo, so only the last element's
						// returninfo is shown. With two entries, the second one's text appears.
						for (int i = 0; i < jsonArray.length(); i++) {
							returnInfo = jsonArray.optJSONObject(i).optString("returninfo");
						}
						// errreason comes from the "header" object. getString throws JSONException
						// if "code" is absent, and the catch only prints the stack trace.
						String errReason = jo.optJSONObject("header").optString("errreason");
						String code = jo.getString("code");

						// For code "-4", closing the dialog returns RESULT_OK to the caller and
						// finishes. Any other code just dismisses the dialog and stays on this
						// screen.
						if("-4".equals(code)){
							showSimpleDialog(returnInfo, errReason, "确定",
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
						}else{
							showSimpleDialog(returnInfo, errReason, "确定",
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * getStringExtra returns null for any key the intent does not carry.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		doctorName = intent.getStringExtra("doctor_name");
		date = intent.getStringExtra("date");
		bookingId = intent.getStringExtra("booking_id");
		status     = intent.getStringExtra("status");
		department = intent.getStringExtra("department");
		departmentNum = intent.getStringExtra("departmentNum");
	}
}
