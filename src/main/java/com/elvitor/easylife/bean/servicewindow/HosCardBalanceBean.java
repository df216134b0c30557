/*
 * Gson-mapped card balance reply whose three values, the balance in zhye included, are all strings
 * that callers parse themselves.
 */
package com.elvitor.easylife.bean.servicewindow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 类描述：医院卡余额
 */
public class HosCardBalanceBean implements Serializable {
    @SerializedName("brkh")
    public String brkh;
    @SerializedName("ljfy")
    public String ljfy;
    @SerializedName("zhye")
    public String zhye; // 卡余额
}
