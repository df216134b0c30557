// Stand-in for the Umeng share SDK (com.umeng.socialize) WXCallbackActivity: the activity WeChat returns to
// after a share: it hands the share's
// result on and finishes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.socialize.ShareAction;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareAction.returned();
        finish();
    }
}
