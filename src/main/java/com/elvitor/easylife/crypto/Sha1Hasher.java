/*
 * Computes SHA-1 digests of a string or a byte array, returning the 20-byte hash, or null if the
 * runtime lacks SHA-1.
 */
package com.elvitor.easylife.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {
	public static byte[] sha1(String str){
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// getBytes() uses the platform default charset, so the same text can hash differently
			// on devices with different defaults.
			digest.update(str.getBytes());
			byte[] bytes = digest.digest();
			return bytes;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static byte[] sha1(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(bytes);
			byte[] hashBytes = digest.digest();
			return hashBytes;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
