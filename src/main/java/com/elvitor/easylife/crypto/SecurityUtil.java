/*
 * Groups small helpers that keep no state: detecting the Xposed framework, XOR-ciphering bytes
 * with a repeating key constant, and making random numeric or alphanumeric strings.
 */
package com.elvitor.easylife.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

public class SecurityUtil {

	/*
	 * ---------------------------------------------------------------------------------------------
	 * --------------------------------------------XOR--------- ---------------------------------------
	 * ---------------------------------------------
	 */
	private static final String xorKey = "sddzswzhyx";

	public static boolean isXposedInstalled() {
        boolean isXPosedExist = false;
        try {
            // The result is true only if the system class loader can resolve the class;
            // ClassNotFoundException leaves it false.
            Class xposedClass = ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            if (xposedClass != null) {
                isXPosedExist = true;
            }
        } catch (ClassNotFoundException e) {
        }
        return isXPosedExist;
    }
	
	/**
	 * XOR is its own inverse, so the same call both encodes and decodes; null or empty input
	 * returns null, not an empty array.
	 */
	public static byte[] xorCipher(byte[] srcBytes) throws Exception {
		if(null == srcBytes || srcBytes.length == 0) {
			return null;
		}
		
		byte[] result = new byte[srcBytes.length];
		InputStream in = new ByteArrayInputStream(srcBytes);
		byte[] key = xorKey.getBytes("UTF-8");
		int len;
		int tmpLen = 0;
		byte[] bs = new byte[1024];
		while ((len = in.read(bs)) != -1) {
			// k restarts at 0 for each 1024-byte chunk, so bytes past 1024 use a key offset tied
			// to the chunk size, and changing 1024 changes the output for longer inputs.
			int k = 0;
			for (int i = 0; i < len; i++) {
				if (k >= key.length) {
					k = 0;
				}
				bs[i] = (byte) (bs[i] ^ key[k++]);
			}
			System.arraycopy(bs, 0, result, tmpLen, len);
			tmpLen += len;
		}
		in.close();
		return result;
	}

	/*
	 * ---------------------------------------------------------------------------------------------
	 * --------------------------------------------RANDOM---------- 
	 * -----------------------------------------------------------------------
	 */
    				/**
	 * 生成8位数字的随机数
	 * 
	 * @return 8位数字的随机数
	 */
	public static String randomNumber() {
		// Math.random() is in [0,1), so the value runs from 10000000 to 99999998 and always has
		// eight digits.
		return String.valueOf((int) (Math.random() * 89999999 + 10000000));
	}

	/**
	 * 生成指定长度的字符串，字符串中包含大小写字母、0~9数字
	 */
	public static String randomString(int length) {
		char[] alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		// A negative length makes this constructor throw; a length of zero yields an empty string.
		StringBuilder sb = new StringBuilder(length);
		Random random = new SecureRandom();
		for (int i = 0; i < length; i++) {
			sb.append(alphabet[random.nextInt(alphabet.length)]);
		}
		return sb.toString();
	}
}
