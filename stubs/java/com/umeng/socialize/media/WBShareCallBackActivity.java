// Stand-in for the Umeng share SDK (com.umeng.socialize) WBShareCallBackActivity: the activity Weibo returns
// to after a share: it hands the share's
// result on and finishes.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.socialize.ShareAction;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareAction.returned();
        finish();
    }
}
