/*
 * Wraps an RsaEngine loaded with a public key for one-shot encrypt and decrypt calls, and builds a
 * new engine on every call.
 */
package com.elvitor.easylife.crypto;

public class RsaUtil {	
	public static RsaEngine loadPublicKey(String pkey){
		RsaEngine rsaEngine = new RsaEngine();
		// A null, empty or unloadable key still yields an engine, just with no key set.
		if (pkey == null || pkey.equals(""))
			return rsaEngine;
		try {
			rsaEngine.setPublicKey(pkey);
			System.out.println("加载公钥成功");
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("加载公钥失败");
		}
		return rsaEngine;
	}
	
	public static String encrypt(String pkey, String plainText) throws Exception{
		RsaEngine rsaEngine = loadPublicKey(pkey);
		return rsaEngine.encrypt(plainText);
	}
	
	public static String decrypt(String publicKey, String encryptStr) {		
		RsaEngine rsaEngine = loadPublicKey(publicKey);
		try {
			return rsaEngine.decrypt(encryptStr);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("解密失败");
		}
		// Callers get "" whenever decryption throws, while encrypt lets exceptions through.
		return "";
	}
}
