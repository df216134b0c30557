/*
 * Holds one investment product's attributes as plain text fields, each with a getter and setter
 * that store and return the value unchanged. ProductManager.parseProduct fills a new instance from
 * a JSON object. ProductManager.startPayment puts the instance into an Intent extra, which is why
 * the class implements Serializable. No field is parsed, validated or converted here. Rates,
 * amounts, dates and flags reach callers as the strings the server sent, so any arithmetic or
 * comparison must convert them first.
 */
package com.elvitor.easylife.model;

import java.io.Serializable;

/**
 * An instance made with new Product() has every field null. One built by parseProduct has no null
 * fields, because optString yields an empty string for a missing key. Callers must handle both
 * cases.
 */
public class Product implements Serializable {

	private String annualizedRate;		// 年化收益率
	/**
	 * clsBeginTime and clsEndTime bound the closed period filled by parseProduct. Both are kept as
	 * raw text, so ordering them means parsing whatever date format the server sends.
	 */
	private String clsBeginTime;		
	private String clsEndTime;
	private String createTime;
	private String currency;
	private String daysErn;
	private String debtor;
	private String depositFeeRate;
	/**
	 * The three ernPay fields hold the interest payment cycle, next date and method as received.
	 * Nothing here derives a next payment date from the cycle.
	 */
	private String ernPayCycle;
	private String ernPayDate;
	private String ernPayType;
	/**
	 * fncBegin, fncDays and fncEnds are stored independently. No code here checks that the begin
	 * date plus fncDays matches fncEnds.
	 */
	private String fncBegin;
	private String fncDays;
	private String fncEnds;
	/**
	 * fncRemainderAmt and fncTotalAmt are both text. A sold share, such as 2000 remaining of 10000
	 * giving 80 percent sold, must be computed by callers after converting both values.
	 */
	private String fncRemainderAmt;
	private String fncTotalAmt;
	private String fundId;
	private String fundMngrId;
	private String fundMngrName;
	private String fundName;
	private String fundType;
	private String guarantor;
	private String htErnRate;
	private String htNavAmt;
	private String interest;
	/**
	 * invAmtMax and invAmtMin hold the purchase limits. startPayment does not compare the buy
	 * amount against them, so any limit check belongs to the caller.
	 */
	private String invAmtMax;
	private String invAmtMin;
	private String invBeginTime;
	/**
	 * invCanRet and invCanSell are kept as strings rather than booleans, so their meaning depends
	 * on the exact text the server sends.
	 */
	private String invCanRet;
	private String invCanSell;
	private String invEndTime;
	private String invHoldMinDays;
	/**
	 * The rate fields from here on carry no unit in this class. Whether a value is a percent or a
	 * fraction is not settled here.
	 */
	private String m1InvRate;
	private String m3ErnRate;
	private String manageFeeRate;
	private String mchntId;
	private String navAmt;
	private String navDate;
	private String nvAmtUnit;
	/**
	 * presentAnnualizedRateDecima is spelled like the JSON key that parseProduct reads, so
	 * renaming it means changing that key lookup as well.
	 */
	private String presentAnnualizedRateDecima;
	private String presentErnPaydate;
	private String principal;
	/**
	 * Nothing here limits the value to the two listed states; parseProduct copies whatever text
	 * arrives.
	 */
	private String proOpenState;	// 开放状态（closed  open） 封闭式(closed)，开放式(open)
	/**
	 * prodId is the one field that startPayment reads. It goes into the payment Bundle under
	 * productId, alongside the buy amount.
	 */
	private String prodId;
	private String productLogo;
	private String productName;
	private String productStatus;
	private String productTags;
	private String productTitle;
	private String productType;
	private String productUrl;
	/**
	 * progressRate is stored as text like the other rates, and no range is enforced on it.
	 */
	private String progressRate;
	private String purchaseFeeRate;
	private String redeemFeeRate;
	/**
	 * The four resell fields pair a day count with a rate for the minimum and maximum cases. No
	 * check keeps the minimum below the maximum.
	 */
	private String resellMaxDay;
	private String resellMaxRate;
	private String resellMinDay;
	private String resellMinRate;
	private String riskLevel;
	private String salesFeeRate;
	private String sttlDate;
	private String subscribeFeeRate;
	private String updTime;
	private String y1ErnRate;
	
