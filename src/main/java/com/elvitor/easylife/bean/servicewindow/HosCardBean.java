/*
 * Gson-mapped hospital card record whose fields keep the names of their JSON keys.
 */
package com.elvitor.easylife.bean.servicewindow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 类描述：医院卡
 */
public class HosCardBean implements Serializable {
    @SerializedName("hospitalId")
    public String hospitalId;
    @SerializedName("cardNo")
    public String cardNo;
    @SerializedName("cardId")
    public String cardId;
    @SerializedName("mzhm")
    public String mzhm;
    @SerializedName("cardOwner")
    public String cardOwner;
    @SerializedName("phone")
    public String phone;
    /**
     * isDefault is a String, not a boolean, so checking for the default card means comparing text
     * rather than testing a flag.
     */
    @SerializedName("isDefault")
    public String isDefault;

}
