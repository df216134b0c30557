/*
 * Supplies the corrected current time and the TOTP step length in minutes. AccountService turns
 * the interval into milliseconds for step indexing and sets the correction through
 * getTimeCorrector after reading the server time.
 */
package com.elvitor.easylife.service.session;

import android.content.Context;

/**
 * 动态密码使用的时钟：经 TimeCorrector 校正后的当前时间，加上动态密码的有效时长（时间步长，单位分钟，默认 1 分钟）。
 */
public class TotpClock {

	public static final int DEFAULT_INTERVAL_MINUTES = 1;

	private final TimeCorrector timeCorrector;
	private volatile int intervalMinutes = DEFAULT_INTERVAL_MINUTES;

	public TotpClock(Context context) {
		timeCorrector = new TimeCorrector(context);
	}

	/**
	 * 校正后的当前时间（毫秒）
	 */
	public long currentTimeMillis() {
		return timeCorrector.getCorrectedTimeMillis();
	}

	public TimeCorrector getTimeCorrector() {
		return timeCorrector;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	/**
	 * 设置动态密码的有效时长（分钟），必须大于 0
	 */
	public void setIntervalMinutes(int minutes) {
		// A zero or negative interval would give a zero or negative step length.
		if (minutes < 1) {
			throw new IllegalArgumentException("Interval must be positive: " + minutes);
		}
		intervalMinutes = minutes;
	}
}
