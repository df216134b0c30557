/*
 * Stores and looks up one GesPwdBean row per accId through xUtils DbUtils, with TABLE_NAME as the
 * name passed to DbUtils.create. saveOrUpdate and updateGesPwd both load the existing row with
 * findByAccId first, then insert it or update only chosen columns matched on accId. Database
 * errors are caught and not rethrown.
 */
package com.elvitor.easylife.util;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.elvitor.easylife.bean.myaccount.GesPwdBean;

public class GesPwdDao {

	private static GesPwdDao instance;
	public static final String TABLE_NAME = "notification_table";
	
	public static GesPwdDao getInstance() {
		if (instance == null) {
			instance = new GesPwdDao();
		}
		return instance;
	}
	
	public void saveOrUpdate(Context context,GesPwdBean bean) {
		DbUtils mdb = DbUtils.create(context, TABLE_NAME);
		// The lookup picks insert or update: a null result means no row exists yet for this accId.
		GesPwdBean nobean = findByAccId(context,bean.accId);
		try {
			if (nobean == null) {
				mdb.save(bean);
			} else {
				nobean.accId = bean.accId;
				nobean.gesPwd = bean.gesPwd;
				nobean.isGes = bean.isGes;
				nobean.avator = bean.avator;
				nobean.isLoging = bean.isLoging;
				// Only the listed columns are written, for each row whose accId matches.
				mdb.update(nobean, WhereBuilder.b("accId", "=", bean.accId), "gesPwd","avator","isGes","isLoging");
			}
		} catch (DbException e) {
		}		
	}
	
	public GesPwdBean findByAccId(Context context,String accId) {
		DbUtils mdb = DbUtils.create(context, TABLE_NAME);		
		// Stays null when no row matches or the query throws; the return inside finally hands it
		// back in either case.
		GesPwdBean returnBean = null;
		try {
			returnBean = mdb.findFirst(Selector.from(GesPwdBean.class).where("accId", "=", accId));
		} catch (DbException e) {
			e.printStackTrace();
		}finally {
			// 任何异常都返回当前结果
			return returnBean;
		}
	}

    public void updateGesPwd(Context context, String mAccId, String string, boolean isGesturePwd,boolean isLogin) {
        DbUtils mdb = DbUtils.create(context, TABLE_NAME);
        GesPwdBean nobean = findByAccId(context,mAccId);

        // Nothing happens when the account has no row; this method never inserts.
        if (nobean != null) {
            try{
                // A null password keeps the stored one, while both flags are still overwritten.
                if (string != null) {
                    nobean.gesPwd = string;
                }
                nobean.isGes = isGesturePwd;
				nobean.isLoging = isLogin;
                // avator is not in the column list, so its stored value stays unchanged.
                mdb.update(nobean, WhereBuilder.b("accId", "=", mAccId), "gesPwd","isGes","isLoging");
            }catch(DbException e){
                e.printStackTrace();
            }
        }

    }
}
