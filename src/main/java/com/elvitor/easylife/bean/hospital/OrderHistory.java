/*
 * Serializable response envelope for order history: a code string, a ReasonBean header and a list
 * of OrderRecordBean entries, set and read through plain accessors.
 */
package com.elvitor.easylife.bean.hospital;

import com.elvitor.easylife.bean.servicewindow.OrderRecordBean;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderHistory implements Serializable {
    private String code;
    /**
     * setData keeps the caller's list by reference and getData returns that same list, so changes
     * made by either side are seen by both.
     */
    private ArrayList<OrderRecordBean> data;
    private ReasonBean header;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<OrderRecordBean> getData() {
        return data;
    }

    public void setData(ArrayList<OrderRecordBean> data) {
        this.data = data;
    }

    public ReasonBean getHeader() {
        return header;
    }

    public void setHeader(ReasonBean header) {
        this.header = header;
    }
}
