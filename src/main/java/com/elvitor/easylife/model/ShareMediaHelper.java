/*
 * Maps Umeng share platforms to Chinese display names. The static array lists the four platforms
 * offered for sharing, and a lazily created single instance does the lookup.
 */
package com.elvitor.easylife.model;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareMediaHelper {
	
	private static ShareMediaHelper instance;
	
	public static SHARE_MEDIA[] shareMediaPlatforms = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA};
	
	private ShareMediaHelper() {
		
	}
	
	public static ShareMediaHelper getInstance() {
		if (instance == null) {
			instance = new ShareMediaHelper();
		}
		return instance;
	}
	
	/**
	 * Comparison is by identity, which works for enum constants. QZONE has a name though it is
	 * absent from the array; any other platform, or null, yields an empty string.
	 */
	public String getPlatformName(SHARE_MEDIA platform) {
		String platformName = "";
		
		if (platform == SHARE_MEDIA.WEIXIN) {
			platformName = "微信";
		} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
			platformName = "微信朋友圈";
		} else if (platform == SHARE_MEDIA.QQ) {
			platformName = "QQ";
		} else if (platform == SHARE_MEDIA.QZONE) {
			platformName = "QQ空间";	
		} else if (platform == SHARE_MEDIA.SINA) {
			platformName = "新浪";
		}
		
		return platformName;
	}
	
}
