/*
 * Converts a gesture string to and from its stored form by passing its bytes through
 * SecurityUtil.xorCipher and Base64. Both directions call the same xorCipher, so decrypt recovers
 * the input only because that call undoes itself.
 */
package com.elvitor.easylife.crypto;

import android.util.Base64;

/**
 * 手势密码的本地保存格式：手势串的 UTF-8 字节经 SecurityUtil.xorCipher 异或后 Base64 (NO_WRAP)，
 * 存入 GesPwdBean.gesPwd；encrypt 供设置手势的界面写入，decrypt 供验证界面读出。
 */
public class GestureCipher {

	public static String encrypt(String gesture) {
		try {
			return Base64.encodeToString(SecurityUtil.xorCipher(gesture.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure yields an empty string rather than an exception.
		return "";
	}

	/**
	 * 解不开（为空或格式不对）时返回空串。
	 */
	public static String decrypt(String encrypted) {
		try {
			return new String(SecurityUtil.xorCipher(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
