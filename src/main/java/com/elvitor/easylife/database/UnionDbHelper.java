/*
 * Opens the shared easylife_union_db database at version 3 and migrates older copies. onCreate
 * makes no tables because ChatDataManager creates each one when needed with CREATE TABLE IF NOT
 * EXISTS. isTableExists lets callers check a name before dropping, renaming or querying a table.
 */
package com.elvitor.easylife.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class UnionDbHelper extends SQLiteOpenHelper {

	/**
	 * 数据库名称
	 */
	public static final String DATABASE_NAME = "easylife_union_db";
	/**
	 * 数据库版本号
	 */
	private static final int DATABASE_VERSION = 3; // 当前数据库版本号

	public UnionDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDB) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDB, int oldVersion,
			int newVersion) {
		// Runs one case per version step, so a version 1 database goes through case 1 and then
		// case 2 before reaching 3. A step with no case does nothing.
		for (int i = oldVersion; i < newVersion; i++) {
			switch (i) {
			case 1:// 版本号：1->2时，清空或删除聊天相关的表

				// 获取所有表
				ArrayList<String> tableNameList = new ArrayList<String>();
				// All table names are collected and the cursor closed before any table is dropped.
				String strSQL = "select name from Sqlite_master where type='table' order by name";
				Cursor cursor = sqliteDB.rawQuery(strSQL, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					tableNameList.add(cursor.getString(0));
					cursor.moveToNext();
				}
				cursor.close();
				
				 for (String tableName : tableNameList) {
					 
					 // Chat list tables keep their structure and lose their rows. User info tables
					 // and all message tables are dropped, and the create methods build them again
					 // when they are next needed.
					 if (tableName.startsWith("table_chat_for_user")) {
						 String sql = "delete from " + tableName;
						 sqliteDB.execSQL(sql);
					}
					 
					 if (tableName.startsWith("table_user_info")) {
						 String sql = "drop table " + tableName;
						 sqliteDB.execSQL(sql);
					}
					 
					 if (tableName.startsWith(ChatDataManager.CHAT_MESSAGE_PREFIX) || tableName.startsWith(ChatDataManager.CHAT_GROUP_MESSAGE_PREFIX)) {
						 String sql = "drop table " + tableName;
						 sqliteDB.execSQL(sql);
					}
				}
					
				
				break;
			case 2:// 版本号：2->3时，通讯录表增加一列
				// The column is added only when table_phone exists; otherwise createPhoneTable
				// later creates the table with the column already in place.
				String sql4 = "select count(*) as c from Sqlite_master where type ='table' and name ='table_phone';";
				boolean result4 = false;
				Cursor cursor4 = sqliteDB.rawQuery(sql4, null);
				if (cursor4.moveToNext()) {
					int count = cursor4.getInt(0);
					if (count > 0) {
						
						result4 = true;
					}
				}
				cursor4.close();
				if (result4) {
					String sql5 = "alter table table_phone add phonePeopleName varchar"; 
					sqliteDB.execSQL(sql5);	
				} 

			}
		}
	}

	public boolean isTableExists(String tableName) {
		// 判断该表是否存在
		String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ?;";
		boolean result = false;
		Cursor cursor = getWritableDatabase().rawQuery(sql,
				new String[] { tableName.trim() });
		if (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if (count > 0) {
				result = true;
			}
		}
		cursor.close();
		return result;
	}

}
