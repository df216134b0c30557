/*
 * Screen showing a deal's serial number. onCreate reads the account, amount, instruction and
 * "dealId" extras from its intent, then initView looks up the deal-id text view and sets the title
 * and back button.
 */
package com.elvitor.easylife.activity.transgather;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

/**
 * 转账收款 --> 转账状态
 */
public class GatherTransNextActivity extends BaseActivity {
	
	Button secondaryBtn, submitBtn;
	TextView dealIdTv;
	String accountStr, amountStr, instructionStr;
	EditText remarkEt;
	String dealId, dealIdStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gather_transfer_next);
		accountStr=getIntent().getStringExtra("accountstr");
		accountStr=getIntent().getStringExtra("amountstr");
		accountStr=getIntent().getStringExtra("instructionstr");		
		dealId=getIntent().getStringExtra("dealId");
		initView();
		
	}
	public void initView(){
		dealIdTv = (TextView) findViewById(R.id.dealid);
		setTitleText("交易流水号");
		showBackButton();

	}

}
