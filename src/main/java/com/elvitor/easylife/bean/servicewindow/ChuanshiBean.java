/*
 * Gson-mapped pair of an id and a click URL.
 */
package com.elvitor.easylife.bean.servicewindow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 类描述：传视 bean
 */
public class ChuanshiBean implements Serializable {

    @SerializedName("id")
    public String id;
    /**
     * The JSON key is the capitalised ClickUrl, unlike the field name.
     */
    @SerializedName("ClickUrl")
    public String clickUrl;

}
