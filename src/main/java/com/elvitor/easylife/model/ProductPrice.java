/*
 * Holds one price record as strings: cost, list and favor prices, two discounts, and product,
 * scale, province, unit and version details, each with a plain getter and setter. There is no
 * constructor logic or validation, so every field is null until its setter runs.
 */
package com.elvitor.easylife.model;

public class ProductPrice {

	/**
	 * The costprice accessors sit further down. The two discount accessors come first and read
	 * fields declared after them, which Java allows inside methods.
	 */
	private String costprice;

	public String getCostdiscount() {
		return costdiscount;
	}
	public void setCostdiscount(String costdiscount) {
		this.costdiscount = costdiscount;
	}
	public String getFavordiscount() {
		return favordiscount;
	}
	public void setFavordiscount(String favordiscount) {
		this.favordiscount = favordiscount;
	}

	/**
	 * All prices and discounts are kept as text, so any comparison or arithmetic, such as
	 * favorprice against price, needs conversion by the caller.
	 */
	private String id;
	private String openFlag;
	private String price;
	private String priceVersion;
	private String productCode;
	private String productName;
	private String productScale;
	private String productType;
	private String province;
	private String unit;
	private String favorprice;
	private String costdiscount;
	private String favordiscount;
	public String getCostprice() {
		return costprice;
	}
	public void setCostprice(String costprice) {
		this.costprice = costprice;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOpenFlag() {
		return openFlag;
	}
	public void setOpenFlag(String openFlag) {
		this.openFlag = openFlag;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getPriceVersion() {
		return priceVersion;
	}
	public void setPriceVersion(String priceVersion) {
		this.priceVersion = priceVersion;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public String getProductScale() {
		return productScale;
	}
	public void setProductScale(String productScale) {
		this.productScale = productScale;
	}
	public String getProductType() {
		return productType;
	}
	public void setProductType(String productType) {
		this.productType = productType;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	/**
	 * favorprice follows the same plain pattern, with no check against price.
	 */
	public String getFavorprice() {
		return favorprice;
	}
	public void setFavorprice(String favorprice) {
		this.favorprice = favorprice;
	}
}
