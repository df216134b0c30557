/*
 * Holds one process-wide AccountDatabase, TotpClock and AccountService. init creates them lazily,
 * and synchronized getters read them; the getters return null until init has run. setTotpClock
 * swaps the clock and rebuilds the service so that the two stay paired.
 */
package com.elvitor.easylife.service.session;

import android.content.Context;

/**
 * 动态密码的共享对象：账户库、时钟和动态密码服务，init 后全局使用。
 */
public class SessionManager {

	private static AccountDatabase accountDb;
	private static TotpClock totpClock;
	private static AccountService accountService;

	/**
	 * 第一次调用时建立账户库、时钟和服务，之后的调用不再重建。
	 */
	public static synchronized void init(Context context) {
		// The application context is preferred so that these static objects do not keep an
		// Activity alive.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (accountDb == null) {
			accountDb = new AccountDatabase(appContext);
		}
		if (totpClock == null) {
			totpClock = new TotpClock(appContext);
		}
		if (accountService == null) {
			accountService = new AccountService(accountDb, totpClock);
		}
	}

	public static synchronized AccountDatabase getAccountDb() {
		return accountDb;
	}

	public static synchronized AccountService getAccountService() {
		return accountService;
	}

	public static synchronized TotpClock getTotpClock() {
		return totpClock;
	}

	/**
	 * 换用另一个时钟，动态密码服务随之改用它。
	 */
	public static synchronized void setTotpClock(TotpClock clock) {
		totpClock = clock;
		// The new service reuses the current accountDb, which is still null if init never ran.
		accountService = new AccountService(accountDb, clock);
	}
}
