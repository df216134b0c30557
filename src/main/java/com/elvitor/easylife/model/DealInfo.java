package com.elvitor.easylife.model;

import java.io.Serializable;

/**
 * Bean：交易记录。交易列表 (ecmDealListUrl 的 deallist) 的每一项，也作为 "info" 传给交易详情。
 */
public class DealInfo implements Serializable {
	/** 交易号 (orderId) */
	public String dealId = "";
	/** 交易名称 (orderName) */
	public String dealName = "";
	/** 金额 (orderFee) */
	public String amount = "";
	/** 创建时间 (orderDate) */
	public String createTime = "";
	/** 状态 (orderState) */
	public String state = "";
	/** 交易类型 (orderType) */
	public String dealType = "";
	/** 付款方 (orderBuyer) */
	public String payer = "";
	/** 收款方 (orderSeller) */
	public String payee = "";
	/** 备注 (orderRemark) */
	public String summary = "";
	/** 支付方式 (orderWay) */
	public String way = "";
	/** 校验 (orderVerify) */
	public String verify = "";
	/** 图标地址 (img) */
	public String imageUrl = "";
}
