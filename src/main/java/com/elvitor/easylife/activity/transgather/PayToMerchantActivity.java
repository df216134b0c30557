/*
 * Lets the user pay a merchant whose avatar URL, name and id arrive as intent extras. On submit,
 * it checks that the amount is above zero, then passes the merchant id and amount to the WebEcpay
 * screen and closes itself.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.model.ServerUrls;

public class PayToMerchantActivity extends BaseActivity
{
	private ImageView avatarIv;									// 头像
	private TextView merchantNameTv; 						// 商户名
	private TextView accountTv;									// 商户账号
	private EditText amountEt;									//金额
	private String headUrl="";
	private String merchantName="";
	private String merId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paytomerchant);
		this.avatarIv = (ImageView)findViewById(R.id.img_user_avatar);
		this.merchantNameTv = (TextView)findViewById(R.id.tv_merchant_name);
		this.accountTv = (TextView)findViewById(R.id.tv_account);
		this.amountEt = (EditText)findViewById(R.id.edit_money);
		
		this.headUrl = getIntent().getStringExtra("headUrl");
		this.merchantName = getIntent().getStringExtra("name");
		this.merId = getIntent().getStringExtra("merId");
		
		// Every cached copy of this avatar URL is cleared before display, so the image is fetched
		// again rather than shown from a stale cache.
		bitmapUtils.clearCache(this.headUrl);
	    bitmapUtils.clearDiskCache(this.headUrl);
		bitmapUtils.clearMemoryCache(this.headUrl);
		bitmapUtils.display(avatarIv, headUrl);
		
		merchantNameTv.setText(merchantName);
		accountTv.setText(merId);
		
		showBackButton();
		setTitleText("付款");
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit_payment) {
			// Empty text fails the first test. parseAmount turns unparseable text such as "." into
			// 0, so "." and "0" both show the toast, while "0.01" goes through to goPay.
			if(!amountEt.getText().toString().equals("") && parseAmount(amountEt.getText().toString()) > 0){
				goPay();
				// Finishing right after starting the payment screen means going back from it does
				// not return to this form.
				finish();
			}
			else{
				showToast("付款金额不能为空，且要大于0！");
			}
		}
	}
	
	// 无法解析的金额（如只输入"."）按0处理
	private static double parseAmount(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Sends the amount as the raw field text (e.g. "5.50", not a parsed number) inside a "payInfo"
	 * bundle, with the create-payment URL as the "action" extra.
	 */
	public void goPay(){
		Bundle data  = new Bundle();
		data.putString("merId", merId);
		data.putString("dealFee", amountEt.getText().toString());
		Intent intent = new Intent();
		intent.setClass(this, WebEcpay.class);
		intent.putExtra("payInfo", data);
		intent.putExtra("action", ServerUrls.getInstance().createA2mUrl());
		startActivity(intent);
	}
}
