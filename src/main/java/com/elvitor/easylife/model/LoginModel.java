/*
 * Holds account fields as public strings, and each starts as an empty string, so an unset field
 * reads as "" rather than null. Amounts and counts are strings too. The class is Serializable and
 * also carries whatever ErrorResult defines.
 */
package com.elvitor.easylife.model;

import java.io.Serializable;

public class LoginModel extends ErrorResult implements Serializable{
	public String method = "";
	public String accountId = "";
	public String accountLevel = "";
	public String checkPhone = "";
	public String checkId = "";
	public String accInfo = "";
	public String transferMin = "";
	public String transferMax = "";
	public String accountAmount = "";
	public String accountName = "";
	public String accountEmail = "";
	public String accNick = "";
	public String accHead = "";
	public String seed = "";
	public String accountCode = "";
	public String accountIdCard = "";
	public String briberyCount = "";
	public String briberyAmount = "";
	public String accTel = "";
	public String realName = "";
}
