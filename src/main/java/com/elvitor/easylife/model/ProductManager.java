/*
 * Builds Product objects from server JSON, opens the purchase screen and sends product queries,
 * all through one shared instance bound to a Context. getInstance creates that instance on its
 * first call and keeps the Context given then. queryProductById and queryProductsByType pass a URL
 * and parameter text to AsyncHttpRequest.get2 and leave the result to the caller's ResultCallback.
 * parseProduct turns a product JSON object into a Product, and startPayment hands a Product and an
 * amount to the WebEcpay screen.
 */
package com.elvitor.easylife.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvitor.easylife.activity.login.WebEcpay;
import com.elvitor.easylife.util.AsyncHttpRequest;

import org.json.JSONObject;

public class ProductManager {

    /**
     * This Context is used to build requests and Intents. startPayment casts it to Activity, so
     * the Context passed to the first getInstance call must be an Activity for payment to start.
     */
    private Context context;
    /**
     * getInstance sets this once and nothing here clears it. It keeps the first Context, and
     * Contexts passed to later getInstance calls are ignored.
     */
    private static ProductManager instance;

    public static final int defaultFlag = 0;
    /**
     * These are the extra names read by the screen that receives startPayment's Intent. Changing a
     * key here needs the same change where the extras are read.
     */
    public static final String productKey 	= "product";
    public static final String buyMoneysKey	= "buyMoneys";
    public static final String codeOne = "FNLN";
    public static final String codeTwo = "OFAG";
    /**
     * queryProductById joins productIdKey with the id in its parameter text. startPayment writes
     * the literal productId instead, which is the same value.
     */
    public static final String productIdKey = "productId";
    public static final String productNameKey = "productName";

    /**
     * The constructor is public, so code can create separate instances besides the shared one held
     * in instance.
     */
    public ProductManager (Context context) {
        this.context = context;
    }

    public static ProductManager getInstance (Context context) {
        if (instance == null) {
            instance = new ProductManager(context);
        }
        return instance;
    }

    /**
     * startPayment sends no request itself. It packs productId and invAmt into a Bundle, adds the
     * product, the amount and the subscription URL under action as extras, then starts WebEcpay
     * from the held context.
     */
    public void startPayment (Product product, String buyMoneys) {
    	Bundle params = new Bundle();
    	params.putString("productId", product.getProdId());
        params.putString("invAmt", buyMoneys);
    	
    	
    	Intent intent = new Intent(this.context, WebEcpay.class);
        intent.putExtra(productKey, product);
        intent.putExtra(buyMoneysKey, buyMoneys);
        intent.putExtra("payInfo", params);
        intent.putExtra("action", ServerUrls.getInstance().ecuSubscribeWalletUrl());
    	
        ((Activity)this.context).startActivity(intent);
    }

    /**
     * The parameter text is the key, the literal #,#, then the id, so id 1001 gives
     * productId#,#1001. The outcome reaches the caller only through listener.
     */
    public void queryProductById (String proId, AsyncHttpRequest.ResultCallback listener) {
        AsyncHttpRequest request = new AsyncHttpRequest(this.context);
        request.get2(ServerUrls.getInstance().ecuProListByIdUrl(), productIdKey + "#,#" + proId, listener);
    }

