/*
 * Static helpers for building and sending a mail request. They keep no state except immutable
 * constants and one shared Random, and the POST itself is handed to CallHttpClient.
 */
package com.bribedex.mail.send;

import com.bribedex.mail.util.http.CallHttpClient;

import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

/**
 * 邮件发送工具
 */
public class MailUtils {
	private static final String BASE = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Random RANDOM = new Random();

	/** 生成指定长度的随机字符串（字母和数字） */
	public static String getRandomStringByLength(int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// Each pick is uniform over the 36 characters; a length of zero or less returns an
			// empty string.
			sb.append(BASE.charAt(RANDOM.nextInt(BASE.length())));
		}
		return sb.toString();
	}

	/** 校验邮箱格式 */
	public static boolean checkEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	/** post邮件参数及附件，返回应答 */
	public static String executeHttpsPostMail(String url, Map<String, Object> paramMap) {
		return CallHttpClient.callPostMail(url, paramMap);
	}

	public static JSONObject MapToJson(Map<String, Object> map) {
		return JSONObject.fromObject(map);
	}
}
