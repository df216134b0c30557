package com.elvitor.easylife.bean.servicewindow;

import java.io.Serializable;

/**
 * 类描述：号表
 */
public class HosDoctorTimeBean implements Serializable {
    /**
     * Without SerializedName, JSON keys must match these field names exactly.
     */
    public String jlxh; // 挂号ID
    public String ysdm; // 医师代码
    public String zblb;
    public String yslb;
    public String hylx;
    public String gzrq; // 挂号时间
    public String sxh; // 症型号
    public String brxm; // 病人姓名
    public String brid; // 病人PTH
    public String qssj; // 开始时间
    public String ysxm; // 医生姓名
}
