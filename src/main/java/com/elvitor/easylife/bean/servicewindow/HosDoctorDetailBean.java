/*
 * Doctor detail record of eight private String fields, each read and written through a plain
 * getter and setter with no checks or conversion. Every field starts as an empty string, so a
 * freshly built or partly filled instance returns non-null values from its getters. A setter given
 * null stores null, and the matching getter then returns it.
 */
package com.elvitor.easylife.bean.servicewindow;

import java.io.Serializable;

/**
 * 类描述：医生详情
 */
public class HosDoctorDetailBean implements Serializable {
    /**
     * Defaults are set where the fields are declared, so any field the input leaves unset keeps
     * this empty value.
     */
    private String gzrq = "";
    private String zblb = "";
    private String ysdm = "";
    private String tgbz = "";
    private String hyzt = "";
    private String pth = "";
    private String syh = "";
    private String ysxm = "";

    public String getGzrq() {
        return gzrq;
    }

    public void setGzrq(String gzrq) {
        this.gzrq = gzrq;
    }

    public String getZblb() {
        return zblb;
    }

    public void setZblb(String zblb) {
        this.zblb = zblb;
    }

    public String getYsdm() {
        return ysdm;
    }

    public void setYsdm(String ysdm) {
        this.ysdm = ysdm;
    }

    public String getTgbz() {
        return tgbz;
    }

    public void setTgbz(String tgbz) {
        this.tgbz = tgbz;
    }

    public String getHyzt() {
        return hyzt;
    }

    public void setHyzt(String hyzt) {
        this.hyzt = hyzt;
    }

    public String getPth() {
        return pth;
    }

    public void setPth(String pth) {
        this.pth = pth;
    }

    public String getSyh() {
        return syh;
    }

    public void setSyh(String syh) {
        this.syh = syh;
    }

    public String getYsxm() {
        return ysxm;
    }

    public void setYsxm(String ysxm) {
        this.ysxm = ysxm;
    }
}
