/*
 * Holds one saved bill-payment account as string properties with getters and setters, plus a local
 * boolean that drives list edit state. Implements Serializable so a whole entry can be serialized
 * with the standard Java mechanism.
 */
package com.elvitor.easylife.bean.lifepay;

import java.io.Serializable;

/**
 * Bean：常用缴费户号（家庭户号列表 fList 的一项）
 */
public class FamilyInfoBean implements Serializable {
	private String familyName;
	private String payNo;
	private String payName;
	private String idNo;
	private String city;
	/**
	 * paySort and userId have setters only, so they can be written but not read back through this
	 * class.
	 */
	private String paySort;
	private String payType;
	private String payUnit;
	private String userId;
	/** 列表是否显示编辑状态，不来自服务端 */
	private boolean show;

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getPayNo() {
		return payNo;
	}

	public void setPayNo(String payNo) {
		this.payNo = payNo;
	}

	public String getPayName() {
		return payName;
	}

	public void setPayName(String payName) {
		this.payName = payName;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPaySort(String paySort) {
		this.paySort = paySort;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPayUnit() {
		return payUnit;
	}

	public void setPayUnit(String payUnit) {
		this.payUnit = payUnit;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * A boolean field starts false, so an entry shows as not editing until setShow(true) is
	 * called.
	 */
	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
