/*
 * Empty subclass of the Umeng WBShareCallBackActivity that inherits all of its behaviour.
 */
package com.elvitor.easylife;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
