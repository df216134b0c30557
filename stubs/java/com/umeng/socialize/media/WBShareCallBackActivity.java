// Stand-in for the Umeng share SDK (com.umeng.socialize) WBShareCallBackActivity: the activity Weibo returns
// to after a share; with no Weibo app here it is a plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
