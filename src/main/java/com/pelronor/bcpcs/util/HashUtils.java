/*
 * Turns a digest into lowercase hex, from text or from raw bytes.
 */
package com.pelronor.bcpcs.util;

import java.security.MessageDigest;

/**
 * 摘要工具类
 */
public class HashUtils {

	/**
	 * The digest of the text's UTF-8 bytes as lowercase hex; null for an unknown algorithm.
	 */
	public static String getHash(String text, String algorithm) {
		try {
			return getHash(text.getBytes("UTF-8"), algorithm);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static String getHash(byte[] data, String algorithm) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
			// Masking with 0xff and "%02x" gives each byte exactly two digits: -1 becomes "ff" and
			// 10 becomes "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
