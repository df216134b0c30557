/*
 * Checks strings against three anchored patterns with matches(), so the whole string must fit;
 * every method returns false for null.
 */
package com.elvitor.easylife.util;

import java.util.regex.Pattern;

/**
 * 号码格式校验
 */
public class PhoneUtil {

	/** 手机号：1 开头，第二位 3-9，共 11 位 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 电话号码：1 开头的 11 位数字 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	/** QQ号：5-11 位数字，不以 0 开头 */
	private static final Pattern QQ = Pattern.compile("^[1-9]\\d{4,10}$");

	public static boolean isMobileNumber(String number) {
		return number != null && MOBILE.matcher(number).matches();
	}

	/**
	 * PHONE accepts any second digit, so "12000000000" passes here but fails isMobileNumber.
	 */
	public static boolean isPhoneNumber(String number) {
		return number != null && PHONE.matcher(number).matches();
	}

	public static boolean isQQNumber(String number) {
		return number != null && QQ.matcher(number).matches();
	}
}
