/*
 * Runs a two-step purchase of one product inside a ViewFlipper. The entry page checks the typed
 * amount against the product's minimum and maximum. The confirmation page shows the product name,
 * provider, risk caption and amount, and hands payment to ProductManager. The payment outcome
 * arrives as a broadcast. Success finishes the listed financing activities found in activityStack,
 * and failure returns to the entry page. The back button and back key both step from confirmation
 * to entry, and otherwise close the activity.
 */
package com.elvitor.easylife.activity.financing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ProductManager;
import com.elvitor.easylife.model.Product;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;

/**
 * 产品申购页面
 */
public class MMoneyBuyActivity extends BaseActivity implements View.OnClickListener
{
	
	/**
	 * Holds buyView as child 0 and confirmView as child 1, in the order they are added in
	 * initViews; showNext and showPrevious rely on that order.
	 */
	private ViewFlipper viewFlipper;
	private View buyView;
	private View confirmView;

	/**
	 * Tab-like rows whose backgrounds mark the current step; updateTabHighlight swaps them.
	 */
	private TableRow queryRow;
	private TableRow payRow;

	private TextView projectNameView;
	private TextView quotaView;
	private EditText amountEdit;
	
	private Product product;
	
	/**
	 * Set only when the entry page's query button is pressed, so the confirmation page and
	 * startPayment use the last amount submitted there, not later edits.
	 */
	private String amountText;
	
	TextView titleView;
	
	TextView confirmProjectNameView;
	TextView confirmProviderView;
	TextView confirmRiskView;
	TextView confirmAmountView;
	
	//活期转入来源标识
	private boolean fromResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the payment-success handler can find and
		// finish this activity.
		activityStack.add(this);
		setContentView(R.layout.common_flow);

		initViews();

