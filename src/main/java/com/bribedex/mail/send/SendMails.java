/*
 * Builds and sends a signed mail request. sendMail stamps the parameter map with a random
 * 32-character uppercase signCode and runs verify. If that passes, it adds an MD5 "sign" computed
 * by signUtil and posts the whole map to sendMailUrl. The JSON reply becomes a map with status,
 * message and optional data. The per-thread message holder carries verify's failure reason back
 * into sendMail, so both must run on the same thread.
 */
package com.bribedex.mail.send;

import com.bribedex.mail.util.MD5;
import com.bribedex.mail.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendMails {
	private static final Log LOGGER = LogFactory.getLog(SendMails.class);
	/**
	 * Per-thread status text: verify clears or sets it and sendMail reads it afterwards, so
	 * concurrent callers never read each other's reasons.
	 */
	private static final ThreadLocal<String> message = new ThreadLocal<String>();

	/**
	 * 
	 * @param arcMap
	 *            ${content},${subject},${toAddress},${toCopyAddress},${
	 *            uploadFile},${entryName},${secret},${sendMailUrl}
	 */

	public static Map<String, Object> sendMail(Map<String, Object> arcMap) throws Exception {
		String status = "";
		String data = "";
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// 生成32位 随机数
		String signCode = MailUtils.getRandomStringByLength(32).toUpperCase();
		// Stored before verify because verify rejects a map without signCode, and signUtil puts it
		// into the signed string.
		arcMap.put("signCode", signCode);
		if (verify(arcMap)) {
			// 参数拼接 signCode ,然后签名 生成签名sign
			String sign = signUtil(arcMap);
			arcMap.put("sign", sign);
			String ret = MailUtils.executeHttpsPostMail(StringUtils.safeToString(arcMap.get("sendMailUrl")), arcMap);
			if (!StringUtils.isEmpty(ret)) {
				JSONObject jsonObject = JSONObject.fromObject(ret);
				status = jsonObject.getString("status");
				message.set(jsonObject.getString("message"));
				if (jsonObject.has("data")) {
					data = jsonObject.getString("data");
				}
			} else {
				status = "103";
				message.set("发送失败");
			}
		} else {
			// Logs verify's specific reason before it is replaced by the generic text for status
			// 101.
			LOGGER.info("[send-mail-client] 邮件参数验证失败:" + message.get());
			status = "101";
			message.set("不合法的参数");
		}
		resultMap.put("status", status);
		resultMap.put("message", message.get());
		if (!StringUtils.isEmpty(data)) {
			resultMap.put("data", data);
			// data is reused as a log suffix only after the raw value has gone into the result
			// map.
			data = ",data=" + data;
		}
		LOGGER.info("[send-mail-client] 邮件发送返回参数信息：status=" + status + ",message=" + message.get() + data);
		return resultMap;
	}

	/**
	 * 签名算法 拼接获得排序后的参数，以&key=param为拼接规则，在尾部拼接secret=XXX(md5加密密钥)
	 * 
	 * @param arcMap
	 *            ${content},${subject},${toAddress},${toCopyAddress},${uploadFile
	 *            },${entryName},${secret},${sendMailUrl}
	 */

	public static String signUtil(Map<String, Object> arcMap) {
		StringBuffer sb = new StringBuffer();
		if (!StringUtils.isEmpty(StringUtils.safeToString(arcMap.get("content")))) {
			sb = sb.append("content=").append(StringUtils.safeToString(arcMap.get("content"))).append("&entryName=").append(StringUtils.safeToString(arcMap.get("entryName")))
					.append("&signCode=").append(StringUtils.safeToString(arcMap.get("signCode"))).append("&subject=").append(StringUtils.safeToString(arcMap.get("subject")));
		} else {
			sb = sb.append("entryName=").append(StringUtils.safeToString(arcMap.get("entryName"))).append("&signCode=").append(StringUtils.safeToString(arcMap.get("signCode")))
					.append("&subject=").append(StringUtils.safeToString(arcMap.get("subject")));
		}

		// Relies on verify having already ensured toAddress is a non-empty String array.
		String[] toAddress = (String[]) arcMap.get("toAddress");
		sb = sb.append("&toAddress=");
		for (int i = 0; i < toAddress.length; i++) {
			sb = sb.append(toAddress[i]);
		}

		String[] toCopyAddress = (String[]) arcMap.get("toCopyAddress");
		if (toCopyAddress != null && toCopyAddress.length > 0) {
			for (int i = 0; i < toCopyAddress.length; i++) {
				if (toCopyAddress[i] != null) {
					if (i == 0) {
						sb = sb.append("&toCopyAddress=");
					}
					sb = sb.append(toCopyAddress[i]);
				}
			}
		}
		String[] uploadFile = (String[]) arcMap.get("uploadFile");
		// 拼接上传文件名（去掉路径）
		if (uploadFile != null && uploadFile.length > 0) {
			for (int i = 0; i < uploadFile.length; i++) {
				if (uploadFile[i] != null) {
					if (i == 0) {
						sb = sb.append("&uploadFileName=");
					}
					// Keeps only the text after the last backslash or slash, e.g. C:\dir/a.pdf
					// becomes a.pdf. With neither present, max is -1 and the whole name is kept.
					String uploadFileName = uploadFile[i].substring(Math.max(uploadFile[i].lastIndexOf("\\"), uploadFile[i].lastIndexOf("/")) + 1);
					sb = sb.append(uploadFileName);
				}
			}
		}

		sb = sb.append("&secret=").append(StringUtils.safeToString(arcMap.get("secret")));
		// 日志中不输出签名密钥
		LOGGER.info("[send-mail-client] 签名参数：" + sb.substring(0, sb.lastIndexOf("&secret=")) + "&secret=******");
		// Uppercased MD5.MD5Encode result over the full string, secret included.
		String sign = MD5.MD5Encode(sb.toString()).toUpperCase();
		return sign;
	}

	/**
	 * 验证参数合法性
	 */
	public static boolean verify(Map<String, Object> arcMap) {
		// Checks run in a fixed order and stop at the first failure, leaving that reason in
		// message. Resetting it first keeps a previous call's text from leaking.
		boolean flag = true;
		message.set("");
		// 验证调用端标识|主题|签名密钥|邮件请求URL|signCode 随机数判空
		if (StringUtils.isEmpty(StringUtils.safeToString(arcMap.get("entryName")))) {
			message.set("邮件调用端标识不能为空");
			return false;
		}

		if (StringUtils.isEmpty(StringUtils.safeToString(arcMap.get("subject")))) {
			message.set("邮件主题不能为空");
			return false;
		}

		if (StringUtils.isEmpty(StringUtils.safeToString(arcMap.get("secret")))) {
			message.set("邮件签名秘钥不能为空");
			return false;
		}

		if (StringUtils.isEmpty(StringUtils.safeToString(arcMap.get("sendMailUrl")))) {
			message.set("邮件服务端请求链接不能为空");
			return false;
		}

		if (StringUtils.isEmpty(StringUtils.safeToString(arcMap.get("signCode")))) {
			message.set("邮件签名随机数不能为空");
			return false;
		}
		// 验证邮件收件人邮箱
		if (arcMap.get("toAddress") != null) {
			String[] toAddress = (String[]) arcMap.get("toAddress");
			if (toAddress != null && toAddress.length > 0) {
				for (int i = 0; i < toAddress.length; i++) {
					if (toAddress[i] == null || !MailUtils.checkEmail(toAddress[i])) {
						message.set("收件人邮箱格式错误");
						return false;
					}
				}
			} else {
				message.set("邮件收件人不能为空");
				return false;
			}
		} else {
			message.set("邮件收件人不能为空");
			return false;
		}

		// 验证邮件抄送人邮箱
		if (arcMap.get("toCopyAddress") != null) {
			String[] toCopyAddress = (String[]) arcMap.get("toCopyAddress");
			if (toCopyAddress != null && toCopyAddress.length > 0) {
				for (int i = 0; i < toCopyAddress.length; i++) {
					if (toCopyAddress[i] == null || !MailUtils.checkEmail(toCopyAddress[i])) {
						message.set("抄送人邮箱格式错误");
						return false;
					}
				}
			}
		}
		return flag;
	}
}
