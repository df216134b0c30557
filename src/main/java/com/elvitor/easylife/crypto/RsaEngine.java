/*
 * Holds one RSA public key parsed from Base64 X.509 bytes and uses it with PKCS#1 padding both to
 * encrypt and to decrypt data produced with the matching private key. setPublicKey must be called
 * first; until then both operations throw.
 */
package com.elvitor.easylife.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥操作：公钥为 Base64 编码的 X.509 (SubjectPublicKeyInfo) 字符串；
 * 加解密均为 RSA/ECB/PKCS1Padding，密文为 Base64 (NO_WRAP)。
 */
public class RsaEngine {

	private PublicKey publicKey;

	public void setPublicKey(String publicKeyStr) throws Exception {
		byte[] keyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// A malformed or non-RSA key throws here and leaves any previously loaded key in place.
		publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
	}

	/**
	 * 用公钥加密，返回 Base64 (NO_WRAP) 密文。
	 */
	public String encrypt(String plainText) throws Exception {
		if (publicKey == null) {
			throw new Exception("公钥未加载");
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, for example
		// 117 bytes for a 1024-bit key; longer UTF-8 input makes doFinal throw.
		byte[] output = cipher.doFinal(plainText.getBytes("UTF-8"));
		return Base64.encodeToString(output, Base64.NO_WRAP);
	}

	/**
	 * 用公钥解开服务端私钥加密的 Base64 密文，返回 UTF-8 明文。
	 */
	public String decrypt(String encryptStr) throws Exception {
		if (publicKey == null) {
			throw new Exception("公钥未加载");
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] output = cipher.doFinal(Base64.decode(encryptStr, Base64.DEFAULT));
		return new String(output, "UTF-8");
	}
}
