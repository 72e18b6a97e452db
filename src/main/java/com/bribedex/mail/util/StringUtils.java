/*
 * Null-tolerant helpers: null prints as "" and counts as empty.
 */
package com.bribedex.mail.util;

/**
 * 字符串工具
 */
public class StringUtils {
	public static String safeToString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
