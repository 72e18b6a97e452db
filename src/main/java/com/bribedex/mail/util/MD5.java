/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters.
 */
package com.bribedex.mail.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密（UTF-8字节，小写十六进制）
 */
public class MD5 {
	public static String MD5Encode(String origin) {
		StringBuffer sb = new StringBuffer();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(origin.getBytes(StandardCharsets.UTF_8))) {
				// The mask turns a byte such as -1 into 255, printed "ff"; %02x pads 10 to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
