/*
 * Report list entry of six private String fields, each exposed through a getter and setter that
 * store and return the value unchanged.
 */
package com.elvitor.easylife.bean.servicewindow;

import java.io.Serializable;

/**
 * 类描述：报告单
 */
public class ReportBean implements Serializable {
    /**
     * Unlike HosDoctorDetailBean, these fields have no initial values, so every getter returns
     * null until its setter has run.
     */
    private String sqdh;
    private String xmmc;
    private String czlx;
    private String sqks;
    private String sqys;
    private String jcrq;

    public String getSqdh() {
        return sqdh;
    }

    public void setSqdh(String sqdh) {
        this.sqdh = sqdh;
    }

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public String getCzlx() {
        return czlx;
    }

    public void setCzlx(String czlx) {
        this.czlx = czlx;
    }

    public String getSqks() {
        return sqks;
    }

    public void setSqks(String sqks) {
        this.sqks = sqks;
    }

    public String getSqys() {
        return sqys;
    }

    public void setSqys(String sqys) {
        this.sqys = sqys;
    }

    public String getJcrq() {
        return jcrq;
    }

    public void setJcrq(String jcrq) {
        this.jcrq = jcrq;
    }
}
