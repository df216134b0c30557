/*
 * Stores chat data in one SQLite database through a UnionDbHelper. It holds per-conversation
 * message tables whose names the caller passes in, a contact table, and three per-account tables
 * whose names the constructor builds from the logged-in account. The chat list table uses _id as a
 * position, with 1 at the top. Inserts and moves therefore first shift every id up with
 * reindexBackward, then close gaps with reindexUserChatInfo. Most statements build SQL by joining
 * strings, after doubling single quotes in the values. Callers go through getInstance; close2 or
 * resetInstance make the next call build a new instance and read the account again.
 */
package com.elvitor.easylife.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.LoginModel;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatDataManager {

	/**
	 * Opened once per instance. close2 closes it and sets it to null, and every method here
	 * dereferences it.
	 */
	private UnionDbHelper dbHelper;
	public static final String ID_COLUMN = "_id";
	public static final String CHAT_RECORD = "chat_record";
	public static final String CHAT_FOR_USER_INFO = "chat_for_user_info";
	public static final String NICK_NAME = "nick_name";
	public static final String ACCOUNT_ID = "account_id";
	public static final String REAL_NAME = "real_name";
	public static final String CHECK_ID = "check_id";
	public static final String SEND_TIME = "sendTime";
	public static final String GROUP_ID = "group_id";
	public static final String JOIN_GROUP_TIME = "join_group_time";
	public static final String MESSAGE_ID = "message_id";

	public static final String CHAT_MESSAGE_PREFIX = "chat_message_";
	public static final String CHAT_GROUP_MESSAGE_PREFIX = "chat_group_message_";

	/**
	 * These three names get the account suffix added in the constructor; until then they are bare
	 * prefixes.
	 */
	private String chatTableName = "table_chat_for_user";
	private String userInfoTableName = "table_user_info";
	private String joinGroupTableName = "table_join_group_time";
	/**
	 * Stays empty unless the cache marks the union account as bound. buildChatTableName puts it
	 * into conversation table names.
	 */
	private String accountId = "";

	private Context context;

	/**
	 * Built by the first getInstance call with that call's context; later contexts are ignored
	 * until close2 or resetInstance clears it.
	 */
	private static ChatDataManager instance;

	public static ChatDataManager getInstance(Context context) {

		if (null == instance) {
			instance = new ChatDataManager(context);

		}

		return instance;

	}

	private ChatDataManager(Context context) {

		dbHelper = new UnionDbHelper(context);
		this.context = context;
		// A missing IS_BIND_UNION entry counts as false. When it is true, the cached login model
		// supplies the account id, so that model must be present in the cache.
		boolean isUnionBind = (Boolean) (CacheManager.getInstance(context)
				.getObject("IS_BIND_UNION") == null ? false : CacheManager
				.getInstance(this.context).getObject("IS_BIND_UNION"));
		if (isUnionBind) {
			LoginModel loginModel = (LoginModel) CacheManager.getInstance(
					this.context).getSerializable(
					AppConstant.PRE_LOGIN_MODEL_KEY);
			accountId = loginModel.accountId;
		}
		// The suffix is an underscore plus the encoded account id, so table_user_info becomes
		// table_user_info_ followed by that id. When the encoded id adds nothing, names end in the
		// bare underscore, and every per-account method below treats that as no account and does
		// nothing or returns an EmptyCursor.
		String mAccountId = "_" + StringUtils.encodeSpecialCodes(accountId);
		chatTableName = chatTableName + mAccountId;
		joinGroupTableName = joinGroupTableName + mAccountId;
		userInfoTableName = userInfoTableName + mAccountId;
	}

	/**
	 * Makes one table per conversation. The integer _id grows with each insert, and an index named
	 * after the table speeds up lookups by message_id; both statements do nothing if the table or
	 * index already exists.
	 */
	public void createChatRecordTable(String tableName) {
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName
				+ " ( _id INTEGER PRIMARY KEY, chat_record txt, message_id varchar(255));";
		dbHelper.getWritableDatabase().execSQL(sql);
		String strSql = "CREATE INDEX IF NOT EXISTS " + tableName
				+ "_index ON " + tableName + " (message_id);";
		dbHelper.getWritableDatabase().execSQL(strSql);

	}

	/**
	 * 创建通讯录表
	 * 
	 * @param tableName
	 */
	public void createPhoneTable(String tableName) {
		String sql = "create table if not exists " + tableName
				+ "(_id integer primary key autoincrement, phoneNum varchar, phonePeopleName varchar)";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/**
	 * 插入通讯录表
	 * 
	 * @param tableName
	 * @param phoneNum
	 * @param phonePeopleName
	 */
	public void insertPhoneRecord(String tableName, String phoneNum,
			String phonePeopleName) {
		ContentValues cValues = new ContentValues();
		cValues.put("phoneNum", phoneNum);
		cValues.put("phonePeopleName", phonePeopleName);
		dbHelper.getReadableDatabase().insert(tableName, null, cValues);
	}

	/**
	 * 查询
	 * 
	 * @param tableName
	 * @param startIndex
	 * @param length
	 * @return
	 */
	public Cursor queryChatPage(String tableName, String startIndex,
			String length) {
		// LIMIT with two arguments takes an offset and then a count, and sorting by _id descending
		// puts the newest first. With startIndex 0 and length 20 it returns the 20 most recently
		// inserted rows; 20 and 20 gives the next page.
		String sql = "select * from " + tableName + " order by " + ID_COLUMN
				+ " desc" + " limit ?,?;";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql,
				new String[] { startIndex, length });
		return cursor;

	}

	/**
	 * 查询通讯录
	 * 
	 * @param tableName
	 * @return
	 */
	public Cursor queryPhoneNumber(String tableName, String phoneNum) {
		// String.valueOf turns a null phoneNum into the text null, which is then bound instead of
		// a null argument.
		String sql = "select phoneNum from " + tableName + " where phoneNum=?;";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql,
				new String[] { String.valueOf(phoneNum) });
		return cursor;

	}

	/**
	 * Removes every row but keeps the table itself.
	 */
	public void clearTable(String tableName) {
		String sql = "delete from " + tableName;
		dbHelper.getWritableDatabase().execSQL(sql);

	}

	public void insertChatRecord(String tableName, String jsonData,
			String messageId) {
		// jsonData must not be null, since replace is called on it directly. A null messageId is
		// stored as the text null through String.valueOf. Doubling the quotes keeps each value
		// inside its SQL literal.
		String newJsonData = jsonData.replace("'", "''");
		String newMessageId = String.valueOf(messageId).replace("'", "''");
		String sql = "insert into " + tableName + "(" + CHAT_RECORD + ","
				+ MESSAGE_ID + ") values('" + newJsonData + "','" + newMessageId
				+ "')";
		dbHelper.getWritableDatabase().execSQL(sql);

	}

	public Cursor queryChatRecordPage(String tableName, String startIndex,
			String length) {
		// Same paging as queryChatPage, but returns only the chat_record column.
		String sql = "select " + CHAT_RECORD + " from " + tableName
				+ " order by " + ID_COLUMN + " desc" + " limit ?,?;";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql,
				new String[] { startIndex, length });
		return cursor;

	}

	public Cursor queryChatRecordByMessageId(String tableName, String messageId) {
		// A missing table gives an EmptyCursor instead of an SQL error, so callers can ask about a
		// conversation that has no table yet.
		if (!dbHelper.isTableExists(tableName))
			return new EmptyCursor();
		String newMessageId = String.valueOf(messageId).replace("'", "''");
		String sql = "select " + CHAT_RECORD + " from " + tableName + " where "
				+ MESSAGE_ID + " = '" + newMessageId + "';";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
		return cursor;

	}

	public Cursor queryAllChatRecords(String tableName) {
		String sql = "select * from " + tableName + ";";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
		return cursor;

	}

	/**
	 * Matches on the full record text and returns the _id of the first matching row, or -1 when
	 * nothing matches. The cursor is closed on both paths.
	 */
	public int findChatRecordId(String tableName, String chatRecord) {
		String newChatRecord = chatRecord.replace("'", "''");
		String strSQL = "select " + ID_COLUMN + " from " + tableName
				+ " where " + CHAT_RECORD + " = '" + newChatRecord + "';";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(strSQL, null);
		cursor.moveToFirst();
		if (null != cursor && cursor.getCount() > 0) {
			int result = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
			cursor.close();
			return result;
		} else {
			cursor.close();
			return -1;
		}

	}

	/**
	 * Checked first because a plain drop table fails when the table does not exist.
	 */
	public void dropTable(String tableName) {

		if (dbHelper.isTableExists(tableName)) {
			String sql = "drop table " + tableName;
			dbHelper.getWritableDatabase().execSQL(sql);
		}
	}

	/**
	 * Replaces the stored text of every row with this messageId; rows with other ids are
	 * untouched.
	 */
	public void updateChatRecord(String tableName, String chatRecord,
			String messageId) {
		String newChatRecord = chatRecord.replace("'", "''");
		String newMessageId = String.valueOf(messageId).replace("'", "''");
		String sql = "update " + tableName + " set " + CHAT_RECORD + " = '"
				+ newChatRecord + "' where " + MESSAGE_ID + " = '" + newMessageId
				+ "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/**
	 * The id is compared as quoted text. The integer affinity of the _id column lets '5' match the
	 * row with _id 5.
	 */
	public void deleteChatRecordById(String tableName, String id) {
		String newId = String.valueOf(id).replace("'", "''");
		String sql = "delete from " + tableName + " where " + ID_COLUMN
				+ " = '" + newId + "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	public void deleteChatRecordByMessageId(String tableName, String messageId) {
		String newMessageId = String.valueOf(messageId).replace("'", "''");
		String sql = "delete from " + tableName + " where " + MESSAGE_ID
				+ " = '" + newMessageId + "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/**
	 * Does nothing when the old table does not exist.
	 */
	public void renameTable(String oldTableName, String newTableName) {
		if (dbHelper.isTableExists(oldTableName)) {
			String sql = "alter table " + oldTableName + " rename to "
					+ newTableName + ";";
			dbHelper.getWritableDatabase().execSQL(sql);
		}
	}

	/*
	 * CHAT_TABLE------------------start
	 */
	public void createUserChatTable() {
		// Holds one row per conversation in the chat list, with _id as its position starting at 1.
		if(chatTableName.endsWith("_"))
			return;
		String sql = "CREATE TABLE IF NOT EXISTS " + chatTableName
				+ "( _id INTEGER PRIMARY KEY, chat_for_user_info txt);";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	public void insertUserChatInfo(String chat_for_user_info) {
		if(chatTableName.endsWith("_"))
			return;
		// Shifts every existing row down one place first, so the new row can take _id 1 and become
		// the first entry.
		reindexBackward(1);
		String newChatForUserInfo = chat_for_user_info.replace("'", "''");
		String sql = "insert into " + chatTableName + "(" + ID_COLUMN + ","
				+ CHAT_FOR_USER_INFO + ") values('1','" + newChatForUserInfo
				+ "')";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	public Cursor queryUserChatInfo() {
		if(chatTableName.endsWith("_"))
			return new EmptyCursor();
		String sql = "select " + CHAT_FOR_USER_INFO + " from " + chatTableName
				+ ";";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Any SQL error, such as a missing table, is logged and turned into an EmptyCursor, so callers
	 * get a cursor back rather than an exception.
	 */
	public Cursor queryAllUserChatInfo() {
		Cursor cursor = null;
		try {
			if(chatTableName.endsWith("_"))
				return new EmptyCursor();
			String sql = "select * from " + chatTableName + " ;";
			cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
		} catch (Exception e) {

			e.printStackTrace();
			cursor = new EmptyCursor();
		}

		return cursor;
	}

	/**
	 * Rows are matched by their full text, not by _id, so every row with the same text receives
	 * the same new id.
	 */
	private void updateIdByUserChatInfo(String id, String chat_for_user_info) {
		if(chatTableName.endsWith("_"))
			return;
		String newChatForUserInfo = chat_for_user_info.replace("'", "''");

		String sql = "update " + chatTableName + " set " + ID_COLUMN + " = '"
				+ id + "' where " + CHAT_FOR_USER_INFO + " = '"
				+ newChatForUserInfo + "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/**
	 * Rewrites the text at position id, then moves that row to the top. Take rows A, B, C at 1, 2,
	 * 3 and id 2 with text X. After the shift they sit at 2, 3, 4. X is then set to 1, leaving X1,
	 * A2, C4, and the final renumber gives X1, A2, C3. For id 1 the row is already on top, so only
	 * the text changes.
	 */
	public void updateUserChatInfo(String id, String chat_for_user_info) {
		if(chatTableName.endsWith("_"))
			return;
		String newChatForUserInfo = chat_for_user_info.replace("'", "''");
		String newId = String.valueOf(id).replace("'", "''");
		String strSql = "update " + chatTableName + " set "
				+ CHAT_FOR_USER_INFO + " = '" + newChatForUserInfo
				+ "' where " + ID_COLUMN + " = '" + newId + "';";
		dbHelper.getWritableDatabase().execSQL(strSql);

		// id must not be null here, since equals is called on it.
		if (id.equals("1")) {
			return;
		}

		reindexBackward(1);

		String sql = "update " + chatTableName + " set " + ID_COLUMN
				+ " = '1" + "' where " + CHAT_FOR_USER_INFO + " = '"
				+ newChatForUserInfo + "';";
		dbHelper.getWritableDatabase().execSQL(sql);

		// Renumbers from 1 in cursor order, closing the gap left where the moved row used to be.
		reindexUserChatInfo();
	}

	/**
	 * Changes the text only; the row keeps its position.
	 */
	public void replaceUserChatInfo(String beforeInfo, String afterInfo) {
		if(chatTableName.endsWith("_"))
			return;
		String newBeforeInfo = beforeInfo.replace("'", "''");
		String newAfterInfo = afterInfo.replace("'", "''");
		String strSql = "update " + chatTableName + " set "
				+ CHAT_FOR_USER_INFO + " = '" + newAfterInfo + "' where "
				+ CHAT_FOR_USER_INFO + " = '" + newBeforeInfo + "';";
		dbHelper.getWritableDatabase().execSQL(strSql);
	}

	public void updateUserChatInfoAndId(String beforeInfo, String afterInfo) {
		if(chatTableName.endsWith("_"))
			return;
		String newBeforeInfo = beforeInfo.replace("'", "''");
		String newAfterInfo = afterInfo.replace("'", "''");

		// Defaults to 1 when beforeInfo is not found, so a missing row goes to the replace branch,
		// which then updates nothing.
		int id = 1;
		String strSql = "select " + ID_COLUMN + " from "
				+ chatTableName + " where " + CHAT_FOR_USER_INFO + " = '"
				+ newBeforeInfo + "';";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(strSql, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			id = cursor.getInt(0);
		}
		cursor.close();

		if (id == 1) {
			// replaceUserChatInfo escapes the values itself
			replaceUserChatInfo(beforeInfo, afterInfo);
		} else {
			reindexBackward(1);

			// Text and position change in one statement, matched on the old text, because the new
			// text is not in the table yet.
			String sql = "update " + chatTableName + " set "
					+ CHAT_FOR_USER_INFO + " = '" + newAfterInfo + "', "
					+ ID_COLUMN + " = '1" + "' where " + CHAT_FOR_USER_INFO
					+ " = '" + newBeforeInfo + "';";
			dbHelper.getWritableDatabase().execSQL(sql);

			reindexUserChatInfo();
		}
	}

	/**
	 * Binds the id as an argument instead of joining it into the string. The renumber afterwards
	 * closes the gap, so deleting id 2 from 1, 2, 3 leaves 1, 2.
	 */
	public void deleteUserChatInfo(String id) {
		if(chatTableName.endsWith("_"))
			return;
		String strSQL = "delete from " + chatTableName + " where " + ID_COLUMN
				+ " = ?";
		dbHelper.getWritableDatabase().execSQL(strSQL, new Object[] { id });
		reindexUserChatInfo();
	}

	/**
	 * Adds step to every row's _id, walking the cursor from the last row back to the first. With
	 * rows in ascending _id order, a row then only moves into an id its successor has already
	 * left. A forward walk would give a row its neighbour's primary key while that row still holds
	 * it.
	 */
	private void reindexBackward(int step) {
		Cursor cursor = instance.queryAllUserChatInfo();
		cursor.moveToLast();
		while (!cursor.isBeforeFirst()) {
			String userInfo = cursor.getString(cursor
					.getColumnIndex(CHAT_FOR_USER_INFO));
			int id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
			updateIdByUserChatInfo(String.valueOf(id + step),
					userInfo);
			cursor.moveToPrevious();
		}
		cursor.close();
	}

	/**
	 * Gives ids 1, 2, 3 and so on in the order the query returns rows. When rows come back in _id
	 * order, this removes gaps without changing their relative order.
	 */
	private void reindexUserChatInfo() {
		Cursor cursor = instance.queryUserChatInfo();
		cursor.moveToFirst();
		int index = 1;
		while (!cursor.isAfterLast()) {
			String userInfo = cursor.getString(cursor
					.getColumnIndex(CHAT_FOR_USER_INFO));
			updateIdByUserChatInfo(String.valueOf(index), userInfo);
			cursor.moveToNext();
			index++;
		}
		cursor.close();
	}

	/*
	 * ----------------------------------end
	 */

	/*
	 * USER_INFO_TABLE---------------------------start
	 */
	/*
	 * 创建用户信息表
	 */
	public void createUserInfoTable() {
		// Rows are looked up by the account_id text; _id is only the row key.
		if(userInfoTableName.endsWith("_"))
			return;
		String sql = "CREATE TABLE IF NOT EXISTS " + userInfoTableName
				+ " ( _id INTEGER PRIMARY KEY, account_id txt, nick_name txt,real_name txt,check_id txt,sendTime txt);";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/*
	 * 根据userId查询用户信息
	 */
	public Cursor queryUserInfo(String userId) {
		if(userInfoTableName.endsWith("_"))
			return new EmptyCursor();
		String newUserId = String.valueOf(userId).replace("'", "''");
		String sql = "select * from " + userInfoTableName + " where "
				+ ACCOUNT_ID + "='" + newUserId + "';";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
		return cursor;
	}

	/*
	 * 插入用户信息
	 * 
	 * @param userId
	 * 
	 * @param nickName
	 * 
	 * @param realName
	 * 
	 * @param checkId
	 */
	public void insertUserInfo(String userId, String nickName,
			String realName, String checkId, String sendTime) {
		if(userInfoTableName.endsWith("_"))
			return;
		// userId, nickName and realName must not be null, since replace is called on them
		// directly. A null checkId or sendTime is stored as the text null.
		String newUserId = userId.replace("'", "''");
		String newNickName = nickName.replace("'", "''");
		String newRealName = realName.replace("'", "''");
		String newCheckId = String.valueOf(checkId).replace("'", "''");
		String newSendTime = String.valueOf(sendTime).replace("'", "''");
		String sql = "insert into " + userInfoTableName + "(" + ACCOUNT_ID
				+ "," + NICK_NAME + "," + REAL_NAME + "," + CHECK_ID + ","
				+ SEND_TIME + ") values('" + newUserId + "','" + newNickName
				+ "','" + newRealName + "','" + newCheckId + "','" + newSendTime
				+ "')";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/*
	 * 更新用户信息
	 * 
	 * @param userId
	 * 
	 * @param nickName
	 * 
	 * @param realName
	 * 
	 * @param checkId
	 */
	public void updateUserInfo(String userId, String nickName,
			String realName, String checkId, String sendTime) {
		if(userInfoTableName.endsWith("_"))
			return;
		String newUserId = userId.replace("'", "''");
		String newNickName = nickName.replace("'", "''");
		String newRealName = realName.replace("'", "''");
		String newCheckId = String.valueOf(checkId).replace("'", "''");
		String newSendTime = String.valueOf(sendTime).replace("'", "''");

		// Only changes an existing row for the account; when no row has this userId, nothing is
		// inserted.
		String sql = "update " + userInfoTableName + " set " + NICK_NAME
				+ " = '" + newNickName + "'," + REAL_NAME + "='" + newRealName
				+ "'," + CHECK_ID + "='" + newCheckId + "'," + SEND_TIME + "='"
				+ newSendTime + "' where " + ACCOUNT_ID + " = '" + newUserId + "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/*
	 * 删除用户信息
	 * 
	 * @param userId
	 */
	public void deleteUserInfo(String userId) {
		if(userInfoTableName.endsWith("_"))
			return;
		String newUserId = userId.replace("'", "''");
		String sql = "delete from " + userInfoTableName + " where "
				+ ACCOUNT_ID + " = '" + newUserId + "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}
	/*
	 * ----------------end
	 */

	/*
	 * JOIN_GROUP_TIME_TABLE---------------start
	 */
	/*
	 * 创建加群时间表
	 */
	public void createJoinGroupTable() {
		if(joinGroupTableName.endsWith("_"))
			return;
		// One row per group, holding the time the account joined it; both values are stored as
		// text.
		String sql = "CREATE TABLE IF NOT EXISTS " + joinGroupTableName
				+ "( _id INTEGER PRIMARY KEY,group_id txt,join_group_time txt);";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/*
	 * 插入加群时间
	 * 
	 * @param groupId
	 * 
	 * @param joinGroupTime
	 */
	public void insertJoinGroupTime(String groupId, String joinGroupTime) {
		// group_id is not unique, so inserting twice for one group leaves two rows, and
		// queryJoinGroupTime returns both.
		if(joinGroupTableName.endsWith("_"))
			return;
		String newGroupId = groupId.replace("'", "''");
		String newJoinGroupTime = joinGroupTime.replace("'", "''");
		String sql = "insert into " + joinGroupTableName + "(" + GROUP_ID
				+ "," + JOIN_GROUP_TIME + ") values('" + newGroupId + "','"
				+ newJoinGroupTime + "')";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/*
	 * 删除加群时间
	 * 
	 * @param groupId
	 */
	public void deleteJoinGroupTime(String groupId) {
		if(joinGroupTableName.endsWith("_"))
			return;
		String newGroupId = groupId.replace("'", "''");
		String sql = "delete from " + joinGroupTableName + " where "
				+ GROUP_ID + " = '" + newGroupId + "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/*
	 * 更新加群时间
	 * 
	 * @param groupId
	 * 
	 * @param joinGroupTime
	 */
	public void updateJoinGroupTime(String groupId, String joinGroupTime) {
		if(joinGroupTableName.endsWith("_"))
			return;
		String newGroupId = groupId.replace("'", "''");
		String newJoinGroupTime = joinGroupTime.replace("'", "''");
		String sql = "update " + joinGroupTableName + " set "
				+ JOIN_GROUP_TIME + " = '" + newJoinGroupTime + "' where "
				+ GROUP_ID + " = '" + newGroupId + "';";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/*
	 * 查询加群时间
	 * 
	 * @param groupId
	 * 
	 * @return Cursor
	 */
	public Cursor queryJoinGroupTime(String groupId) {
		if(joinGroupTableName.endsWith("_"))
			return new EmptyCursor();
		String newGroupId = String.valueOf(groupId).replace("'", "''");
		String strSQL = "select " + JOIN_GROUP_TIME + " from "
				+ joinGroupTableName + " where " + GROUP_ID + "='" + newGroupId
				+ "';";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(strSQL, null);
		return cursor;
	}

	/*
	 * ------------end
	 */

	public String buildChatTableName(boolean isGroupMessage, String userId) {
		// Gives names made of chat_message_ or chat_group_message_, then the encoded own account
		// id, an underscore and the encoded peer id. Each account therefore keeps its own
		// conversation tables with the same peer.
		String messagePrefix;
		if (isGroupMessage) {
			messagePrefix = CHAT_GROUP_MESSAGE_PREFIX;
		} else {
			messagePrefix = CHAT_MESSAGE_PREFIX;
		}

		String result = messagePrefix + formatUserId(accountId)
				+ "_" + formatUserId(userId);
		return result;
	}

	public String formatUserId(String userId) {
		return StringUtils.encodeSpecialCodes(userId);
	}

	public ArrayList<String> getAllTableNames() {
		ArrayList<String> tableNameList = new ArrayList<String>();
		// Reads sqlite_master, so the list holds every table in the database, sorted by name.
		String strSQL = "select name from Sqlite_master where type='table' order by name";
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery(strSQL, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tableNameList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return tableNameList;
	}

	/**
	 * Empties the current account's chat list table but keeps it. Drops every conversation table
	 * whose name starts with a name built from an empty peer id, in either the group or the
	 * one-to-one form.
	 */
	public void dropChatTables() {
		List<String> tableNameList = this.getAllTableNames();
		for (String tableName : tableNameList) {
			if(tableName.equals(chatTableName)){
				String sql = "delete from " + tableName;
				dbHelper.getWritableDatabase().execSQL(sql);
			}
			
			if (tableName.startsWith(buildChatTableName(true, "")) || tableName.startsWith(buildChatTableName(false, ""))) {
				String sql = "drop table " + tableName;
				dbHelper.getWritableDatabase().execSQL(sql);
			}
		}
	}

	/**
	 * 关闭数据库连接，并把单例的实例对象置为null
	 */
	public void close2() {
		// Closes the database and clears both the shared instance and this object's helper. The
		// next getInstance builds a new manager and reads the account again; the old reference
		// must not be used after this.
		dbHelper.close();
		instance = null;
		dbHelper = null;
	}

	public void resetInstance() {
		// Unlike close2, this leaves the helper open, and the next getInstance creates a second
		// helper on the same database.
		instance = null;
	}

	/**
	 * A cursor with no rows and no columns. getCount is 0, every move returns false and
	 * isAfterLast is true, so a forward loop over it ends at once. close does nothing, so closing
	 * it has no effect.
	 */
	private class EmptyCursor implements Cursor {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public int getPosition() {

			return 0;
		}

		@Override
		public boolean move(int offset) {

			return false;
		}

		@Override
		public boolean moveToPosition(int position) {

			return false;
		}

		@Override
		public boolean moveToFirst() {

			return false;
		}

		@Override
		public boolean moveToLast() {

			return false;
		}

		@Override
		public boolean moveToNext() {

			return false;
		}

		@Override
		public boolean moveToPrevious() {

			return false;
		}

		@Override
		public boolean isFirst() {

			return false;
		}

		@Override
		public boolean isLast() {

			return true;
		}

		@Override
		public boolean isBeforeFirst() {

			return false;
		}

		@Override
		public boolean isAfterLast() {

			return true;
		}

		@Override
		public int getColumnIndex(String columnName) {

			return 0;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {

			return 0;
		}

		@Override
		public String getColumnName(int columnIndex) {

			return null;
		}

		@Override
		public String[] getColumnNames() {

			return new String[0];
		}

		@Override
		public int getColumnCount() {

			return 0;
		}

		@Override
		public byte[] getBlob(int columnIndex) {

			return new byte[0];
		}

		@Override
		public String getString(int columnIndex) {

			return null;
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

		}

		@Override
		public short getShort(int columnIndex) {

			return 0;
		}

		@Override
		public int getInt(int columnIndex) {

			return 0;
		}

		@Override
		public long getLong(int columnIndex) {

			return 0;
		}

		@Override
		public float getFloat(int columnIndex) {

			return 0;
		}

		@Override
		public double getDouble(int columnIndex) {

			return 0;
		}

		@Override
		public int getType(int columnIndex) {

			return 0;
		}

		@Override
		public boolean isNull(int columnIndex) {

			return false;
		}

		@Override
		public void deactivate() {

		}

		@Override
		public boolean requery() {

			return false;
		}

		@Override
		public void close() {

		}

		@Override
		public boolean isClosed() {

			return false;
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {

		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {

		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) {

		}

		@Override
		public Uri getNotificationUri() {

			return null;
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {

			return false;
		}

		@Override
		public void setExtras(Bundle extras) {

		}

		@Override
		public Bundle getExtras() {

			return null;
		}

		@Override
		public Bundle respond(Bundle extras) {

			return null;
		}

	}
}
