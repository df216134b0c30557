/*
 * Holds one bank entry for a selectable list: a bank id, a bank name, an image address and an
 * abkId value. It also keeps a chosen flag that starts false and changes only through setChosen.
 */
package com.elvitor.easylife.model;

public class BankCardItem{
	
	/* 行号 */
	String bankId;
	
	/* 银行名称*/
	String bankName;
	
	/* 是否选中*/
	boolean chosen = false;
	
	/*图片地址*/
	String imageUrl;
	
	/**
	 * This field is public as well as reachable through getAbkId and setAbkId, so code can write
	 * it without going through the setter.
	 */
	public String abkId;
	
	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankid) {
		this.bankId = bankid;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankname) {
		this.bankName = bankname;
	}

	public boolean isChosen() {
		return chosen;
	}

	public void setChosen(boolean isChoose) {
		this.chosen = isChoose;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String img) {
		this.imageUrl = img;
	}

	public String getAbkId() {
		return abkId;
	}

	public void setAbkId(String abkId) {
		this.abkId = abkId;
	}
	
}
