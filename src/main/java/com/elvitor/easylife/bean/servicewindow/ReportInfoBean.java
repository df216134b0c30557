/*
 * Gson-mapped report row whose four String fields take differently named JSON keys, for example
 * xmqz into reportValue and xmdw into reportMl.
 */
package com.elvitor.easylife.bean.servicewindow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 类描述：报告单详情
 */
public class ReportInfoBean implements Serializable {
    @SerializedName("xmmc")
    public String reportName;
    @SerializedName("xmqz")
    public String reportValue;
    @SerializedName("ckfw")
    public String recorptSpan;
    @SerializedName("xmdw") // 定量项目单位
    public String reportMl;
}
