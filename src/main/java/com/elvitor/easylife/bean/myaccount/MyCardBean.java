/*
 * Card record filled by Gson, with each public field read from the JSON key named in its
 * @SerializedName annotation. Every field is a String, so counts, dates, limits and states arrive
 * as text, and callers must parse them themselves.
 */
package com.elvitor.easylife.bean.myaccount;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MyCardBean implements Serializable {
    @SerializedName("accId")
    public String accId;
    @SerializedName("abkNo")
    public String abkNo;
    @SerializedName("bankName")
    public String bankName;
    @SerializedName("abkDate")
    public String abkDate;
    @SerializedName("abkType")
    public String abkType;
    @SerializedName("abkBranch")
    public String abkBranch;
    @SerializedName("abkCount")
    public String abkCount;
    @SerializedName("abkName")
    public String abkName;
    @SerializedName("abkCard")
    public String abkCard;
    @SerializedName("abkState")
    public String abkState;
    @SerializedName("abkLimit")
    public String abkLimit;
    @SerializedName("abkRemark")
    public String abkRemark;
    @SerializedName("accName")
    public String accName;
    /**
     * The JSON key img is read into bankImg, so renaming this field does not change the key it
     * maps to.
     */
    @SerializedName("img")
    public String bankImg;
}