    /**
     * Fields are read with optString, which gives an empty string for a missing key instead of
     * throwing, so a partial JSON object still yields a Product with no null fields. A null json
     * throws NullPointerException on the first read.
     */
    public Product parseProduct (JSONObject json) {

        Product product = new Product();
        product.setAnnualizedRate(json.optString("annualizedRate")); //年化收益率
        product.setClsBeginTime(json.optString("clsBeginTime")); //封闭开始时间
        product.setClsEndTime(json.optString("clsEndTime")); //封闭期结束时间
        product.setCreateTime(json.optString("createTime")); //创建时间
        product.setCurrency(json.optString("currency")); //货币类型
        product.setDaysErn(json.optString("daysErn")); //日化收益率
        product.setDebtor(json.optString("debtor")); //标的名称
        product.setDepositFeeRate(json.optString("depositFeeRate")); //托管费率
        product.setErnPayCycle(json.optString("ernPayCycle")); //付息周期
        product.setErnPayDate(json.optString("ernPayDate")); //下次付息日
        product.setErnPayType(json.optString("ernPayType")); //付息方式
        product.setFncBegin(json.optString("fncBegin")); //计息起始日期
        product.setFncDays(json.optString("fncDays")); //产品周限 单位天
        product.setFncEnds(json.optString("fncEnds"));
        product.setFncRemainderAmt(json.optString("fncRemainderAmt")); //产品剩余金额
        product.setFncTotalAmt(json.optString("fncTotalAmt")); //产品总金额
        product.setFundId(json.optString("fundId")); //基金id
        product.setFundMngrId(json.optString("fundMngrId")); //基金管理人id
        product.setFundMngrName(json.optString("fundMngrName")); //基金管理人名称
        product.setFundName(json.optString("fundName")); //基金名称
        product.setFundType(json.optString("fundType")); //基金类型
        product.setGuarantor(json.optString("guarantor")); //保证条款
        product.setHtErnRate(json.optString("htErnRate")); //历史平均收益
        product.setHtNavAmt(json.optString("htNavAmt")); //近1年历史单位净值
        product.setInterest(json.optString("interest")); //利率明细
        product.setInvAmtMax(json.optString("invAmtMax")); //投资上限
        product.setInvAmtMin(json.optString("invAmtMin")); //起投门槛
        product.setInvBeginTime(json.optString("invBeginTime")); //认购起始时间
        product.setInvCanRet(json.optString("invCanRet")); //投资成功后能否赎回
        product.setInvCanSell(json.optString("invCanSell")); //投资成功后能否转让
        product.setInvEndTime(json.optString("invEndTime")); //认购结束日期
        product.setInvHoldMinDays(json.optString("invHoldMinDays")); //投资成功后最小赎回/转让持有期
        product.setM1InvRate(json.optString("m1InvRate")); //近1月收益率
        product.setM3ErnRate(json.optString("m3ErnRate")); //近3月收益率
        product.setManageFeeRate(json.optString("manageFeeRate")); //管理费率
        product.setMchntId(json.optString("mchntId")); //商户ID/营销机构ID
        product.setNavAmt(json.optString("navAmt")); //累计单位净值
        product.setNavDate(json.optString("navDate")); //净值日期
        product.setNvAmtUnit(json.optString("nvAmtUnit")); //最小单位金额
        product.setPresentAnnualizedRateDecima(json.optString("presentAnnualizedRateDecima")); //本期年化收益率
        product.setPresentErnPaydate(json.optString("presentErnPaydate")); //本期付息日
        product.setPrincipal(json.optString("principal")); //委托人
        product.setProOpenState(json.optString("proOpenState")); //产品封闭状态
        product.setProdId(json.optString("prodId")); //产品ID
        product.setProductLogo(json.optString("productLogo")); //产品logo
        product.setProductName(json.optString("productName")); //产品名称
        product.setProductStatus(json.optString("productStatus")); //产品状态
        product.setProductTags(json.optString("productTags")); //产品标签
        product.setProductTitle(json.optString("productTitle")); //产品标题
        product.setProductType(json.optString("productType")); //产品类型
        product.setProductUrl(json.optString("productUrl")); //产品URL
        product.setProgressRate(json.optString("progressRate")); //期间利率
        product.setPurchaseFeeRate(json.optString("purchaseFeeRate")); //认购费率
        product.setRedeemFeeRate(json.optString("redeemFeeRate")); //赎回费率
        product.setResellMaxDay(json.optString("resellMaxDay")); //最大收益转让天数
        product.setResellMaxRate(json.optString("resellMaxRate")); //最大收益转让年利率
        product.setResellMinDay(json.optString("resellMinDay")); //收益转让最小天数
        product.setResellMinRate(json.optString("resellMinRate")); //收益转让最小年利率 
        product.setRiskLevel(json.optString("riskLevel")); //风险等级
        product.setSalesFeeRate(json.optString("salesFeeRate")); //销售费率
        product.setSttlDate(json.optString("sttlDate")); //结算日期
        product.setSubscribeFeeRate(json.optString("subscribeFeeRate")); //申购费率
        product.setUpdTime(json.optString("updTimeb")); //修改时间
        product.setY1ErnRate(json.optString("y1ErnRate")); //近1年收益率

        product.setProviderName(json.optString("pprovidername")); // 提供方
        product.setFundGuarantee(json.optString("fundGuarantee"));
        product.setProductRiskControl(json.optString("productRiskControl"));
        product.setDebtorInfo(json.optString("debtorInfo"));
        product.setFundUse(json.optString("fundUse"));
        product.setRepaymentSource(json.optString("repaymentSource"));

        return product;
    }

    /**
     * For example, type 2 gives the parameter text productType#,#2. It goes to the URL from
     * ecuUserProfitUrl, not the one that queryProductById uses.
     */
    public void queryProductsByType (String type, AsyncHttpRequest.ResultCallback listener) {
        AsyncHttpRequest request = new AsyncHttpRequest(this.context);
        request.get2(ServerUrls.getInstance().ecuUserProfitUrl(), "productType#,#" + type, listener);
    }
}
