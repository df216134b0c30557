/*
 * Entry screen for collecting money that offers two routes. The "create" view opens GatherActivity
 * to start a new collection. The "querycontacts" view opens QueryContactsActivity with the extra
 * flag "gather" set.
 */
package com.elvitor.easylife.activity.transgather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.util.AppUtil;

/**
 * 转账收款 --> 1、新建收款 	 2、被查询到收款  
 * this's class is GatherOneActivity
 */
public class GatherOneActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gather_one);
		
		setTitleText("收款");
		showBackButton();
		
	}
	
	/**
	 * Repeated fast taps are ignored. A view id other than the two handled below builds an intent
	 * but starts nothing.
	 */
	@Override
	public void onClick(View v) {
		  if (AppUtil.isFastClick()) {
           	return;
           }
                Intent intent = new Intent();
                switch(v.getId()){
                case R.id.create:
                	intent.setClass(this, GatherActivity.class);
                    startActivity(intent);
                	break;
                case R.id.querycontacts:
                	intent.setClass(this, QueryContactsActivity.class);
                	intent.putExtra("flag", "gather");
                	startActivity(intent);
                	break;
                }
	}

}
