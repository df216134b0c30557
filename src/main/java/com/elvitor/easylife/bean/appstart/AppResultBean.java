/*
 * Describes one startup static resource as a name, a download path and an integer version. The
 * path and version have getters and setters, while the name can only be set.
 */
package com.elvitor.easylife.bean.appstart;

/**
 * 启动页静态资源 (appStaticResResult)：资源名、下载地址、版本
 */
public class AppResultBean {
	private String resName;
	private String resPath;
	private int resVersion;

	public void setResName(String resName) {
		this.resName = resName;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public int getResVersion() {
		return resVersion;
	}

	public void setResVersion(int resVersion) {
		this.resVersion = resVersion;
	}
}
