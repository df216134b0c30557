/*
 * Applies DES in ECB mode with PKCS5 padding to Base64 text. encrypt turns UTF-8 text into NO_WRAP
 * Base64 ciphertext and decrypt reverses it, both deriving the key through buildKey.
 * encryptWithKey forwards to encrypt, and encryptWithOldKey forwards to decrypt, so it returns
 * plaintext.
 */
package com.elvitor.easylife.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密：DES/ECB/PKCS5Padding，密钥为给定的8位字符串的 UTF-8 字节，密文为 Base64 (NO_WRAP)。
 * <ul>
 * <li>encrypt / decrypt：本地保存交换密钥时使用，密钥为本地密钥 "easylife"。</li>
 * <li>encryptWithKey：用当前交换的密钥（8位数字）加密要上送的 data。</li>
 * <li>encryptWithOldKey：换了密钥后重发排队的请求时，用旧的交换密钥取回 data 的明文，
 * 再由 encryptWithKey 用新密钥加密。</li>
 * </ul>
 */
public class DataCipher {

	public static String encrypt(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, buildKey(key));
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, buildKey(key));
		// Throws if the input is not valid Base64 or if the padding check fails, as happens with a
		// different key.
		return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
	}

	public static String encryptWithKey(String data, String key) throws Exception {
		return encrypt(data, key);
	}

	public static String encryptWithOldKey(String data, String oldKey) throws Exception {
		return decrypt(data, oldKey);
	}

	private static SecretKey buildKey(String key) throws Exception {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		// DESKeySpec uses the first 8 bytes of the key and throws if fewer than 8 are given, so a
		// key shorter than 8 UTF-8 bytes fails here.
		return keyFactory.generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
	}
}
