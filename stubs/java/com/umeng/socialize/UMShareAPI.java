// Stand-in for the Umeng share SDK (com.umeng.socialize) UMShareAPI: in the real SDK it passes the result of
// the platform app back to the share's listener; here no platform app is opened (ShareAction reports the
// result itself), so an activity result has nothing to deliver.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
