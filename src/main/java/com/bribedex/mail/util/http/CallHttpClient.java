/*
 * Posts a parameter map to a URL through HttpClient_Mail_data with UTF-8 as the default encoding
 * and returns the response content. An IOException is turned into a JSON error string instead of
 * being thrown.
 */
package com.bribedex.mail.util.http;

import com.bribedex.mail.send.MailUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 发送post请求并且获取返回信息
 */
public class CallHttpClient {
	private static Log LOGGER = LogFactory.getLog(CallHttpClient.class);

	public static String callPostMail(String url, Map<String, Object> paramMap) {
		// 创建POST请求对象
		HttpClient_Mail_data httpClient = new HttpClient_Mail_data();
		httpClient.setDefaultContentEncoding("utf-8");
		// 发送POST请求并接收返回内容
		String ret = "";
		try {
			ServerInfoMail serverInfo = httpClient.sendPostMail(url, paramMap);
			ret = serverInfo.getContent();
		} catch (IOException e) {
			Map<String, Object> map = new HashMap<String, Object>();
			// FileNotFoundException maps to status 101, any other IOException to 104, with the
			// exception text as message.
			if (e instanceof FileNotFoundException) {
				map.put("status", "101");
			} else {
				map.put("status", "104");
			}
			map.put("message", e.getMessage());
			ret = MailUtils.MapToJson(map).toString();
			LOGGER.error("[send-mail-client] post请求异常 " + e.getMessage());
		}
		return ret;
	}
}