	/**
	 * These six fields are filled by parseProduct like the rest but are declared apart, and their
	 * accessors come first in the class, before those of the main list.
	 */
	private String providerName;	// 资方名称
	private String fundGuarantee;	// 保障信息
	private String productRiskControl;	// 风控措施
	private String debtorInfo;	// 债务人信息
	private String fundUse;	// 资金用处
	private String repaymentSource;	// 款项来源

	/**
	 * Every accessor in the class is a plain field read or write with no null check, trimming or
	 * copying, so a setter can store null even in a parsed product.
	 */
	public String getFundGuarantee() {
		return fundGuarantee;
	}
	public void setFundGuarantee(String fundGuarantee) {
		this.fundGuarantee = fundGuarantee;
	}
	public String getProductRiskControl() {
		return productRiskControl;
	}
	public void setProductRiskControl(String productRiskControl) {
		this.productRiskControl = productRiskControl;
	}
	public String getDebtorInfo() {
		return debtorInfo;
	}
	public void setDebtorInfo(String debtorInfo) {
		this.debtorInfo = debtorInfo;
	}
	public String getFundUse() {
		return fundUse;
	}
	public void setFundUse(String fundUse) {
		this.fundUse = fundUse;
	}
	public String getRepaymentSource() {
		return repaymentSource;
	}
	public void setRepaymentSource(String repaymentSource) {
		this.repaymentSource = repaymentSource;
	}
	public String getAnnualizedRate() {
		return annualizedRate;
	}
	public void setAnnualizedRate(String annualizedRate) {
		this.annualizedRate = annualizedRate;
	}
	public String getClsBeginTime() {
		return clsBeginTime;
	}
	public void setClsBeginTime(String clsBeginTime) {
		this.clsBeginTime = clsBeginTime;
	}
	public String getClsEndTime() {
		return clsEndTime;
	}
	public void setClsEndTime(String clsEndTime) {
		this.clsEndTime = clsEndTime;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getDaysErn() {
		return daysErn;
	}
	public void setDaysErn(String daysErn) {
		this.daysErn = daysErn;
	}
	public String getDebtor() {
		return debtor;
	}
	public void setDebtor(String debtor) {
		this.debtor = debtor;
	}
	public String getProviderName() {
		return providerName;
	}
	public void setProviderName(String pProviderName) {
		this.providerName = pProviderName;
	}
	public String getDepositFeeRate() {
		return depositFeeRate;
	}
	public void setDepositFeeRate(String depositFeeRate) {
		this.depositFeeRate = depositFeeRate;
	}
	public String getErnPayCycle() {
		return ernPayCycle;
	}
	public void setErnPayCycle(String ernPayCycle) {
		this.ernPayCycle = ernPayCycle;
	}
	public String getErnPayDate() {
		return ernPayDate;
	}
	public void setErnPayDate(String ernPayDate) {
		this.ernPayDate = ernPayDate;
	}
	public String getErnPayType() {
		return ernPayType;
	}
	public void setErnPayType(String ernPayType) {
		this.ernPayType = ernPayType;
	}
	public String getFncBegin() {
		return fncBegin;
	}
	public void setFncBegin(String fncBegin) {
		this.fncBegin = fncBegin;
	}
	public String getFncDays() {
		return fncDays;
	}
	public void setFncDays(String fncDays) {
		this.fncDays = fncDays;
	}
	public String getFncEnds() {
		return fncEnds;
	}
	public void setFncEnds(String fncEnds) {
		this.fncEnds = fncEnds;
	}
	public String getFncRemainderAmt() {
		return fncRemainderAmt;
	}
	public void setFncRemainderAmt(String fncRemainderAmt) {
		this.fncRemainderAmt = fncRemainderAmt;
	}
	public String getFncTotalAmt() {
		return fncTotalAmt;
	}
	public void setFncTotalAmt(String fncTotalAmt) {
		this.fncTotalAmt = fncTotalAmt;
	}
	public String getFundId() {
		return fundId;
	}
	public void setFundId(String fundId) {
		this.fundId = fundId;
	}
	public String getFundMngrId() {
		return fundMngrId;
	}
	public void setFundMngrId(String fundMngrId) {
		this.fundMngrId = fundMngrId;
	}
	public String getFundMngrName() {
		return fundMngrName;
	}
	public void setFundMngrName(String fundMngrName) {
		this.fundMngrName = fundMngrName;
	}
	public String getFundName() {
		return fundName;
	}
	public void setFundName(String fundName) {
		this.fundName = fundName;
	}
	public String getFundType() {
		return fundType;
	}
	public void setFundType(String fundType) {
		this.fundType = fundType;
	}
	public String getGuarantor() {
		return guarantor;
	}
	public void setGuarantor(String guarantor) {
		this.guarantor = guarantor;
	}
	public String getHtErnRate() {
		return htErnRate;
	}
	public void setHtErnRate(String htErnRate) {
		this.htErnRate = htErnRate;
	}
	public String getHtNavAmt() {
		return htNavAmt;
	}
	public void setHtNavAmt(String htNavAmt) {
		this.htNavAmt = htNavAmt;
	}
	public String getInterest() {
		return interest;
	}
	public void setInterest(String interest) {
		this.interest = interest;
	}
	public String getInvAmtMax() {
		return invAmtMax;
	}
	public void setInvAmtMax(String invAmtMax) {
		this.invAmtMax = invAmtMax;
	}
	public String getInvAmtMin() {
		return invAmtMin;
	}
	public void setInvAmtMin(String invAmtMin) {
		this.invAmtMin = invAmtMin;
	}
	public String getInvBeginTime() {
		return invBeginTime;
	}
	public void setInvBeginTime(String invBeginTime) {
		this.invBeginTime = invBeginTime;
	}
	public String getInvCanRet() {
		return invCanRet;
	}
	public void setInvCanRet(String invCanRet) {
		this.invCanRet = invCanRet;
	}
	public String getInvCanSell() {
		return invCanSell;
	}
	public void setInvCanSell(String invCanSell) {
		this.invCanSell = invCanSell;
	}
	public String getInvEndTime() {
		return invEndTime;
	}
	public void setInvEndTime(String invEndTime) {
		this.invEndTime = invEndTime;
	}
	public String getInvHoldMinDays() {
		return invHoldMinDays;
	}
	public void setInvHoldMinDays(String invHoldMinDays) {
		this.invHoldMinDays = invHoldMinDays;
	}
	public String getM1InvRate() {
		return m1InvRate;
	}
	public void setM1InvRate(String m1InvRate) {
		this.m1InvRate = m1InvRate;
	}
	public String getM3ErnRate() {
		return m3ErnRate;
	}
	public void setM3ErnRate(String m3ErnRate) {
		this.m3ErnRate = m3ErnRate;
	}
	public String getManageFeeRate() {
		return manageFeeRate;
	}
	public void setManageFeeRate(String manageFeeRate) {
		this.manageFeeRate = manageFeeRate;
	}
	public String getMchntId() {
		return mchntId;
	}
	public void setMchntId(String mchntId) {
		this.mchntId = mchntId;
	}
	public String getNavAmt() {
		return navAmt;
	}
	public void setNavAmt(String navAmt) {
		this.navAmt = navAmt;
	}
	public String getNavDate() {
		return navDate;
	}
	public void setNavDate(String navDate) {
		this.navDate = navDate;
	}
	public String getNvAmtUnit() {
		return nvAmtUnit;
	}
	public void setNvAmtUnit(String nvAmtUnit) {
		this.nvAmtUnit = nvAmtUnit;
	}
	public String getPresentAnnualizedRateDecima() {
		return presentAnnualizedRateDecima;
	}
	public void setPresentAnnualizedRateDecima(String presentAnnualizedRateDecima) {
		this.presentAnnualizedRateDecima = presentAnnualizedRateDecima;
	}
	public String getPresentErnPaydate() {
		return presentErnPaydate;
	}
	public void setPresentErnPaydate(String presentErnPaydate) {
		this.presentErnPaydate = presentErnPaydate;
	}
	public String getPrincipal() {
		return principal;
	}
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	public String getProOpenState() {
		return proOpenState;
	}
	public void setProOpenState(String proOpenState) {
		this.proOpenState = proOpenState;
	}
	/**
	 * getProdId is the only getter that ProductManager calls, in startPayment.
	 */
	public String getProdId() {
		return prodId;
	}
	public void setProdId(String prodId) {
		this.prodId = prodId;
	}
	public String getProductLogo() {
		return productLogo;
	}
	public void setProductLogo(String productLogo) {
		this.productLogo = productLogo;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public String getProductStatus() {
		return productStatus;
	}
	public void setProductStatus(String productStatus) {
		this.productStatus = productStatus;
	}
	public String getProductTags() {
		return productTags;
	}
	public void setProductTags(String productTags) {
		this.productTags = productTags;
	}
	public String getProductTitle() {
		return productTitle;
	}
	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}
	public String getProductType() {
		return productType;
	}
	public void setProductType(String productType) {
		this.productType = productType;
	}
	public String getProductUrl() {
		return productUrl;
	}
	public void setProductUrl(String productUrl) {
		this.productUrl = productUrl;
	}
	public String getProgressRate() {
		return progressRate;
	}
	public void setProgressRate(String progressRate) {
		this.progressRate = progressRate;
	}
	public String getPurchaseFeeRate() {
		return purchaseFeeRate;
	}
	public void setPurchaseFeeRate(String purchaseFeeRate) {
		this.purchaseFeeRate = purchaseFeeRate;
	}
	public String getRedeemFeeRate() {
		return redeemFeeRate;
	}
	public void setRedeemFeeRate(String redeemFeeRate) {
		this.redeemFeeRate = redeemFeeRate;
	}
	public String getResellMaxDay() {
		return resellMaxDay;
	}
	public void setResellMaxDay(String resellMaxDay) {
		this.resellMaxDay = resellMaxDay;
	}
	public String getResellMaxRate() {
		return resellMaxRate;
	}
	public void setResellMaxRate(String resellMaxRate) {
		this.resellMaxRate = resellMaxRate;
	}
	public String getResellMinDay() {
		return resellMinDay;
	}
	public void setResellMinDay(String resellMinDay) {
		this.resellMinDay = resellMinDay;
	}
	public String getResellMinRate() {
		return resellMinRate;
	}
	public void setResellMinRate(String resellMinRate) {
		this.resellMinRate = resellMinRate;
	}
	public String getRiskLevel() {
		return riskLevel;
	}
	public void setRiskLevel(String riskLevel) {
		this.riskLevel = riskLevel;
	}
	public String getSalesFeeRate() {
		return salesFeeRate;
	}
	public void setSalesFeeRate(String salesFeeRate) {
		this.salesFeeRate = salesFeeRate;
	}
	public String getSttlDate() {
		return sttlDate;
	}
	public void setSttlDate(String sttlDate) {
		this.sttlDate = sttlDate;
	}
	public String getSubscribeFeeRate() {
		return subscribeFeeRate;
	}
	public void setSubscribeFeeRate(String subscribeFeeRate) {
		this.subscribeFeeRate = subscribeFeeRate;
	}
	public String getUpdTime() {
		return updTime;
	}
	public void setUpdTime(String updTime) {
		this.updTime = updTime;
	}
	/**
	 * y1ErnRate closes the main list. Adding a field means adding its accessors and a matching
	 * line in parseProduct; otherwise parsed products leave it null.
	 */
	public String getY1ErnRate() {
		return y1ErnRate;
	}
	public void setY1ErnRate(String y1ErnRate) {
		this.y1ErnRate = y1ErnRate;
	}
}
