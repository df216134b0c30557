/*
 * Holds a single boolean result that can only be set; nothing in this class reads it back.
 */
package com.elvitor.easylife.bean.appstart;

/**
 * 启动页静态资源查询 (jsonAppResUrl) 的结果标志
 */
public class AppAdvBean {
	private boolean result;

	public void setResult(boolean result) {
		this.result = result;
	}
}
