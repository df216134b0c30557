/*
 * Shows the details of one transaction passed as a serialized DealInfo in the "info" extra. The
 * amount sign and counterparty depend on the summary and on whether the user's card number is the
 * payer. Which status block shows depends on the state text. For a deal awaiting payment, go hands
 * the deal to PaymentModeActivity. Cancel sends an encrypted close request whose signed reply
 * CancelDealCallback checks, and only a successful cancel returns RESULT_OK.
 */
package com.elvitor.easylife.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.transgather.PaymentModeActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.crypto.AesUtil;
import com.elvitor.easylife.crypto.RsaUtil;
import com.elvitor.easylife.crypto.SecurityUtil;
import com.elvitor.easylife.model.DealInfo;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.model.UnionLoginManager;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailActivity extends BaseActivity {
	@ViewInject(R.id.deal_img)
	private ImageView dealImg;
	@ViewInject(R.id.dealFee_below)
	private TextView dealFeeBelow;
	@ViewInject(R.id.dealdate)
	private TextView dealDate;
	@ViewInject(R.id.dealstate)
	private TextView dealState;
	@ViewInject(R.id.deal_complete)
	private LinearLayout dealComplete;
	@ViewInject(R.id.deal_state_bottom)
	private TextView dealStateBottom;
	@ViewInject(R.id.state_img)
	private ImageView stateImg;
	@ViewInject(R.id.dealState_linear)
	private LinearLayout dealStateLinear;

	/**
	 * Looked up with findViewById in onCreate, unlike the fields injected by ViewUtils above.
	 */
	TextView dealSeller, dealSeller1, dealDateCreate, dealFee, dealIdText, dealName, dealType;
	TextView stateOkButton, stateCancelButton;
	/**
	 * amount and instruction are set only for a deal awaiting payment, and account only when the
	 * user is also the payer; otherwise go passes nulls. dealId is always set.
	 */
	String account, amount, instruction, dealId;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_detail);
		ViewUtils.inject(this);

		setTitleText("交易详情");
		showBackButton();
		dealSeller = (TextView) findViewById(R.id.dealSeller);
		dealSeller1 = (TextView) findViewById(R.id.dealSeller1);
		dealDateCreate = (TextView) findViewById(R.id.dealDateCreate);
		dealFee = (TextView) findViewById(R.id.dealfee);
		dealIdText = (TextView) findViewById(R.id.dealId);
		dealName = (TextView) findViewById(R.id.dealName);
		stateOkButton = (TextView) findViewById(R.id.dealState_ok);
		stateCancelButton = (TextView) findViewById(R.id.dealState_cancel);
		dealType = (TextView) findViewById(R.id.dealType);
		DealInfo basicInfo = (DealInfo) getIntent().getSerializableExtra("info");

		// createTime must have at least 10 characters; the first 10 are shown here and the full
		// value below.
		dealDate.setText(basicInfo.createTime.subSequence(0, 10));
		dealDateCreate.setText(basicInfo.createTime);
		// A null bitmap or a failed load both fall back to default_head.
		bitmapUtils.display(dealImg, basicInfo.imageUrl, new BitmapLoadCallBack<View>() {

			@Override
			public void onLoadCompleted(View view, String uri, Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				if (bitmap != null) {

					((ImageView) view).setImageBitmap(bitmap);
				} else
					((ImageView) view).setImageResource(R.drawable.default_head);
			}

			@Override
			public void onLoadFailed(View view, String uri, Drawable drawable) {
				((ImageView) view).setImageResource(R.drawable.default_head);
			}
		});
		// The summary check runs first, so such a deal shows as incoming with the payer named,
		// even when the payer is the user's card. Otherwise a payer equal to AppConstant.cardNo
		// marks the deal as outgoing and names the payee.
		if (basicInfo.summary.contains("收到红包")) {
			dealFee.setText("+ " + basicInfo.amount);
			dealFeeBelow.setText("+ " + basicInfo.amount);
			dealSeller1.setText(basicInfo.payer);
			dealSeller.setText(basicInfo.payer);
		}else if(basicInfo.payer.equals(AppConstant.cardNo)){//支出
			dealFee.setText("- " + basicInfo.amount);
			dealFeeBelow.setText("- " + basicInfo.amount);
			dealSeller1.setText(basicInfo.payee);
			dealSeller.setText(basicInfo.payee);
		} else {
			dealFee.setText("+ " + basicInfo.amount);
			dealFeeBelow.setText("+ " + basicInfo.amount);
			dealSeller1.setText(basicInfo.payer);
			dealSeller.setText(basicInfo.payer);

		}
		dealIdText.setText(basicInfo.dealId);
		dealId = basicInfo.dealId;
		dealName.setText(basicInfo.dealName);
		dealState.setText(basicInfo.state);
		dealType.setText(basicInfo.dealType);
		// Only an exact match on this state shows the pay and cancel buttons. States containing
		// success text get the OK icon, closed or rejected states get the fail icon, and any other
		// state gets the neutral icon.
		if (basicInfo.state.equals("等待付款")) {
			dealComplete.setVisibility(View.GONE);
			dealStateLinear.setVisibility(View.VISIBLE);
			stateOkButton.setEnabled(true);
			stateCancelButton.setEnabled(true);
			if (basicInfo.payer.equals(AppConstant.cardNo)) {
				account = basicInfo.payee;
			}
			amount = basicInfo.amount;
			instruction = basicInfo.dealName;
		} else if (basicInfo.state.contains("成功")) {
			stateImg.setImageResource(R.drawable.check_ok);
			dealStateBottom.setText(basicInfo.state);
			dealComplete.setVisibility(View.VISIBLE);
			dealStateLinear.setVisibility(View.GONE);
		} else if (basicInfo.state.contains("交易关闭") || basicInfo.state.equals("审核未通过")) {
			stateImg.setImageResource(R.drawable.check_fail);
			dealStateBottom.setText(basicInfo.state);
			dealComplete.setVisibility(View.VISIBLE);
			dealStateLinear.setVisibility(View.GONE);
		} else {
			stateImg.setImageResource(R.drawable.check_icon);
			dealStateBottom.setText(basicInfo.state);
			dealComplete.setVisibility(View.VISIBLE);
			dealStateLinear.setVisibility(View.GONE);
		}

	}

	/**
	 * 去付款
	 */
	public void go(View v) {
		if (AppUtil.isFastClick()) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, PaymentModeActivity.class);
		intent.putExtra("dealId", dealId);
		intent.putExtra("amount", amount);
		intent.putExtra("account", account);
		intent.putExtra("instruction", instruction);
		// This marks the payment screen as opened from here; the detail screen then closes.
		intent.putExtra("fromDealDetail", "1");
		startActivity(intent);
		finish();
	}

	@com.elvitor.easylife.aspect.UnionPublicKey(hintType = "toast", errorLayoutCode = "-1")
	public void cancel(View v) {

		if (AppUtil.isFastClick()) {
			return;
		}
		try {
			JSONObject req = new JSONObject();
			req.put("dealId", dealId);

			// 生成aeskey
			String aesKey = SecurityUtil.randomString(16);
			// rsa加密aeskey
			String encAesKey = RsaUtil.encrypt(
					UnionLoginManager.getInstance(this).getStoredPublicKey(),
					aesKey);
			byte[] encData = AesUtil.encrypt(req.toString(), aesKey);
			// Base64.DEFAULT inserts line breaks into the encoded text.
			String strData = Base64.encodeToString(encData, Base64.DEFAULT);

			// The body has the form rsaKey#,#<encrypted key>#,#rsaData#,#<encrypted data>#,#, with
			// a trailing separator.
			String requestStr = new StringBuilder().append("rsaKey")
					.append("#,#").append(encAesKey).append("#,#")
					.append("rsaData").append("#,#").append(strData)
					.append("#,#").toString();

			// The dialog is shown only after the request builds, so an exception above leaves no
			// dialog open; the callback dismisses it.
			showLoadingDialog();
			new UnionHttpConnection(this).execute(ServerUrls
					.getInstance().ecmCloseDealUrl(), requestStr,
					new CancelDealCallback());

		} catch (Exception e) {
			// Any failure while building the request shows operation_fail and sends nothing.
			showToastResource(R.string.operation_fail);
			e.printStackTrace();
		}
	}

	class CancelDealCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			dismissLoadingDialog();
			// A null or non-JSON reply is dropped silently once the dialog is dismissed.
			if (result == null || !result.startsWith("{"))
				return;
			try {
				JSONObject jo = new JSONObject(result);
				SharedPreferences shareInfo = getSharedPreferences("pkinfo",
						Context.MODE_PRIVATE);
				String publickey = shareInfo.getString("publickey",
						"");
				// The whole reply is checked against its "sign" field using the "publickey" saved
				// in "pkinfo" preferences. A failed check shows check_sign_fail and closes the
				// screen without a result.
				if (SignVerifier.verify(result, publickey, jo.optString("sign"))) {
					// Only the string "true" in "error" counts as a server error. That path shows
					// the server message and closes without RESULT_OK.
					if (jo.has("error") && "true".equals(jo.getString("error"))) {
						showSimpleDialog("", jo.optString("message") + "！", "确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								finish();
							}
						});
					} else {

						showSimpleDialog("", "取消交易成功！", "确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								// RESULT_OK tells the caller the deal was cancelled.
								setResult(RESULT_OK);
								finish();
							}
						});
					}
				} else {
					showSimpleDialog("", getString(R.string.check_sign_fail) + "！", "确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
				}
			} catch (JSONException e) {
				// A malformed JSON reply is only logged; the loading dialog has already been
				// dismissed.
				e.printStackTrace();
			}
		}
	}

	public void onClick(View view) {
		Intent intent = new Intent();
		// Only the returntv view closes the screen; every other id is ignored.
		switch (view.getId()) {
		case R.id.returntv:
			finish();
			break;
		default:
			break;
		}
	}


}
