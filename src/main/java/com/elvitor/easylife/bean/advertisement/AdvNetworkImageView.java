package com.elvitor.easylife.bean.advertisement;

import android.content.Context;

import c.b.a.u.p;

/**
 * Extends p only to carry the click URL alongside the image; p's behaviour is not defined here.
 */
public class AdvNetworkImageView extends p {
	private String clickUrl;

	public AdvNetworkImageView(Context context) {
		super(context);
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

}
