/*
 * Shows a static help page for appointment registration; it only sets the layout, the title and
 * the back button.
 */
package com.elvitor.easylife.activity.servicewindow.sdey;

import android.os.Bundle;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

/**
 * 预约挂号，说明。
 */
public class HosHelpActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hoshelp_layout);
        setTitleText("充值说明");
        showBackButton();
    }
}
