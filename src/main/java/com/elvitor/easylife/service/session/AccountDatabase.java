/*
 * Stores one-time-password accounts in a private SQLite table keyed by account name, which the
 * constructor creates if it is absent. Each getter reads one column through query and returns the
 * first row's value, or null when the name is unknown. update rewrites the row found under the old
 * name or inserts a new one, and incrementCounter bumps the counter inside SQL.
 */
package com.elvitor.easylife.service.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 动态密码账户库 (SQLite)：按账户名保存种子、类型、计数器（HOTP 用）和账户序号（二维码中的用户ID部分）。
 */
public class AccountDatabase {

	private static final String DATABASE_NAME = "otp_accounts.db";
	private static final String TABLE_NAME = "accounts";
	private static final String NAME_COLUMN = "name";
	private static final String SECRET_COLUMN = "secret";
	private static final String TYPE_COLUMN = "type";
	private static final String COUNTER_COLUMN = "counter";
	private static final String ACCOUNT_CODE_COLUMN = "account_code";

	/**
	 * 动态密码类型：TOTP 按时间步长，HOTP 按计数器
	 */
	public enum AccountType {
		TOTP(0), HOTP(1);

		public final int value;

		AccountType(int value) {
			this.value = value;
		}

		/**
		 * Linear search over the constants; an unknown stored value gives null, so getType can
		 * return null even for an existing account.
		 */
		public static AccountType fromValue(int value) {
			for (AccountType type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			return null;
		}
	}

	private final SQLiteDatabase database;

	public AccountDatabase(Context context) {
		database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS makes the constructor safe to run on every launch, and name as the primary
		// key allows one row per account name.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ NAME_COLUMN + " TEXT PRIMARY KEY NOT NULL, "
				+ SECRET_COLUMN + " TEXT NOT NULL, "
				+ TYPE_COLUMN + " INTEGER NOT NULL, "
				+ COUNTER_COLUMN + " INTEGER DEFAULT 0, "
				+ ACCOUNT_CODE_COLUMN + " TEXT)");
	}

	/**
	 * 账户序号；没有该账户时为 null
	 */
	public String getAccountIndex(String name) {
		return getString(name, ACCOUNT_CODE_COLUMN);
	}

	/**
	 * 种子；没有该账户时为 null
	 */
	public String getSecret(String name) {
		return getString(name, SECRET_COLUMN);
	}

	/**
	 * 类型；没有该账户时为 null
	 */
	public AccountType getType(String name) {
		Cursor cursor = query(name, TYPE_COLUMN);
		try {
			if (cursor.moveToFirst()) {
				return AccountType.fromValue(cursor.getInt(0));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 计数器；没有该账户时为 null
	 */
	public Integer getCounter(String name) {
		Cursor cursor = query(name, COUNTER_COLUMN);
		try {
			if (cursor.moveToFirst()) {
				// The counter column defaults to 0 on insert, so a newly inserted account reads
				// back 0 rather than null.
				return cursor.getInt(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public void incrementCounter(String name) {
		// Increments in a single SQL statement so the read-modify-write happens inside the
		// database; an unknown name matches no row and changes nothing.
		database.execSQL("UPDATE " + TABLE_NAME + " SET " + COUNTER_COLUMN + " = " + COUNTER_COLUMN + " + 1 WHERE "
				+ NAME_COLUMN + " = ?", new Object[] { name });
	}

	/**
	 * 保存账户：已有 oldName 的记录时改写它（可同时改名为 name），否则新增一条。
	 * counter 为 null 时保留原计数器（新增时为 0）。
	 */
	public void update(String name, String secret, String oldName, AccountType type, Integer counter, String accountCode) {
		ContentValues values = new ContentValues();
		values.put(NAME_COLUMN, name);
		values.put(SECRET_COLUMN, secret);
		// type must not be null, since its value field is read directly.
		values.put(TYPE_COLUMN, type.value);
		values.put(ACCOUNT_CODE_COLUMN, accountCode);
		if (counter != null) {
			values.put(COUNTER_COLUMN, counter);
		}
		// The row is matched by oldName, so passing a new name renames the account in the same
		// write.
		int updated = database.update(TABLE_NAME, values, NAME_COLUMN + " = ?", new String[] { oldName });
		// Zero updated rows means there is no account under oldName, so the values are inserted
		// under the new name. If that name already exists, the primary key makes insert return -1
		// instead of throwing, and nothing is saved.
		if (updated == 0) {
			database.insert(TABLE_NAME, null, values);
		}
	}

	private String getString(String name, String column) {
		Cursor cursor = query(name, column);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	private Cursor query(String name, String column) {
		// The name is bound as a selection argument rather than concatenated, so quotes in account
		// names need no escaping.
		return database.query(TABLE_NAME, new String[] { column }, NAME_COLUMN + " = ?", new String[] { name },
				null, null, null);
	}
}
