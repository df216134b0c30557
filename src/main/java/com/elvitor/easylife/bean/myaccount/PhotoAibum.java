/*
 * Groups photos into a named album with a count kept as a string, an int cover id and a mutable
 * list of photos.
 */
package com.elvitor.easylife.bean.myaccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册：名称、照片数、封面（媒体库 id 或图标资源 id）和照片列表
 */
public class PhotoAibum implements Serializable {
	private String name;
	private String count;
	private int bitmap;
	/**
	 * Created empty with the object and handed out directly by getBitList, so callers add photos
	 * to the returned list itself; there is no setter to replace it.
	 */
	private List<PhotoItem> bitList = new ArrayList<PhotoItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public int getBitmap() {
		return bitmap;
	}

	public void setBitmap(int bitmap) {
		this.bitmap = bitmap;
	}

	public List<PhotoItem> getBitList() {
		return bitList;
	}
}
