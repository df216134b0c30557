/*
 * Shows a fixed current-assets screen: it sets the layout, a title from a string resource and a
 * back button, and loads no data.
 */
package com.elvitor.easylife.activity.financing;

import android.os.Bundle;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

public class CurrentAssetsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_currentassets);
		
		setTitle(R.string.activity_currentassets);
		
		showBackButton();
	}
}
