// Stand-in for the Umeng share SDK (com.umeng.socialize) WXCallbackActivity: the activity WeChat returns to
// after a share; with no WeChat app here it is a plain Activity.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
