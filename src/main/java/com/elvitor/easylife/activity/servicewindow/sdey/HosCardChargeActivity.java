/*
 * Collects a top-up amount for a hospital card and hands the payment to `WebEcpay`. The card
 * defaults to the one cached under `AppConstant.DEFAULT_CARD`; the user can instead pick one from
 * `HosCardActivity` in picker mode. The payment result comes back as the broadcast
 * "com.syncomni.elifechargefinish". That broadcast shows a dialog either to close the screen or to
 * clear the amount for another charge. The receiver is registered in `initViews` and unregistered
 * in `onDestroy`.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.bean.servicewindow.HosCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.CacheManager;

/**
 * @description 一卡通充值
 */
public class HosCardChargeActivity extends BaseActivity {
	@ViewInject(R.id.tv_email)
	private TextView accountIdText;// 账户号
	@ViewInject(R.id.myaccount)
	private TextView accountNameText;// 账户名
	@ViewInject(R.id.iv_bank)
	ImageView bankIcon;
	@ViewInject(R.id.hoscard_linear)
	LinearLayout cardSelectLayout;
	@ViewInject(R.id.hoscard_num)
	TextView cardNoText;
	@ViewInject(R.id.charge_into_amont)
	private EditText amountInput;// 充值金额
	@ViewInject(R.id.charge_ok)
	private TextView chargeButton;// 充值
	/**
	 * Replaced only when a card is picked through request 1001.
	 */
	HosCardBean selectedCard = new HosCardBean();
	
	/**
	 * `cardNo` is shown to the user and `cardId` is sent to the payment screen; both come from the
	 * cache or from the picked card.
	 */
	String cardNo = "";
	String cardId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoscard_charge_layout);
		ViewUtils.inject(this);
		// Replaced in `initViews` by a nickname, account name or placeholder whenever `loginModel`
		// is set.
		accountNameText.setText(AppConstant.userId);
		initViews();

	}

	private void initViews() {
		showBackButton();
		setTitleText("一卡通充值");
		IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
		// This registration is paired with the unregister call in `onDestroy`.
		registerAppReceiver(payResultReceiver, filter);
		if (loginModel != null) {
			// Display name precedence is: non-empty `accNick`, then non-empty `accountName`, then
			// the "未设置昵称" placeholder.
			if (loginModel.accNick != null && !loginModel.accNick.equals("")) {
				accountNameText.setText(loginModel.accNick);
			} else {
				if (loginModel.accountName != null
						&& !"".equals(loginModel.accountName)) {
					accountNameText.setText(loginModel.accountName);
				} else {
					accountNameText.setText("未设置昵称");
				}
			}
			// Falls back to `AppConstant.cardNo` when the login record has no account id.
			if (loginModel.accountId != null && !loginModel.accountId.equals("")) {
				accountIdText.setText(loginModel.accountId);
			} else {
				accountIdText.setText(AppConstant.cardNo);
			}
		}

		if (loginModel != null) {
			AvatarLoader.loadAvatar(this, bitmapUtils, bankIcon,loginModel.accHead);
		}
		HosCardBean bean = (HosCardBean) CacheManager.getInstance(this)
				.getSerializable(AppConstant.DEFAULT_CARD);
		// With no usable cached card, the card field is cleared; this keeps the charge button's
		// empty check true until a card is chosen. The prompt opens the list with request 1002.
		if (bean == null || "".equals(bean.cardId) || "".equals(bean.cardNo)) {
			cardNoText.setText("");
			showConfirmDialog("",
					getResources().getText(R.string.unbind_hoscard).toString(),
					"确定", "取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							Intent intent = new Intent(
									HosCardChargeActivity.this,
									HosCardActivity.class);
							intent.putExtra("fromFlag", "1");
							startActivityForResult(intent, 1002);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});

		} else {
			cardNo = bean.cardNo;
			cardId = bean.cardId;
			cardNoText.setText(cardNo);
		}
		cardSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HosCardChargeActivity.this,
						HosCardActivity.class);
				// "choose" puts the list in picker mode, where a tap returns the card as the
				// "cardInfo" extra.
				intent.putExtra("flag", "choose");
				startActivityForResult(intent, 1001);
			}
		});
		chargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tests the shown card number, so a card taken from the cache or picked from the
				// list both pass.
				if (("").equals(cardNoText.getText().toString())) {
					showConfirmDialog("", getResources()
							.getText(R.string.unbind_hoscard).toString(), "确定",
							"取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();
									Intent intent = new Intent(
											HosCardChargeActivity.this,
											HosCardActivity.class);
									intent.putExtra("fromFlag", "1");
									// Started without a request code, so no `onActivityResult`
									// call follows when the list closes.
									startActivity(intent);
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					return;
				}
				// Only an empty amount is rejected; the text goes to the payment screen unchanged
				// as "cost".
				if (("").equals(amountInput.getText().toString())) {
					Toast.makeText(HosCardChargeActivity.this, "充值金额不能为空",
							1000).show();
					return;
				}
				// `WebEcpay` reads these keys from the "payInfo" bundle, together with the gateway
				// URL in "action" and the "hos" flag.
				Bundle bundle = new Bundle();
				bundle.putString("channel", "易生活APP");
				bundle.putString("payChannel", "手机网银");
				bundle.putString("cardId", cardId);
				bundle.putString("cost", amountInput.getText().toString());
				Intent intent = new Intent(HosCardChargeActivity.this,
						WebEcpay.class);
				intent.putExtra("payInfo", bundle);
				intent.putExtra("action", ServerUrls.getInstance()
						.walletGatewayUrl());
				intent.putExtra("flag", "hos");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1002 reruns `initViews` to re-read the cached default card.
		if (resultCode == RESULT_OK && requestCode==1002) {
			initViews();
		} else if (resultCode == RESULT_OK && requestCode==1001) {
			// Request 1001 comes from picker mode, where the list always attaches "cardInfo" to
			// its RESULT_OK.
			Bundle bundle = data.getExtras();
			selectedCard = (HosCardBean) bundle.getSerializable("cardInfo");
			cardId = selectedCard.cardId;
			cardNo = selectedCard.cardNo;
			cardNoText.setText(cardNo);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != payResultReceiver) {
			this.unregisterReceiver(payResultReceiver);
		}
	}
	private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The filter already limits deliveries to this action.
			if (intent.getAction().equals("com.syncomni.elifechargefinish")) {
				intent.getExtras().getString("msg");
				// `Bundle.getBoolean` gives false when "succ" is absent, so a missing flag is
				// shown as a failed payment.
				boolean su = intent.getExtras().getBoolean("succ");
				if(su){
					showConfirmDialog("", "支付成功","完成", "继续充值", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//完成
							dialog.dismiss();
							finish();
						}
					},new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//继续充值
							amountInput.setText("");
							dialog.dismiss();
						}
					});
				}
				else {
					showConfirmDialog("", "支付失败","完成", "继续缴费", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//完成
							dialog.dismiss();
							finish();
						}
					},new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//继续缴费
							amountInput.setText("");
							dialog.dismiss();
						}
					});
				}
			}
		}
	};
}
