/*
 * Gson-mapped charge record keeping the platform payment state and the hospital payment state
 * apart.
 */
package com.elvitor.easylife.bean.servicewindow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 类描述：缴费记录
 */
public class HosChargeBean implements Serializable {
    @SerializedName("time")
    public String time;
    /**
     * The JSON key cost is read into amount, and writeoffState into hosPayState, so these Java
     * names differ from the keys.
     */
    @SerializedName("cost")
    public String amount;
    @SerializedName("cardNo")
    public String cardNo;
    @SerializedName("cardName")
    public String cardName;
    @SerializedName("payState")
    public String payState; // 平台账户缴费状态
    @SerializedName("writeoffState")
    public String hosPayState; // 医院缴费状态
}
