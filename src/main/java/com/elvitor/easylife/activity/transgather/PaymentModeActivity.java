/*
 * Lets the user pay an amount from the account balance, from one bank chosen from a
 * server-supplied list, or from both. On creation, two requests run at once: one fetches the bank
 * list and one fetches the balance. Two loading flags let whichever reply comes last hide the
 * loading indicator. Each reply must pass a signature check against a stored public key before it
 * is used. On confirm, the activity either continues straight to the next step or opens a web page
 * to charge the card for the full amount or for the shortfall. A broadcast then reports that
 * charge's result.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.BankCardItem;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *　选择支付方式
 */
public class PaymentModeActivity extends BaseActivity{
	@ViewInject(R.id.union_layout)
	private LinearLayout unionLayout;
	@ViewInject(R.id.choose_union_img)
	private ImageView unionCheckImage;
	@ViewInject(R.id.card_lv)
	private ListView cardListView;
	@ViewInject(R.id.balance_tv)
	private TextView balanceView;
	@ViewInject(R.id.tv_ok)
	private TextView  confirmButton;

	private CardListAdapter cardAdapter;
	private TransFinishReceiver transFinishReceiver;
	private boolean useBalance = false;
	
	ArrayList<BankCardItem> cardList = new ArrayList<BankCardItem>();
	private String balanceStr = "";
	private String amountStr = "";
	/**
	 * Both fields start at 0.0, because the chained assignment gives payAmount the value just
	 * given to balance.
	 */
	private Double balance,payAmount = balance = 0.0;
	/**
	 * An empty string means no bank is selected; the confirm handler tests for exactly this value.
	 */
	private String selectedBankId = "";
	private String account = "";
	private String instruction = "";
	private String dealId = "";
	private String fromDealDetail="";
	private boolean balanceLoading = false;
	private boolean bankListLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_mode_layout);
		ViewUtils.inject(this);

		amountStr = getIntent().getStringExtra("amount");
		fromDealDetail=getIntent().getStringExtra("fromDealDetail");
		if(fromDealDetail==null)
			fromDealDetail="";
		
		account=getIntent().getStringExtra("account");
		instruction=getIntent().getStringExtra("instruction");
		dealId=getIntent().getStringExtra("dealId");
		registerFinishReceiver();
		
		setUpViews();
		showLoading();
		
		// Each flag is set before its request starts, so the other callback can tell whether this
		// reply is still pending.
		bankListLoading = true;
		new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmRechargeBankListUrl(), "",new BankListCallback());

		balanceLoading = true;
		new UnionHttpConnection(this).execute(ServerUrls.getInstance().ecmBalanceUrl(), "",new BalanceCallback());

	}
	
	//注册成功的广播
	private void registerFinishReceiver(){
		// While this activity is alive, it listens for the result of the web charge started from
		// the confirm button.
		transFinishReceiver = new TransFinishReceiver();
		IntentFilter filter = new IntentFilter("com.syncomni.transchargefinish");
		registerAppReceiver(transFinishReceiver, filter);
	}
	
	private void setUpViews(){
		
		this.setTitleText("选择支付方式");
		showBackButton();
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(AppUtil.isFastClick())
					return;
				
				// At least one method must be chosen: the balance toggle or a selected bank.
				if(useBalance || !selectedBankId.equals("")){
					if(useBalance ){
						payAmount = Double.parseDouble(amountStr); 
						// The balance was never filled in if its reply is missing, so an empty
						// string counts as zero here.
						balance = balanceStr.equals("") ? 0.0 : Double.parseDouble(balanceStr);
						if(balance < payAmount){
							// The balance alone cannot cover the amount and no card is chosen, so
							// nothing can proceed.
							if(selectedBankId.equals("")){
								showToast("账户余额不足，请选择其他支付方式");
							}else{
								// Only the shortfall goes to the card, for example 100 minus a
								// balance of 30.5 gives "69.5". Going through BigDecimal.valueOf
								// keeps the decimal form and adds no binary rounding digits.
								BigDecimal amount = BigDecimal.valueOf(payAmount).subtract(BigDecimal.valueOf(balance));
								Intent intent = new Intent();
								intent.putExtra("curl",ServerUrls.getInstance().ecmRechargeUrl(selectedBankId, amount.toPlainString(),dealId));
								intent.setClass(PaymentModeActivity.this, TransWebActivity.class);
								startActivity(intent);
							}
						}else{
							goToNextStep();
						}
					}else{
						// With only a card chosen, the full amount string is charged as received.
						Intent intent = new Intent();
						intent.putExtra("curl",ServerUrls.getInstance().ecmRechargeUrl(selectedBankId, amountStr,dealId));
						intent.setClass(PaymentModeActivity.this, TransWebActivity.class);
						startActivity(intent);
					}
				}else
					showToast("请选择至少一种支付方式");
				
			}
		});
		
		cardAdapter = new CardListAdapter();
		cardListView.setAdapter(cardAdapter);
		cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// Tapping the chosen row clears the selection, and tapping another row moves it
				// there. At most one card is ever chosen, and selectedBankId always mirrors that
				// card.
				if(cardList.get(arg2).isChosen()){
					cardList.get(arg2).setChosen(false);
					cardAdapter.notifyDataSetChanged();
					selectedBankId = "";
				}else{
					for(int i=0;i<cardList.size();i++){
						cardList.get(i).setChosen(false);
					}
					cardList.get(arg2).setChosen(true);
					selectedBankId = cardList.get(arg2).getBankId();
					cardAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// This toggles balance use and keeps the check image in step with the flag.
		unionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(useBalance){
					unionCheckImage.setImageResource(R.drawable.unchecked_fang);
					useBalance = false;
				}else{
					unionCheckImage.setImageResource(R.drawable.checked_fang);
					useBalance = true;
				}
			}
		});
	}
	
	/**
	 * Passes the original transfer details from the launching intent on to the next screen; the
	 * card path and the success broadcast reach this too.
	 */
	public void goToNextStep(){
		Intent tonext = new Intent(PaymentModeActivity.this,CreateTransNextActivity.class);
		tonext.putExtra("accountstr", account);
		tonext.putExtra("amountstr", amountStr);
		tonext.putExtra("dealId", dealId);
		tonext.putExtra("instructionstr", instruction);
		tonext.putExtra("fromDealDetail", fromDealDetail);
		startActivity(tonext);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(transFinishReceiver);
	}
	
	/**
	 * Draws cardList directly, so callers must call notifyDataSetChanged after changing that list.
	 */
	class CardListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return cardList.size();
		}

		@Override
		public Object getItem(int position) {
			return cardList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CardViewHolder vh;
			BankCardItem bean = cardList.get(position);
			
			// Rows are recycled through the view holder, so every field below is set each time to
			// avoid showing a previous row's state.
			if(convertView==null){
				convertView = LayoutInflater.from(PaymentModeActivity.this).inflate(R.layout.choose_card_item, null);
				vh = new CardViewHolder();
				vh.bankImage = (ImageView)convertView.findViewById(R.id.bank_imv);
				vh.bankNameView = (TextView)convertView.findViewById(R.id.bank_tv);
				vh.bankCardNumberView = (TextView)convertView.findViewById(R.id.bank_card_tv);
				vh.chooseImage = (ImageView)convertView.findViewById(R.id.choose_img);
				vh.chooseBankLayout = (LinearLayout)convertView.findViewById(R.id.choose_bank_linear);
				convertView.setTag(vh);
			}else{
				vh = (CardViewHolder) convertView.getTag();
			}
			
			// The card number is hidden because the list holds banks, not individual cards.
			vh.bankCardNumberView.setVisibility(View.GONE);
			vh.bankNameView.setText(bean.getBankName());
			bitmapUtils.display(vh.bankImage, bean.getImageUrl());
			vh.chooseImage.setVisibility(View.VISIBLE);
			if(bean.isChosen())
				vh.chooseImage.setImageResource(R.drawable.checked);
			else
				vh.chooseImage.setImageResource(R.drawable.unchecked_yuan);
			return convertView;
		}
		
		class CardViewHolder{
			ImageView bankImage;
			ImageView chooseImage;
			TextView bankNameView;
			TextView bankCardNumberView;
			LinearLayout chooseBankLayout;
		}
	}
	
	class BalanceCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String result) {
			// The flag is tested before clearing its own. If the bank list replied first,
			// bankListLoading is already false and the indicator is hidden now. Otherwise the bank
			// list callback hides it later.
			if(!bankListLoading )
				hideLoading();
			balanceLoading = false;

			JSONObject jo = null;
			// Anything that does not look like a JSON object counts as a failed reply.
			if (result != null && result.startsWith("{")) {
				hideError();
				try {
					jo = new JSONObject(result);
					// If no key is stored, an empty key is passed to the verifier.
					String publickey = getSharedPreferences("pkinfo",Context.MODE_PRIVATE).getString("publickey","");
					if(!SignVerifier.verify(result, publickey, jo.optString("sign"))){
						showToastResource(R.string.check_sign_fail);
						return ;
					}
					// The server marks failures with the string "true" in "error" and gives the
					// text to show in "message".
					if(jo.has("error")&&"true".equals(jo.getString("error"))){
						showToast(jo.getString("message"));
						return ;
					}
					// optString yields an empty string rather than null when "totalAmount" is
					// absent, and the confirm handler reads that as zero.
					String balance = jo.optString("totalAmount");
					if (balance != null) {
						balanceView.setText("账户余额：" + balance + "元");
						balanceStr = balance;
					}
				}  catch (JSONException e) {
						e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				hideError();
				showLoading();
				// A failed balance reply is retried at once without asking the user, unlike the
				// bank list, which shows a retry screen.
				new UnionHttpConnection(PaymentModeActivity.this).execute(
						ServerUrls.getInstance().ecmBalanceUrl(), "", new BalanceCallback());
			}
		}
		
	}
	
	class BankListCallback implements UnionHttpConnection.CallbackListener {
		@Override
		public void callBack(String result) { 
			// This mirrors the balance callback: whichever reply arrives second hides the loading
			// indicator.
			if(!balanceLoading )
				hideLoading();
			bankListLoading = false;

			JSONObject jo = null;
			if (result != null && result.startsWith("{")) {
				hideError();
				try {
					jo = new JSONObject(result);
					String publickey = getSharedPreferences("pkinfo",Context.MODE_PRIVATE).getString("publickey","");
					if(!SignVerifier.verify(result, publickey, jo.optString("sign"))){
						showToastResource(R.string.check_sign_fail);
						return ;
					}
					if(jo.has("error")&&"true".equals(jo.getString("error"))){
						showToast(jo.getString("message"));
						return ;
					}
					// Each entry must carry "bankId", "bankName" and "img". A missing key throws
					// and abandons the whole list.
					JSONArray jsonArray = jo.getJSONArray("bankList");
					
					ArrayList<BankCardItem> bilist = new ArrayList<BankCardItem>();
					
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObject2 = (JSONObject)jsonArray.opt(i);
						BankCardItem bi = new BankCardItem();
						bi.setBankId(jsonObject2.getString("bankId"));
						bi.setBankName(jsonObject2.getString("bankName"));
						bi.setImageUrl(jsonObject2.getString("img"));
						bilist.add(bi);
					}
					// An empty reply leaves any earlier list on screen rather than clearing it.
					if(bilist.size() > 0){
						cardList.clear();
						cardList.addAll(bilist);
						cardAdapter.notifyDataSetChanged();
					}
				}  catch (JSONException e) {
						e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The retry screen's click handler issues a new request with a fresh callback.
				showError(-1, getString(R.string.no_return_data_error), new View.OnClickListener() {
					public void onClick(View view) {
						hideError();
						showLoading();
						new UnionHttpConnection(PaymentModeActivity.this).execute(
								ServerUrls.getInstance().ecmRechargeBankListUrl(), "", new BankListCallback());
					}
				});
			}
		}}
	
	/**
	 * 支付充值成功接收器
	 * */
	class TransFinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter already limits it.
			if(intent.getAction().equals("com.syncomni.transchargefinish")){
				intent.getExtras().getString("msg");
				// A true "succ" extra means the web charge covered the payment, so the flow
				// continues to the next step. Otherwise a failure dialog is shown and the user
				// stays here to choose again.
				boolean su = intent.getExtras().getBoolean("succ");
				if(su){
					goToNextStep();
				}else{
					showSimpleDialog("提示", "转账失败！", "确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				}
			}
		}
		
	}
}
