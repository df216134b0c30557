/*
 * Sets the build channel; push debug mode turns on only when the channel is TEST.
 */
package com.elvitor.easylife.model;

public class BuildEnv {

	public static final String TEST="test";
	public static final String PRODUCT="product";
	
	/**
	 * 
	 * 产品渠道
	 * 
	 */
	public static final String PRODUCT_CHANNEL = PRODUCT;
	
}
