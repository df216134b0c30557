/*
 * Holds one home-page carousel entry as three string properties: an id, the image URL and the URL
 * opened on click, each read and written through a plain getter and setter.
 */
package com.elvitor.easylife.bean.advertisement;

/**
 * 首页轮播图：id、图片地址、点击地址
 */
public class HeadImage {
	private String indexArtid;
	private String indexImgurl;
	private String clickUrl;

	public String getIndexArtid() {
		return indexArtid;
	}

	public void setIndexArtid(String indexArtid) {
		this.indexArtid = indexArtid;
	}

	public String getIndexImgurl() {
		return indexImgurl;
	}

	public void setIndexImgurl(String indexImgurl) {
		this.indexImgurl = indexImgurl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
}
