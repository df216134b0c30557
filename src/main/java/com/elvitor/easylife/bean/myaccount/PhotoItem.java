/*
 * Represents one album photo by an int id fixed at construction, with a path that can only be set
 * and a selection flag that starts false.
 */
package com.elvitor.easylife.bean.myaccount;

import java.io.Serializable;

/**
 * 相册中的一张照片：媒体库 id（拍照入口为图标资源 id）、路径、是否选中
 */
public class PhotoItem implements Serializable {
	private int photoID;
	private String photoPath;
	private boolean select;

	public PhotoItem(int photoID) {
		this.photoID = photoID;
	}

	public int getPhotoID() {
		return photoID;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
