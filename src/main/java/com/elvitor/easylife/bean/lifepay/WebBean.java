/*
 * Exposes its five string values through getters only; with no setters or constructor, nothing in
 * this class assigns them.
 */
package com.elvitor.easylife.bean.lifepay;

/**
 * H5 页面入口的返回（Gson 按字段名解析）：页面地址和拼接到地址上的 user、userid、timesp、sign
 */
public class WebBean {
	private String wzh5Url;
	private String user;
	private String userid;
	private String timesp;
	private String sign;

	public String getWzh5Url() {
		return wzh5Url;
	}

	public String getUser() {
		return user;
	}

	public String getUserid() {
		return userid;
	}

	public String getTimesp() {
		return timesp;
	}

	public String getSign() {
		return sign;
	}
}
