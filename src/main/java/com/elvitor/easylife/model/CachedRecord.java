/*
 * A key-value row for the xUtils database, with id as its primary key.
 */
package com.elvitor.easylife.model;

import com.lidroid.xutils.db.annotation.Id;

public class CachedRecord {
	
	@Id
	public String id;
	
	public String value;
	
}