		// The action must match the one checked in resultReceiver.onReceive.
		IntentFilter filter = new IntentFilter("com.syncomni.elifechargefinish");
		registerAppReceiver(resultReceiver, filter);
	}

	public void initViews()
	{
		setTitle(R.string.mmoney_buy_product);
		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

		buyView = getLayoutInflater().inflate(R.layout.activity_mmoneybuy, null);
		confirmView = getLayoutInflater().inflate(R.layout.activity_mmoneybuy_confirm, null);

		queryRow = (TableRow) findViewById(R.id.line_query);
		payRow = (TableRow) findViewById(R.id.line_pay);

		viewFlipper.addView(buyView);
		viewFlipper.addView(confirmView);
		
		// The product extra is required, since its fields are read immediately below.
		product = (Product)getIntent().getSerializableExtra("product");
		//活期转入申购来源标识
		fromResult = getIntent().getBooleanExtra("ActivityForResult", false);

		//初始化产品申购View
		projectNameView = (TextView)findViewById(R.id.tv_projectname);
		quotaView = (TextView)findViewById(R.id.tv_buy_quota);
		amountEdit = (EditText)findViewById(R.id.edit_buymoneys);
		
		projectNameView.setText(product.getProductName());
		SignVerifier.limitDecimalDigits(amountEdit, 2);
		quotaView.setText("最低：" + product.getInvAmtMin() + "(元)，最高：" + product.getInvAmtMax() + "(元)");
		
		//初始化确认View
		confirmProjectNameView = (TextView)confirmView.findViewById(R.id.tv_projectname);
		confirmProviderView = (TextView)confirmView.findViewById(R.id.tv_pprovidername);
		confirmRiskView = (TextView)confirmView.findViewById(R.id.tv_risklevel);
		confirmAmountView = (TextView)confirmView.findViewById(R.id.tv_buy_moneys);
		
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//优化连续单击，增加点击间隔判断
				if (AppUtil.isFastClick()) {
		            return;
		        }
				// Same stepping rule as onKeyDown.
				View temp = viewFlipper.getCurrentView();
				if (temp == confirmView)
				{
					viewFlipper.showPrevious();
					updateTabHighlight(temp);
				}
				else
				{
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		//优化连续单击，增加点击间隔判断
		if (AppUtil.isFastClick()) {
            return;
        }
		switch (v.getId()) {
		case R.id.tv_pay_query:

			// The empty check comes first, so Double.parseDouble never sees an empty string.
			// Example: with a minimum of 1000 and a maximum of 50000, typing 500 gives the toast,
			// while 2000 moves to confirmation.
			amountText = amountEdit.getText().toString();
			if(amountText.equals("") || Double.parseDouble(amountText)<StringUtils.parseDoubleSafe(product.getInvAmtMin())
					|| Double.parseDouble(amountText)>StringUtils.parseDoubleSafe(product.getInvAmtMax()))
			{
				showToast("金额不能为空，且要在最低、最高限额内！");
			}
			else
			{
				// Moves from buyView to confirmView. updateTabHighlight receives the page being
				// left.
				viewFlipper.showNext(); // 确认页面
				updateTabHighlight(buyView);
				
				fillConfirmInfo(); // 填充确认页面的信息
			}
			break;
		case R.id.tv_confirm_pay_query:
			// Payment uses amountText from the last validated query. The outcome comes back
			// through resultReceiver, not a return value.
			ProductManager productManager = ProductManager.getInstance(MMoneyBuyActivity.this);
			productManager.startPayment(product,amountText);
			break;
		}
	}

	/**
	 * Takes the page being left and lights the other step's row with mcline1. Passing buyView
	 * (going forward) lights payRow. Passing confirmView (going back) lights queryRow.
	 */
	private void updateTabHighlight(View temp)
	{
		if (temp != buyView)
		{
			queryRow.setBackgroundResource(R.color.mcline1);
			payRow.setBackgroundResource(R.color.mcline0);
		}
		else if (temp != confirmView)
		{
			payRow.setBackgroundResource(R.color.mcline1);
			queryRow.setBackgroundResource(R.color.mcline0);
		}
	}

	private void fillConfirmInfo()
	{
		String riskStr = "";
		// The two arrays are matched by index, so R3 maps to the third caption. A level outside R1
		// to R5 leaves riskStr empty.
		String[] riskTypeIds = { "R1", "R2", "R3", "R4", "R5" };
		String[] riskCaptions = { "谨慎（极低）", "稳健（低）", "平衡（中）", "进取（较高）", "激进（高）" };
		for (int i = 0; i < riskTypeIds.length; i++)
		{
			String riskLevel = (product.getRiskLevel()).trim();
			if (riskLevel.equals(riskTypeIds[i]))
			{
				riskStr = riskCaptions[i];
				break;
			}
		}

		confirmProjectNameView.setText(product.getProductName());
		// A provider equal to the literal text "null" is shown as a placeholder instead.
		confirmProviderView.setText(product.getProviderName().equals("null")?"名称暂无":product.getProviderName());
		confirmRiskView.setText(riskStr);
		confirmAmountView.setText(amountText+"元");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			View temp = viewFlipper.getCurrentView();
			if (temp == confirmView)
			{
				viewFlipper.showPrevious();
				updateTabHighlight(temp);
			}
			else
			{
				finish();
			}
			break;
		}
		// Returns true after handling, so the event is reported as consumed.
		return true;
	}
	//支付结果广播
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.syncomni.elifechargefinish")) {
				intent.getExtras().getString("msg");
				if (intent.getExtras().getBoolean("succ")) {
					showSimpleDialog("提示", "付款成功！", "完成", new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();
		    				sendBroadcast(new Intent("com.elvitor.easylife.mmoney"));
		    				// Finishes every stacked instance of the listed types, including this
		    				// one.
		    				for (int i=0;i<activityStack.size();i++) {
			    				if (activityStack.get(i) instanceof MMoneyProductActivity
			    						|| activityStack.get(i) instanceof MSurelyWinActivity
			    						|| activityStack.get(i) instanceof MMoneyFundActivity
			    						|| activityStack.get(i) instanceof MOtherActivity
			    						|| activityStack.get(i) instanceof MMoneyBuyActivity) {
			    					if (activityStack.get(i) instanceof MMoneyBuyActivity) {
			    						// Only when opened with ActivityForResult true does it
			    						// send two extra broadcasts, toast, and set result code 1
			    						// before finishing, so the caller sees it.
			    						if (fromResult) {
			    							sendBroadcast(new Intent("com.elvitor.easylife.mmoney"));
											sendBroadcast(new Intent("com.elvitor.amount.change"));
											showToast("转入成功！");
											MMoneyBuyActivity.this.setResult(1);//转入成功
			    						}
			    					}
		    						activityStack.get(i).finish();
		    					}
							}
		    				viewPager.setCurrentItem(2);
		    			}
		    		});
				} else {
					showSimpleDialog("提示", "申购失败！", "重试", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							// Goes back to the entry page so the amount can be changed and
							// submitted again.
							View temp = viewFlipper.getCurrentView();
							if (temp == confirmView) {
								viewFlipper.showPrevious();
								updateTabHighlight(temp);
							}
							dialog.dismiss();
						}
					});
				}
				
			}
		}
	};

	@Override
	protected void onDestroy() {
		  // Pairs with the add in onCreate, and the unregister pairs with the registration there.
		  activityStack.remove(this);
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
		super.onDestroy();
	}

}
