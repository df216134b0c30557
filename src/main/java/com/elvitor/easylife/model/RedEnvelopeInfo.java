/*
 * Holds one red envelope's details as text, each with a plain getter and setter: type, sender,
 * receiver, amount, state flags, messages, command and password. Every field starts as an empty
 * string, so a getter on a fresh object does not return null unless a setter has stored null.
 */
package com.elvitor.easylife.model;

public class RedEnvelopeInfo
{
	/**
	 * Values such as state, thanksFlag and stateAction are codes kept as strings. Compare them
	 * with the string codes listed in their comments, not with numbers.
	 */
	private String type="";// 红包类型 normal:普通红包
	private String seller="";// 发红包用户id seller
	private String sellerName="";// 发红包用户名 sellerName
	private String state="";// 红包领取 state 0:未领取 1:已领取
	private String amount="";// 红包金额 amount
	private String dateTime="";// 红包时间
	private String thankInfo="";// 感谢信息
	private String redEnvDescribe="";// 红包描述
	private String count="";// 红包数量
	/**
	 * inNom has no description and is only stored and returned.
	 */
	private String inNom="";
	private String command = "";// 红包指令
	private String avatar = "";// 红包发送方头像
	private String buyerName = "";// 红包收方
	/**
	 * faileCount is a count stored as text. Incrementing it needs parsing, and the empty default
	 * must be handled first.
	 */
	private String faileCount = "";// 失败次数
	private String thanksFlag = "";// 是否有感谢金,0-没有,1-有
	private String stateAction = "";// 红包当前状态, ”en“/”af“/”an”(enable/alfter/all)
	/**
	 * password is returned as stored, with no masking or clearing, so it stays in memory for as
	 * long as this object does.
	 */
	private String password = "";// 领取口令
	
	public String getPassword(){
		return this.password;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public String getStateAction(){
		return this.stateAction;
	}
	
	public void setStateAction(String stateAction){
		this.stateAction = stateAction;
	}
	
	public String getThanksFlag(){
		return this.thanksFlag;
	}
	
	public void setThanksFlag(String thanksFlag){
		this.thanksFlag = thanksFlag;
	}
	
	public String getFaileCount(){
		return this.faileCount;
	}
	
	public void setFaileCount(String faileCount){
		this.faileCount = faileCount;
	}
	
	public String getBuyerName(){
		return this.buyerName;
	}
	
	public void setBuyerName(String buyerName){
		this.buyerName = buyerName;
	}
	
	/**
	 * The getters and setters below read and write fields directly, with no checks.
	 */
	public String getType(){
		return this.type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getSeller(){
		return this.seller;
	}
	
	public void setSeller(String seller){
		this.seller = seller;
	}
	
	public String getSellerName(){
		return this.sellerName;
	}
	
	public void setSellerName(String sellerName){
		this.sellerName = sellerName;
	}
	
	public String getState(){
		return this.state;
	}
	
	public void setState(String state){
		this.state = state;
	}
	
	public String getAmount(){
		return this.amount;
	}
	
	public void setAmount(String amount){
		this.amount = amount;
	}
	
	public String getDateTime(){
		return this.dateTime;
	}
	
	public void setDateTime(String dateTime){
		this.dateTime = dateTime;
	}
	
	public String getThankInfo(){
		return this.thankInfo;
	}
	
	public void setThankInfo(String thankInfo){
		this.thankInfo = thankInfo;
	}
	
	public String getRedEnvDescribe(){
		return this.redEnvDescribe;
	}
	
	public void setRedEnvDescribe(String redEnvDescribe){
		this.redEnvDescribe = redEnvDescribe;
	}
	
	public String getCount(){
		return this.count;
	}
	
	public void setCount(String count){
		this.count = count;
	}
	
	public String getInNom(){
		return this.inNom;
	}
	
	public void setInNom(String inNom){
		this.inNom = inNom;
	}
	
	public String getCommand(){
		return this.command;
	}
	
	public void setCommand(String command){
		this.command = command;
	}
	
	public String getAvatar(){
		return this.avatar;
	}
	
	public void setAvatar(String avatar){
		this.avatar = avatar;
	}
	
}
