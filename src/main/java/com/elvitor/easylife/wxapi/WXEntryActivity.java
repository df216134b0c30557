package com.elvitor.easylife.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信分享和获取信息特殊处理方式，不继承baseactivity
 */
public class WXEntryActivity extends WXCallbackActivity {
}
