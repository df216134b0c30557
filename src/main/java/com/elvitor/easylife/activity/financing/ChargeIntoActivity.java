/*
 * Runs the screen that moves money into the user's account. On creation it fills the account
 * labels from loginModel, registers a receiver for transfer results and requests the bank list.
 * The signed JSON reply is verified against a stored public key, parsed into the bankNames and
 * bankCodes arrays, and the first bank is selected, which also builds the bank picker dialog. The
 * confirm view checks the network, repeated taps, certification, the amount and the bank choice,
 * then opens TransWebActivity with a recharge URL. The transfer outcome arrives later by broadcast
 * and shows as a toast or a certification prompt.
 */
package com.elvitor.easylife.activity.financing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.CertificationActivity;
import com.elvitor.easylife.activity.transgather.TransWebActivity;
import com.elvitor.easylife.bean.myaccount.ChooseCardBean;
import com.elvitor.easylife.bean.myaccount.MyCardBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.BankCardItem;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeIntoActivity extends BaseActivity implements View.OnClickListener {
	private static int REQUEST_CODE_CHOOSE_CARD = 1001;
	@ViewInject(R.id.myaccount)
	private TextView tvMyAccount;
	@ViewInject(R.id.tv_email)
	private TextView tvEmail;
	@ViewInject(R.id.tv_bank_name)
	private TextView tvBankName;
	@ViewInject(R.id.change_into_amont)
	private EditText etAmount;
	@ViewInject(R.id.change_ok)
	private TextView tvChangeOk;
	@ViewInject(R.id.iv_bank)
	ImageView ivBank;

	/**
	 * bankNames and bankCodes run in parallel: index i in both describes the same bank. Both stay
	 * null until a non-empty bank list has been parsed.
	 */
	private String[] bankNames;
	private String [] bankCodes;
	private AlertDialog.Builder bankDialog;
	BaseAdapter bankAdapter;

	ArrayList<MyCardBean> cardList = new ArrayList<MyCardBean>();
	ArrayList<ChooseCardBean> chooseCardList = new ArrayList<ChooseCardBean>();
	MyCardBean selectedCard = new MyCardBean();
	/**
	 * Index into both bank arrays. It is set by selectBank and by a choice in the bank dialog, and
	 * read when the recharge URL is built.
	 */
	private int selectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_into_layout);
		ViewUtils.inject(this);
		// This value is replaced in initView whenever loginModel is non-null.
		tvMyAccount.setText(AppConstant.userId);
		initView();
		// The loading view stays up until BankListCallback hides it.
		showLoading();
		UnionHttpConnection htc = new UnionHttpConnection(this);
		htc.execute(ServerUrls.getInstance().ecmRechargeBankListUrl(), "", new BankListCallback());
	}

	private void initView() {
		showBackButton();
		setTitleText("转入");

		// The label uses accNick first, then accountName, then a fixed "nickname not set" text.
		if(loginModel!= null){
			if(loginModel.accNick!= null && !loginModel.accNick.equals("")){
				tvMyAccount.setText(loginModel.accNick);
			}else{
				if(loginModel.accountName!= null && !"".equals(loginModel.accountName)){
					tvMyAccount.setText(loginModel.accountName);
				}else{
					tvMyAccount.setText("未设置昵称");
				}
			}
			// An empty or null accountId falls back to AppConstant.cardNo.
			if(loginModel.accountId != null && !loginModel.accountId.equals("")){
				tvEmail.setText(loginModel.accountId);
			}else{
				tvEmail.setText(AppConstant.cardNo);
			}
		}

        if(loginModel != null){
            AvatarLoader.loadAvatar(this, bitmapUtils, ivBank, loginModel.accHead);
        }
		tvChangeOk.setOnClickListener(this);
		// The receiver registered here reports transfer results. It is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("com.syncomni.transchargefinish");
		registerAppReceiver(bankReceiver, filter);


	}

	/**
	 * Reads the "msg" and "succ" extras. On failure, a msg of "1000" leads to the certification
	 * prompt; any other msg is shown as is.
	 */
	private BroadcastReceiver bankReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals("com.syncomni.regfinish")) {
				String msg = intent.getExtras().getString("msg");
				boolean su = intent.getExtras().getBoolean("succ");
				if (su) {
					showToast("充值成功");
				} else {
					showToast("充值失败");
				}
			} else if (strAction.equals("com.syncomni.transchargefinish")) {
				String msg = intent.getExtras().getString("msg");
				boolean su = intent.getExtras().getBoolean("succ");
				if (su) {
					showToast("转入成功");
				} else {
					if (msg.trim().equals("1000")) {
						showConfirmDialog(getResources()
								.getString(R.string.dialog_title_prompt),
								getResources().getString(R.string.certification_msg), "确定",
								"取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										startActivity(new Intent(ChargeIntoActivity.this, CertificationActivity.class));
										dialog.dismiss();

									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
									}
								});
					} else {
						showToast(msg);
					}
				}
			}
		}
	};

	/**
	 * Must run only after bankNames is filled, because the adapter and the label index into it.
	 * For example, with three banks selectBank(0) checks row 0 and shows its name; picking row 2
	 * in the dialog sets selectedIndex to 2, so bankCodes[2] goes into the URL.
	 */
	public void selectBank(int index) {
		bankAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return bankNames.length;
			}

			@Override
			public Object getItem(int position) {
				return bankNames[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row view and only inflates a new one when none is given.
				if (convertView == null) {
					convertView = LayoutInflater.from(ChargeIntoActivity.this).inflate(R.layout.bank_spinner_item, null);
				}

				TextView bankName = (TextView) convertView.findViewById(R.id.spinner_item_label);
				ImageView checkedImg = (ImageView) convertView.findViewById(R.id.spinner_item_checked_image);
				bankName.setText(bankNames[position]);
				// Only the row matching the current selection shows the check image.
				if(selectedIndex == position){
					checkedImg.setVisibility(View.VISIBLE);
				}else{
					checkedImg.setVisibility(View.GONE);
				}

				return convertView;
			}
		};

		bankDialog = new AlertDialog.Builder(this);
		bankDialog.setAdapter(bankAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Keeps the stored index and the visible label in step with the dialog choice.
				selectedIndex = which;
				tvBankName.setText(bankNames[selectedIndex]);
			}
		});

		selectedIndex = index;
		tvBankName.setText(bankNames[index]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.change_ok:
				// The guards run in this order: network, then repeated tap, then certification,
				// then amount, then bank. The first one that fails stops the flow.
				if (!AppUtil.isNetworkConnected(this)) {
					showToast(getString(R.string.no_network_connection));
					return;
				}
				if (AppUtil.isFastClick()) {
					return;
				}

				String amountStr = etAmount.getText().toString();
				// Any checkId other than "1" offers the certification screen and stops before the
				// amount is read.
				if(!loginModel.checkId.equals("1")){
					showConfirmDialog(getResources().getString(R.string.dialog_title_prompt),
							getResources().getString(R.string.certification_msg), "确定", "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(ChargeIntoActivity.this, CertificationActivity.class));
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					return;
				}
				// Rejects text that is empty, all whitespace or a lone "." only. Any other text is
				// passed unchanged into the URL.
				if (amountStr == null || "".equals(amountStr.trim()) ||".".equals(amountStr.trim())) {
					showToast("充值金额不能为空!");
					return;
				}
				
				// Covers a bank list that never loaded or came back empty, an index out of range,
				// and a blank bank code.
				if(bankCodes == null || bankCodes.length <= 0 || bankCodes.length <= selectedIndex
						|| bankCodes[selectedIndex] == null || bankCodes[selectedIndex].equals("")){
					showToast("请选择银行！");
					return;
				}
				Intent intent = new Intent();
				// TransWebActivity receives the URL under the "curl" extra. The URL is built from
				// the selected bank code, the raw amount text and an empty third argument.
				intent.putExtra("curl", ServerUrls.getInstance().ecmRechargeUrl(bankCodes[selectedIndex], amountStr,""));
				intent.setClass(this, TransWebActivity.class);
				startActivity(intent);
				
				break;
			case R.id.tv_bank_name:
					bankDialog.show();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initView so the receiver does not outlive the activity.
		if (bankReceiver != null) {
			unregisterReceiver(bankReceiver);
		}

		super.onDestroy();
	}

	/**
	 * Handles the bank list reply. It verifies the signature, checks the error flag and fills the
	 * bank arrays.
	 */
	class BankListCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			hideLoading();

			// A reply counts as JSON only if it starts with "{". Anything else, including null,
			// shows the error view with a retry action.
			if (null != result && result.startsWith("{")) {
				hideError();
				try {
					JSONObject jo = new JSONObject(result);

					// The signature is checked over the whole reply text with the public key saved
					// under "pkinfo". If no key was saved, the empty default is used.
					String publickey = getSharedPreferences("pkinfo", MODE_PRIVATE).getString("publickey", "");
					String v = jo.optString("sign");
					boolean b = SignVerifier.verify(result, publickey, v);

					// A failed check stops here, before any field of the reply is used.
					if (!b) {
						showToastResource(R.string.check_sign_fail);
						return;
					}

					// The error flag only matters when it is the string "true". Any other value is
					// treated as success.
					if (jo.has("error") && "true".equals(jo.getString("error"))) {
						showToast(jo.getString("message"));
					} else {
						JSONArray jsonArray= jo.getJSONArray("bankList");
						ArrayList<BankCardItem> bilist = new ArrayList<BankCardItem>();
						for(int i=0;i<jsonArray.length();i++){
							JSONObject jsonObject2=(JSONObject) jsonArray.opt(i);
							BankCardItem bi = new BankCardItem();
							bi.setBankId(jsonObject2.getString("bankId"));
							bi.setBankName(jsonObject2.getString("bankName"));
							bilist.add(bi);
						}
						// An empty bankList leaves the arrays null and creates no dialog, so the
						// confirm view then shows the "choose a bank" toast.
						if(bilist.size() !=0){
							bankNames = new  String[bilist.size() ];
							bankCodes = new  String[bilist.size() ];
							for (int i = 0; i < bilist.size(); i++) {
								bankNames[i] = bilist.get(i).getBankName();
								bankCodes[i] = bilist.get(i).getBankId();
							}
							selectBank(0);
						}
					}


				} catch (JSONException e) {
					// Parse errors are only logged. The loading view was already hidden at the
					// start of the callback.
					e.printStackTrace();
				}
			} else {
				// Retrying hides the error view, shows loading again and sends the same request
				// with a fresh callback.
				showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideError();
						showLoading();

						UnionHttpConnection htc = new UnionHttpConnection(ChargeIntoActivity.this);
						htc.execute(ServerUrls.getInstance().ecmRechargeBankListUrl(), "", new BankListCallback());
					}
				});
			}
		}

	}

}
