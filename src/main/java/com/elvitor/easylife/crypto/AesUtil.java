package com.elvitor.easylife.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密：AES/ECB/PKCS5Padding，密钥为 key 的 UTF-8 字节（SecurityUtil.randomString(16) 生成的16位即 AES-128）。
 * 结果为原始字节，由调用方 Base64 编码后作为 rsaData 上送。
 */
public class AesUtil {

	public static byte[] encrypt(String data, String key) throws Exception {
		// The key must be 16, 24 or 32 UTF-8 bytes, or init throws. Non-ASCII characters take
		// several bytes each.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		return cipher.doFinal(data.getBytes("UTF-8"));
	}
}
