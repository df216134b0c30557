/*
 * Serializable response envelope for a check result: a code string, a ReasonBean header and a list
 * of ReportInfoBean rows, each carrying an item name, value, range and unit.
 */
package com.elvitor.easylife.bean.hospital;

import com.elvitor.easylife.bean.servicewindow.ReportInfoBean;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckDetail implements Serializable {
    private String code;
    /**
     * setData keeps the caller's list by reference and getData returns that same list, so changes
     * made by either side are seen by both.
     */
    private ArrayList<ReportInfoBean> data;
    private ReasonBean header;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<ReportInfoBean> getData() {
        return data;
    }

    public void setData(ArrayList<ReportInfoBean> data) {
        this.data = data;
    }

    public ReasonBean getHeader() {
        return header;
    }

    public void setHeader(ReasonBean header) {
        this.header = header;
    }
}
