/*
 * Shows the app name and the installed version name of this package on the version screen.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

/**
 * 版本说明（关于页面进入），显示当前安装的版本
 */
public class VersionInstructionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_instruction);
        setTitleText("版本说明");
        showBackButton();

        // Stays empty if the package lookup fails, so the text then has no version number.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionText = (TextView) findViewById(R.id.tv_version_instruction);
        versionText.setText(getString(R.string.app_name) + " Android " + versionName + " 版");
    }
}
