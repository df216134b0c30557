/*
 * Builds every server endpoint URL the app calls from a few per-service scheme, host, port and
 * path fields held by one lazily created shared instance. The field initializers hold one set of
 * addresses. The constructor replaces most of them with another set and then, if the
 * easylife.server system property is present, points nearly all services at that single server.
 * Each URL method concatenates the current fields with a fixed service path and appends any
 * arguments as URL-encoded query values. The fields are only written during construction, so any
 * system property must be set before the first getInstance call to take effect.
 */
package com.elvitor.easylife.model;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class ServerUrls {
    
    /**
     * Created on the first getInstance call and reused afterwards; nothing resets it, so the
     * addresses chosen then hold for the rest of the process.
     */
    private static ServerUrls instance;
    
    private String ssoScheme  = "http://";
    private String ssoHost    = "sso.sandboxco.example";
    private String ssoPort    = ":80";
    
    private String ecmScheme  = "http://";
    private String ecmHost    = "user.sandboxco.example";
    private String ecmPort    = ":80";
    
    private String jsonScheme = "http://";
    private String jsonHost   = "192.168.5.8";
    /**
     * Unlike the SSO and ECM ports, the JSON port has no colon. The JSON URL methods insert ":"
     * between host and port themselves and append jsonPath right after the port.
     */
    private String jsonPort   = "8084";
    private String jsonPath   = "/ecu-test";
    
    /**
     * A full base URL, scheme and authority included, used by the apkDownload page methods, which
     * just append a path.
     */
    private String apkBaseUrl = "http://192.168.5.8:8084";
    
    /**
     * Base for examUrl only, which appends its path straight after it.
     */
    private String regUrl = "http://user.sandboxco.example:80/reg";
    
    private String talkScheme = "http://";
    private String talkHost = "203.0.113.10";
    private String talkPort = "5222";
    
    private String paymentUrl = "http://payment.gatewayco.example:80";
    
    /**
     * Not reassigned by the constructor's production block, so this initial value stays the
     * hospital base unless the easylife.server override replaces it.
     */
    private String hospitalUrl = "http://so.clinicco.example";
    
    /**
     * The secure* fields have no initializer and stay null until the constructor assigns them.
     * secureHostPrefix ends with a colon, so securePort is appended right after it.
     */
    private String secureScheme;
    private String secureHostPrefix;
    private String securePort;
    private String securePath;
    
    private String insuredInfoUrl = "http://203.0.113.11/ins/h5.InsuredInfoQuery.cmd";
    
    private String lhjyInsuredInfoUrl = "https://ins.serviceco.example/h5.LHJYInsuredInfoQuery.cmd";
    /**
     * Like hospitalUrl, this address is left alone by the production block and is only replaced by
     * the easylife.server override.
     */
    private String payProtocolUrl = "http://www.serviceco.example:9876/static/payProtocol.html";
    
    /**
     * Overwrites the field defaults in two stages. The first block's condition compares two
     * different literals and is therefore always true, so the initializer values of every field it
     * assigns are never seen. The optional system-property override then replaces them again,
     * which is why it must come second.
     */
    private ServerUrls() {
        
        // the build always selects the production servers
        if (!"test".equals("product")) {
            
            ssoScheme  = "https://";
            ssoHost    = "sso.walletco.example";
            ssoPort    = ":443";
            
            ecmScheme  = "https://";
            ecmHost    = "user.walletco.example";
            ecmPort    = ":443";
            
            jsonScheme = "https://";
            jsonHost   = "www.serviceco.example";
            jsonPort   = "443";
            jsonPath   = "";
            
            apkBaseUrl = "http://203.0.113.12";
            
            regUrl = "http://reg.walletco.example:80";
            
            talkScheme = "http://";
            talkHost = "talk.serviceco.example";
            talkPort = "5333";
            
            paymentUrl = "https://tax.serviceco.example";
            
            secureScheme = "https://";
            secureHostPrefix = "www.serviceco.example:";
            securePort = "443";
            securePath = "";
            
            insuredInfoUrl = "https://ins.serviceco.example/h5.InsuredInfoQuery.cmd";
            
            lhjyInsuredInfoUrl = "https://ins.serviceco.example/h5.LHJYInsuredInfoQuery.cmd";
        }
        
        // -Deasylife.server=http://127.0.0.1:PORT sends every host to that one server; the SSO host goes under its
        // own name (-Deasylife.ssohost), so that its session cookie is kept apart as with the real hosts
        String server = System.getProperty("easylife.server");
        // Runs after the production block so the property wins. It replaces everything that block
        // set except talkScheme, and talkPort too unless easylife.talkport is given.
        if (server != null) {
            
            // URI.create throws IllegalArgumentException on a malformed value, which escapes the
            // constructor and so getInstance. The value needs an explicit port: getPort() returns
            // -1 when none is given, and that -1 would land in every port field.
            URI uri = URI.create(server);
            ssoScheme = ecmScheme = jsonScheme = secureScheme = uri.getScheme() + "://";
            ecmHost = jsonHost = talkHost = uri.getHost();
            // The SSO host may carry a different name from the rest while sharing scheme and port;
            // without easylife.ssohost it falls back to the server's host.
            ssoHost = System.getProperty("easylife.ssohost", ecmHost);
            talkPort = System.getProperty("easylife.talkport", talkPort);
            ssoPort = ecmPort = ":" + uri.getPort();
            jsonPort = securePort = "" + uri.getPort();
            jsonPath = securePath = "";
            secureHostPrefix = uri.getHost() + ":";
            // These four are whole base URLs, so the server string is used as is; a trailing slash
            // in it would give a double slash before each appended path.
            apkBaseUrl = regUrl = paymentUrl = hospitalUrl = server;
            insuredInfoUrl = server + "/ins/h5.InsuredInfoQuery.cmd";
            lhjyInsuredInfoUrl = server + "/h5.LHJYInsuredInfoQuery.cmd";
            payProtocolUrl = server + "/static/payProtocol.html";
        }
    }
    
    /**
     * Form-encodes one query value as UTF-8, so spaces become "+" and reserved characters become
     * %XX; e.g. "a b&c" gives "a+b%26c". A null value comes back as null, and string concatenation
     * in the callers then writes it into the URL as the text "null". Every Java platform must
     * support UTF-8, so the catch only turns the checked exception into an unchecked one.
     */
    private static String encodeParam(String value) {
        
        if (value == null) {
            
            return null;
        }
        
        try {
            
            return URLEncoder.encode(value, "UTF-8");
            
        } catch (UnsupportedEncodingException e) {
            
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Returns the one shared instance, building it, and so reading the system properties, on the
     * first call only.
     */
    public static ServerUrls getInstance() {
        
        if (instance == null) {
            
            instance = new ServerUrls();
        }
        
        return instance;
    }
    
    /**
     * All SSO URLs share this scheme, host and port base and differ only in the service page and
     * the method query value.
     */
    public String ssoRegisterUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=register";
    }
    
    public String ssoCheckAccountUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=checkAccount";
    }
    
    public String ssoLoginUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=login";
    }
    
    public String ssoAuthenticateUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=authenticate";
    }
    
    public String ssoGetAccountUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=getAccount";
    }
    
    public String ssoBindAccountUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=bindAccount";
    }
    
    public String ssoLogoutAllUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=logoutAll";
    }
    
    /**
     * These verification-code endpoints live on the SSO host, apart from the ECM security
     * verification endpoints further down, which use the same method names on the ECM host.
     */
    public String verificationImageCodeUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.verifycode.VerificationService.html?method=imageCode";
    }
    
    public String verificationSendCodeUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.verifycode.VerificationService.html?method=sendCode";
    }
    
    public String verificationResendUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.verifycode.VerificationService.html?method=resend";
    }
    
    public String verificationValidateCodeUrl() {
        
        return ssoScheme + ssoHost + ssoPort + "/sso.service.verifycode.VerificationService.html?method=validateCode";
    }
    
    /**
     * Every ECM URL adds the /ecm context path after host and port. The endpoint is chosen by the
     * method query value, so any further parameter must be joined with "&".
     */
    public String ecmRsaPubUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.RsaKey.html?method=getRsaPub";
    }
    
    public String ecmLoginByTokenUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.RsaKey.html?method=loginByTokenSp2";
    }
    
    public String ecmServerTimeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.otp.OtpService.html?method=getServerTime";
    }
    
    public String ecmRsaIndexUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.RsaKey.html?method=getIndex";
    }
    
    public String ecmAccountTestUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.FindService.html?method=test";
    }
    
    public String ecmExchangeDesKeyUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.Key.html?method=exchangeDesKey";
    }
    
    public String ecmScrollImageUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.broadcast.AdvertiseService.html?method=scrollImage";
    }
    
    public String ecmInformationListUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.broadcast.InformationService.html?method=list";
    }
    
    public String ecmUploadErrorLogUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.broadcast.DebugService.html?method=uploadErrorLog";
    }
    
    public String ecmBalanceUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.FindService.html?method=balance";
    }
    
    public String ecmRechargeBankListUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.RechargeService.html?method=bankList";
    }
    
    public String ecmBundBankListUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.BankService.html?method=bundBankList";
    }
    
    public String ecmCheckBankCardUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.authenticateService.html?method=checkBankCard";
    }
    
    public String ecmBindBankCardUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.authenticateService.html?method=bindBankCard";
    }
    
    public String ecmResetPasswordUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.RsaKey.html?method=resetPassword";
    }
    
    public String ecmBankListUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.BankService.html?method=list";
    }
    
    public String ecmRemainingNumberUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.WithdrawService.html?method=remainingNumber";
    }
    
    public String ecmWithdrawUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.WithdrawService.html?method=withdraw";
    }
    
    public String ecmRemoveBankUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.BankService.html?method=remove";
    }
    
    public String ecmLotteryUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.broadcast.AdvertiseService.html?method=lottery";
    }
    
    public String ecmFindAccountUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.FindService.html?method=find";
    }
    
    public String ecmResetNicknameUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.DetailService.html?method=resetNickname";
    }
    
    public String ecmResetIdCardUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.DetailService.html?method=resetIdCard";
    }
    
    public String ecmCheckIdUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.authenticateService.html?method=checkId";
    }
    
    public String ecmInstructionUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.authenticateService.html?method=getInstruction";
    }
    
    public String ecmCreateAaCollectionUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.TransferService.html?method=createAACollection";
    }
    
    public String ecmCreatePaymentUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.TransferService.html?method=createPayment";
    }
    
    public String ecmTransferUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.RsaKey.html?method=transfer";
    }
    
    public String ecmCloseDealUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.TransferService.html?method=closeDeal";
    }
    
    public String ecmCreateCollectionUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.TransferService.html?method=createCollection";
    }
    
    public String ecmContactsListUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.ContactsService.html?method=list";
    }
    
    public String ecmAddContactUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.ContactsService.html?method=add";
    }
    
    public String ecmUploadAvatarUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.DetailService.html?method=uploadAvatar";
    }
    
    /**
     * Adds orderNo only when dealId is non-null and non-empty. For example bank "B", amount
     * "10.00" and dealId "" give ...?method=recharge&bank=B&amount=10.00, while dealId "42" also
     * adds &orderNo=42. A null bank or amount becomes the text "null" in the query.
     */
    public String ecmRechargeUrl(String bank, String amount, String dealId) {
        
        if (null == dealId || dealId.equals("")) {
            
            return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.RechargeService.html?method=recharge&bank=" + encodeParam(bank) + "&amount=" + encodeParam(amount);
        }
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.RechargeService.html?method=recharge&bank=" + encodeParam(bank) + "&amount=" + encodeParam(amount) + "&orderNo=" + encodeParam(dealId);
    }
    
    public String ecmDealListUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.FindService.html?method=dealList";
    }
    
    /**
     * Same method names as the SSO verification URLs, but these go to the ecm.service.security
     * page on the ECM host.
     */
    public String ecmSecuritySendCodeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.security.VerificationService.html?method=sendCode";
    }
    
    public String ecmSecurityResendUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.security.VerificationService.html?method=resend";
    }
    
    public String ecmSecurityImageCodeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.security.VerificationService.html?method=imageCode";
    }
    
    public String ecmSecurityValidateCodeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.security.VerificationService.html?method=validateCode";
    }
    
    public String ecmResetPasswordByCodeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.RsaKey.html?method=resetPasswordByCode";
    }
    
    /**
     * Page URLs on apkBaseUrl do no scheme or port handling of their own; whatever base the
     * constructor chose is used verbatim.
     */
    public String apkServiceCenterUrl() {
        
        return apkBaseUrl + "/apkDownload/serviceCenter.html";
    }
    
    public String apkHospitalNews1Url() {
        
        return apkBaseUrl + "/apkDownload/hospital/clinicco/news_1.html";
    }
    
    public String apkHospitalNews2Url() {
        
        return apkBaseUrl + "/apkDownload/hospital/clinicco/news_2.html";
    }
    
    public String apkHospitalNews3Url() {
        
        return apkBaseUrl + "/apkDownload/hospital/clinicco/news_3.html";
    }
    
    public String apkHospitalNews4Url() {
        
        return apkBaseUrl + "/apkDownload/hospital/clinicco/news_4.html";
    }
    
    public String apkHospitalNews5Url() {
        
        return apkBaseUrl + "/apkDownload/hospital/clinicco/news_5.html";
    }
    
    /**
     * All JSON URLs take the form scheme + host + ":" + port + jsonPath + "/JSON/...action". With
     * the production values jsonPath is empty, so the action path follows the port directly.
     */
    public String jsonKeepSessionUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/keepSession.action";
    }
    
    public String jsonLoginByTokenUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/loginByToken.action";
    }
    
    public String jsonQueryWaterUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryWater.action";
    }
    
    public String jsonGetByPhoneNumWxUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/getByPhoneNumWx.action";
    }
    
    public String jsonQueryGasUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryGas.action";
    }
    
    public String jsonQueryPowerUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryPower.action";
    }
    
    public String jsonPowerCompanyNamePhoneUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/power_company_name_phone.action";
    }
    
    public String jsonQueryHeatingUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryHeating.action";
    }
    
    public String jsonQueryThermoelectricUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryThermoelectric.action";
    }
    
    public String jsonQueryTelAccountUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryTelAccount.action";
    }
    
    public String jsonGasLoginUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/gasLogin.action";
    }
    
    public String jsonPowerLoginUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/powerLogin.action";
    }
    
    public String jsonQueryGdUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryGd.action";
    }
    
    public String jsonConfirmPayGdUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_gd.action";
    }
    
    public String jsonTelcomLoginUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/telcomLogin.action";
    }
    
    public String jsonHeatLoginUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/heatLogin.action";
    }
    
    public String jsonWaterLoginUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/waterLogin.action";
    }
    
    public String jsonConfirmPayWaterUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_water.action";
    }
    
    public String jsonConfirmPayPowerUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_power.action";
    }
    
    public String jsonConfirmPayGasUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_gas.action";
    }

    public String jsonConfirmPayWxUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_wx.action";
    }

    public String jsonConfirmPayHeatUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_heat.action";
    }
    
    public String jsonConfirmPayThermoUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_thermo.action";
    }
    
    public String jsonTelprepayBankUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/telprepay_bank.action";
    }
    
    /**
     * Hospital interface URLs append their path to hospitalUrl, which carries no separate port
     * field.
     */
    public String yyksListUrl() {
        
        return hospitalUrl + "/interface/GetYyksListJson.php";
    }
    
    /**
     * Each argument is encoded on its own and placed after its fixed query key in argument order.
     * Date strings pass through as given, with no format check.
     */
    public String doctorScheduleUrl(String ghks, String beginDate, String endDate) {
        
        return hospitalUrl + "/interface/GetYshyqknewJson.php?ls_ghks=" 
            + encodeParam(ghks) + "&ldt_begin=" + encodeParam(beginDate) + "&ldt_end=" + encodeParam(endDate);
    }
    
    public String doctorScheduleDetailUrl(String ghks, String ysdm, String date) {
        
        return hospitalUrl + "/interface/GetYshymxJson.php?ls_ghks=" 
                + encodeParam(ghks) + "&ls_ysdm=" + encodeParam(ysdm) + "&ldt_gzrq=" + encodeParam(date);
    }
    
    public String appointmentRegisterUrl(String mzhm, String lxdh, String hyxh, String yytj) {
        
        return hospitalUrl + "/interface/getYyghJson.php?ls_mzhm=" 
                + encodeParam(mzhm) + "&ls_lxdh=" + encodeParam(lxdh) + "&ll_hyxh=" + encodeParam(hyxh) + "&ll_yytj=" + encodeParam(yytj);
    }
    
    public String orderListUrl(String departNum, String bdate, String edate) {
        
        return hospitalUrl + "/mobile/interface/gh_OrderList.php?id=" 
                + encodeParam(departNum) + "&bdate=" + encodeParam(bdate)  + "&edate=" + encodeParam(edate);
    }
    
    /**
     * departNum goes in as ls_mzhm, the same key appointmentRegisterUrl uses for its first
     * argument; bookingId goes in as ll_yyxh and the reason as ls_qxyy.
     */
    public String cancelAppointmentUrl(String departNum, String bookingId, String cancelRea) {
        
        return hospitalUrl + "/interface/cancelYyghJson.php?ls_mzhm=" + encodeParam(departNum) + "&ll_yyxh=" 
            + encodeParam(bookingId) + "&ls_qxyy=" + encodeParam(cancelRea);
    }
    
    /**
     * Uses the /mobile/interface path rather than /interface, as orderListUrl does.
     */
    public String moneyLeftUrl(String cardId) {
        
        return hospitalUrl + "/mobile/interface/gh_MoneyLeft.php?idcard=" + encodeParam(cardId);
    }
    
    /**
     * Unlike the other methods, this encodes directly with URLEncoder. A null name or cardNo
     * therefore throws NullPointerException instead of yielding "null", and callers must handle
     * the checked UnsupportedEncodingException. The card number is written first, as brkh, and the
     * name second, as brxm, the reverse of the parameter order.
     */
    public String checkUserInfoUrl(String name, String cardNo) throws UnsupportedEncodingException {
        
        return hospitalUrl + "/interface/CheckUserInfo.php?brkh=" + URLEncoder.encode(cardNo, "UTF-8") 
                + "&brxm=" + URLEncoder.encode(name, "UTF-8");
    }
    
    public String labListUrl(String departNum, String startTime, String endTime, 
        String type) {
        
        return hospitalUrl + "/interface/GetLisList.php?mzhm=" + encodeParam(departNum) 
            + "&ksrq=" + encodeParam(startTime) + "&jsrq=" + encodeParam(endTime) + "&type=" + encodeParam(type);
    }
    
    public String labDetailUrl(String reportId) {
        
        return hospitalUrl + "/interface/GetLisDetail.php?sqdh=" + encodeParam(reportId);
    }
    
    public String hospitalCardsUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/getUserBindedHospitalCards.action";
    }
    
    public String bindHospitalCardUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/bindHospitalCard.action";
    }
    
    public String unbindHospitalCardUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/deBindHospitalCard.action";
    }
    
    public String setDefaultHospitalCardUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/setDefaultUserBindedHospitalCard.action";
    }
    
    public String defaultHospitalCardUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/getDefaultBindedHospitalCard.action";
    }
    
    public String walletGatewayUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/goToWalletcoGateway.action";
    }
    
    /**
     * pageSize and pageIndex are strings passed through encodeParam, so no numeric check happens;
     * the server receives exactly the text given.
     */
    public String hospitalChargeRecordsUrl(String pageSize, String pageIndex) {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/getHospitalChargeRecords.action?pageSize=" + encodeParam(pageSize) 
                + "&pageIndex=" + encodeParam(pageIndex);
    }
    
    /**
     * The ecuv2 URLs use a fixed /ecuv2 context in place of jsonPath, so they keep that path
     * whatever jsonPath holds, the server override included.
     */
    public String ecuSubscribeUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/subscribe.action";
    }
    
    public String ecuProListUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/getProList.action";
    }
    
    public String ecuSubscribeWalletUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/subscribeWalletco.action";
    }
    
    public String ecmRegisterFinancialAccountUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.financialAccount.RegisterService.html?method=registerFinancialAccount";
    }
    
    public String ecuDealHistoryUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/getDealHistory.action";
    }
    
    public String ecuRateUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/getRate.action";
    }
    
    public String ecuProListByIdUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/getProListById.action";
    }
    
    public String ecuRedeemWalletUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/redeemWalletco.action";
    }
    
    public String ecuDealHistoryByIdUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/getDealHistoryById.action";
    }
    
    public String ecuUserProfitUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + "/ecuv2/JSON/getUserProfit.action";
    }
    
    public String ecmQrCodeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.FindService.html" + "?method=getQrCode";
    }
    
    public String ecmFindQrCodeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.FindService.html" + "?method=findQrCode";
    }
    
    public String ecmFindMerCodeUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.MerTransferService.html" + "?method=findMerCode";
    }
    
    public String createA2mUrl() {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/createA2m.action";
    }
    
    /**
     * The BriberyMoneyService URLs share one ECM page and differ only in the method value, whose
     * spelling and case vary between entries (BriberyMoney, send, getBribery) and are sent exactly
     * as written.
     */
    public String ecmBriberyMoneyUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=BriberyMoney";
    }
    
    public String ecmBriberySendUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=send";
    }
    
    public String ecmBriberyGetUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=getBribery";
    }
    
    public String ecmBriberyKeyUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=getBriberyKey";
    }
    
    public String ecmBriberyThankUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=briberyThank";
    }
    
    public String ecmBriberyInDetailUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=BriberyInDetail";
    }
    
    public String ecmBriberyOutDetailUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=BriberyOutDetail";
    }
    
    public String ecmBriberyInDealUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=BriberyInDeal";
    }
    
    public String ecmBriberyInBackUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=BriberyInBack";
    }
    
    public String ecmDealDetailUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.FindService.html?method=dealDetail";
    }
    
    public String ecmFindBankUrl() {
        
        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.BankService.html?method=findBank";
    }
    
    /**
     * Appended directly to regUrl, which is a full base URL including any port.
     */
    public String examUrl() {
        
        return regUrl + "/reg.exam.ExamFind.cmd" + "?method=dispatcher";
    }

    public String ecmBriberyFindUrl() {

        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.finance.BriberyMoneyService.html?method=BriberyFind";
    }

    /**
     * The avatar size is fixed at 100 in the query; only the account id varies, and a null id
     * yields accId=null.
     */
    public String ecmAvatarUrl(String userId) {

        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.DetailService.html?method=avatar&accId=" 
                + encodeParam(userId) + "&size=100";
    }

    public String imUploadUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/imUpload.action";
    }

    public String xjOpenUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/xjOpen.action";
    }

    public String ecmFindDetailUrl() {

        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.FindService.html?method=findDetail";
    }

    public String ecmFindContactUrl() {

        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.ContactsService.html?method=findContact";
    }
    
    public String ecmRemoveContactUrl() {

        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.account.ContactsService.html?method=remove";
    }

    public String secureIfExistedUrl() {

        return secureScheme + secureHostPrefix + securePort + securePath + "/JSON/ifExisted.action";
    }

    public String secureAccessTokenUrl() {

        return secureScheme + secureHostPrefix + securePort + securePath + "/JSON/accessToken.action";
    }

    public String secureAccessTextUrl() {

        return secureScheme + secureHostPrefix + securePort + securePath + "/JSON/accessText.action";
    }

    public String secureUploadWaveUrl() {

        return secureScheme + secureHostPrefix + securePort + securePath + "/JSON/uploadWave.action";
    }

    public String secureCreateUrl() {

        return secureScheme + secureHostPrefix + securePort + securePath + "/JSON/create.action";
    }

    public String secureAccessVerifyTextUrl() {

        return secureScheme + secureHostPrefix + securePort + securePath + "/JSON/accessVerifyText.action";
    }

    public String secureVerifyWaveUrl() {

        return secureScheme + secureHostPrefix + securePort + securePath + "/JSON/verifyWave.action";
    }

    public String ssoWaveLoginUrl() {

        return ssoScheme + ssoHost + ssoPort + "/sso.service.SSOJsonSp1Agent.html?method=waveLogin";
    }

    public String jsonAppResUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/getAPPRes.action";
    }

    /**
     * Returns the stored address itself rather than building one, so only the constructor's
     * override can change it.
     */
    public String payProtocolUrl() {

        return payProtocolUrl;
    }

    public String jsonQueryFamilyNumUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryFamilyNum.action";
    }

    public String jsonUpdateFamilyNumUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/updateFamilyNum.action";
    }

    public String jsonDeleteFamilyNumUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/deleteFamilyNum.action";
    }

    public String ecmEncryptVersionUrl() {

        return ecmScheme + ecmHost + ecmPort + "/ecm/ecm.service.security.EncryptService.html?method=getVersion";
    }

    public String jsonAwardLoginUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/awardLogin.action";
    }

    public String jsonListProductByTypeUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/getListProductByType.action";
    }

    public String jsonConfirmPaySpUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_sp.action";
    }

    public String jsonListRecordByUserIdUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/getListRecordByUserId.action";
    }

    /**
     * The condition compares two different literals and so is always true. The first branch is the
     * one returned, giving paymentUrl + "/h5.application.H5ApplicationCmd.cmd?accId=" + the
     * encoded id, without the /taxpayment segment.
     */
    public String paymentH5Url(String userId) {

        if (!"product".equals("test")) {

            return paymentUrl + "/h5.application.H5ApplicationCmd.cmd?accId=" + encodeParam(userId);

        } else {

            return paymentUrl + "/taxpayment/h5.application.H5ApplicationCmd.cmd?accId=" + encodeParam(userId);
        }
    }

    /**
     * Returns the whole stored address; under the override it becomes the server string plus the
     * fixed /ins path.
     */
    public String getInsuredInfoUrl() {

        return insuredInfoUrl;
    }
    
    public String getLhjyInsuredInfoUrl() {

        return lhjyInsuredInfoUrl;
    }
    
    /**
     * Returns the host name alone, without scheme or port, for callers that need it on its own.
     */
    public String getSsoHost() {

        return ssoHost;
    }
    
    public String getEcmHost() {

        return ecmHost;
    }
    
    public String getJsonHost() {

        return jsonHost;
    }
    
    public String getTalkHost() {
        
        return talkHost;
    }
    
    /**
     * Returned as text, as set in the constructor. Under the override it is easylife.talkport if
     * given, otherwise the production value.
     */
    public String getTalkPort() {
        
        return talkPort;
    }
    
    /**
     * A fixed absolute address that neither the production block nor the easylife.server override
     * touches.
     */
    public String creditCardUrl() {

        return "https://creditcard.cmbc.com.cn/wsv2/";
    }
    
    /**
     * Takes the same branch as paymentH5Url but returns only the path and query, with no base, so
     * the caller supplies scheme and host.
     */
    public String h5ApplicationPath(String userId) {
        
        if (!"product".equals("test")) {
            
            return "/h5.application.H5ApplicationCmd.cmd?accId=" + encodeParam(userId);
            
        } else {
            
            return "/taxpayment/h5.application.H5ApplicationCmd.cmd?accId=" + encodeParam(userId);
        }
    }
    
    /**
     * Maps flag values 0 through 6 to one JSON action page each, e.g. flag 2 gives ... + jsonPath
     * + "/JSON/njcsH5.action". Any other value, negatives included, returns null, so callers must
     * check the result before use.
     */
    public String h5PageUrl(int flag) {

        switch (flag) {

        case 0:
            
            return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/wzcxH5.action";

        case 1:
            
            return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/fddjH5.action";

        case 2:
            
            return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/njcsH5.action";

        case 3:
            
            return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/gjmcH5.action";

        case 4:
            
            return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/jzkfH5.action";
        
        case 5:
            
            return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/jykH5.action";
        
        case 6:
            
            return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/wzH5.action";

        default:

            return null;
        }
    }
    
    public String ecuConfirmPayQzUrl() {

        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/confirm_pay_qz.action";
    }
    
    /**
     * The location is encoded as the co query value; e.g. "12.3,45.6" becomes "12.3%2C45.6",
     * because URLEncoder escapes commas.
     */
    public String parkingUrl(String location) {
        
        return jsonScheme + jsonHost + ":" + jsonPort + jsonPath + "/JSON/queryPark.action?co=" + encodeParam(location);
    }
}
