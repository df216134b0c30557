/*
 * Read-only appointment record whose string fields, named after the response keys, are exposed
 * only through getters, with no logic or validation. Implements Serializable so a record can be
 * serialized as a whole.
 */
package com.elvitor.easylife.bean.servicewindow;

import java.io.Serializable;

/**
 * 类描述：预约记录（Gson 按字段名解析，字段名即接口的拼音键）
 */
public class OrderRecordBean implements Serializable {
	private String yyxh_id; // 预约序号
	private String deptname; // 科室
	private String docname; // 医生
	private String yyrq; // 预约日期
	private String btime; // 开始时间
	private String etime; // 结束时间
	private String state; // 状态，未到诊时为空

	public String getYyxh_id() {
		return yyxh_id;
	}

	public String getDeptname() {
		return deptname;
	}

	public String getDocname() {
		return docname;
	}

	public String getYyrq() {
		return yyrq;
	}

	public String getBtime() {
		return btime;
	}

	public String getEtime() {
		return etime;
	}

	public String getState() {
		return state;
	}
}
