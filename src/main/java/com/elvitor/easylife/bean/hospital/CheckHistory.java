/*
 * Report list response holding a code string, a list of report rows and a header object; only code
 * and data have getters here.
 */
package com.elvitor.easylife.bean.hospital;

import com.elvitor.easylife.bean.servicewindow.ReportBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 报告单列表的返回：code、header 和报告单行，由 Gson 按字段名填充。
 */
public class CheckHistory implements Serializable {
	private String code;
	private ArrayList<ReportBean> data;
	private ReasonBean header;

	public String getCode() {
		return code;
	}

	public ArrayList<ReportBean> getData() {
		return data;
	}
}
