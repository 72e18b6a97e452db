package com.bribedex.mail.send;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SendMailsTest {
	private static String deadUrl() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/mail";
	}

	private static Map<String, Object> mail(String url) {
		Map<String, Object> arcMap = new HashMap<String, Object>();
		arcMap.put("entryName", "app");
		arcMap.put("subject", "sub");
		arcMap.put("content", "你好");
		arcMap.put("secret", "key");
		arcMap.put("sendMailUrl", url);
		arcMap.put("toAddress", new String[] { "a@b.co", "c@d.com" });
		arcMap.put("toCopyAddress", new String[] { "e@f.com" });
		return arcMap;
	}

	@Test
	public void badParametersAnswer101AndPostNothing() throws Exception {
		Object[][] bad = { { "subject", "" }, { "toAddress", new String[] { "a.b.co" } }, { "toCopyAddress", new String[] { "e@" } }, { "toAddress", null } };
		for (Object[] b : bad) {
			Map<String, Object> arcMap = mail(deadUrl());
			arcMap.put((String) b[0], b[1]);
			Map<String, Object> result = SendMails.sendMail(arcMap);
			assertEquals("101", result.get("status"));
			assertEquals("不合法的参数", result.get("message"));
		}
	}

	@Test
	public void signIsUpperMd5OfParametersInOrder() {
		Map<String, Object> arcMap = mail("");
		arcMap.put("signCode", "ABC");
		arcMap.put("uploadFile", new String[] { "C:\\docs\\r.txt" });
		assertEquals("90013B6D791BA1CCDEDC76A5CD7AEE3D", SendMails.signUtil(arcMap));
		arcMap.remove("content");
		assertEquals("BE1070A7B035DD2BCB5AE64840CD438A", SendMails.signUtil(arcMap));
	}

	@Test
	public void transportErrorAnswers104AndMissingAttachment101() throws Exception {
		Map<String, Object> arcMap = mail(deadUrl());
		assertEquals("104", SendMails.sendMail(arcMap).get("status"));
		arcMap.put("uploadFile", new String[] { "no/such.txt" });
		Map<String, Object> result = SendMails.sendMail(arcMap);
		assertEquals("101", result.get("status"));
		assertEquals("no/such.txt (No such file or directory)", result.get("message"));
	}
}
