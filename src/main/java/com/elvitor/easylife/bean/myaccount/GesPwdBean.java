/*
 * Account record handled through xUtils, with accId marked by @Id as its primary key.
 */
package com.elvitor.easylife.bean.myaccount;

import com.lidroid.xutils.db.annotation.Id;

public class GesPwdBean {
    @Id
    public String accId;
    public String avator;
    public String gesPwd;
    public boolean isLoging;
    public boolean isGes;
}
