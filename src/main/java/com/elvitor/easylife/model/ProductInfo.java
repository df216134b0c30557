/*
 * Holds one product holding as plain data: its id and name, its share and cumulative share, and
 * its total and recent profit, plus the action, fncEnds, payTime, createTime and sttlamt values.
 * Every field is a String, so amounts and times arrive as text and callers must parse them before
 * doing arithmetic. Because it is Serializable, the whole object can be placed in a Bundle or an
 * Intent extra.
 */
package com.elvitor.easylife.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape; adding,
 * removing or retyping a field changes it.
 */
public class ProductInfo implements Serializable {
	private String productId;// 产品ID
	private String productName;// 产品名称
	private String productShare;// 产品份额
	private String profitAll;// 累计收益
	private String profitDay;// 近日收益
	private String totalShare;// 累计份额
	private String action;
	private String fncEnds;
	private String payTime;
	private String createTime;
	/**
	 * Like action, fncEnds, payTime and createTime, this field carries no label, and it goes into
	 * and out of the object unchanged.
	 */
	private String sttlamt;

	public String getSttlamt() {
		return sttlamt;
	}

	public void setSttlamt(String sttlamt) {
		this.sttlamt = sttlamt;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getFncEnds() {
		return fncEnds;
	}

	public void setFncEnds(String fncEnds) {
		this.fncEnds = fncEnds;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProfitDay() {
		return profitDay;
	}

	public void setProfitDay(String profitDay) {
		this.profitDay = profitDay;
	}

	public String getProductShare() {
		return productShare;
	}

	public void setProductShare(String productShare) {
		this.productShare = productShare;
	}

	public String getProfitAll() {
		return profitAll;
	}

	public void setProfitAll(String profitAll) {
		this.profitAll = profitAll;
	}

	public String getTotalShare() {
		return totalShare;
	}

	public void setTotalShare(String totalShare) {
		this.totalShare = totalShare;
	}

}
