/*
 * Five public String fields with no @SerializedName, so Gson maps each to a JSON key of the same
 * name.
 */
package com.elvitor.easylife.bean.servicewindow;

import java.io.Serializable;

/**
 * 类描述：医院科室
 */
public class HosDepartmentBean implements Serializable {
    public String ghks;
    public String ksmc;
    public String sxh;
    public String pydm;
    public String flxh;
}
