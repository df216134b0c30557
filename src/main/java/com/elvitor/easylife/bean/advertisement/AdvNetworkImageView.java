package com.elvitor.easylife.bean.advertisement;

import android.content.Context;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Extends NetworkImageView only to carry the click URL alongside the image; NetworkImageView's behaviour is not defined here.
 */
public class AdvNetworkImageView extends NetworkImageView {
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
