/*
 * Static help screen that only inflates its layout, shows the back button and sets a fixed title
 * text.
 */
package com.elvitor.easylife.activity.pay;

import android.os.Bundle;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

public class VideoVIPHelperActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoviphelper);
		
		showBackButton();
		setTitleText("使用说明");
	}	
}
