/*
 * Tests SendMails for parameter validation, signature calculation, transport failure and a full
 * multipart upload to a local server process. Network tests take a port that a ServerSocket has
 * just released, so nothing listens there unless the test starts a server. Results are checked
 * through their status strings: 100 for a delivered mail, 101 for invalid parameters and 104 when
 * the connection fails.
 */
package com.bribedex.mail.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SendMailsTest {
	/**
	 * Port 0 lets the OS pick a free port. The socket is closed at once, but getLocalPort still
	 * reports the number it was bound to.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Builds a valid baseline request, and each test overrides single keys. All addresses pass the
	 * email pattern.
	 */
	private static Map<String, Object> mail(int port) {
		Map<String, Object> arcMap = new HashMap<String, Object>();
		arcMap.put("entryName", "app");
		arcMap.put("subject", "sub");
		arcMap.put("content", "你好");
		arcMap.put("secret", "key");
		arcMap.put("sendMailUrl", "http://127.0.0.1:" + port + "/mail");
		arcMap.put("toAddress", new String[] { "a@b.co", "c@d.com" });
		arcMap.put("toCopyAddress", new String[] { "e@f.com" });
		return arcMap;
	}

	@Test
	public void badParametersAnswer101AndPostNothing() throws Exception {
		// Each row replaces one key: an empty subject, an address without @, a copy address
		// without a domain, and no recipients. Since nothing listens on the port, getting 101
		// rather than 104 shows that no POST was attempted.
		Object[][] bad = { { "subject", "" }, { "toAddress", new String[] { "a.b.co" } }, { "toCopyAddress", new String[] { "e@" } }, { "toAddress", null } };
		for (Object[] b : bad) {
			Map<String, Object> arcMap = mail(freePort());
			arcMap.put((String) b[0], b[1]);
			Map<String, Object> result = SendMails.sendMail(arcMap);
			assertEquals("101", result.get("status"));
			assertEquals("不合法的参数", result.get("message"));
		}
	}

	@Test
	public void signIsUpperMd5OfParametersInOrder() {
		// Port 0 is harmless because signUtil only computes. The second value covers a request
		// with no content and with a relative attachment path.
		Map<String, Object> arcMap = mail(0);
		arcMap.put("signCode", "ABC");
		arcMap.put("uploadFile", new String[] { "C:\\docs\\r.txt" });
		assertEquals("90013B6D791BA1CCDEDC76A5CD7AEE3D", SendMails.signUtil(arcMap));
		arcMap.remove("content");
		arcMap.put("uploadFile", new String[] { "docs/r.txt" });
		assertEquals("BE1070A7B035DD2BCB5AE64840CD438A", SendMails.signUtil(arcMap));
	}

	@Test
	public void transportErrorAnswers104AndMissingAttachment101() throws Exception {
		Map<String, Object> arcMap = mail(freePort());
		// The first call is expected to give 104 because the port is closed; a nonexistent
		// attachment is expected to be reported as 101 instead.
		assertEquals("104", SendMails.sendMail(arcMap).get("status"));
		arcMap.put("uploadFile", new String[] { "no/such.txt" });
		assertEquals("101", SendMails.sendMail(arcMap).get("status"));
	}

	@Test
	public void sendsMailWithAttachmentToStandIn() throws Exception {
		Path dir = Files.createTempDirectory("outbox");
		Path file = Files.write(dir.resolve("r.txt"), "附件".getBytes("UTF-8"));
		int port = freePort();
		// Runs stubs/MailServer.java in a child JVM with the same secret "key" the request uses,
		// writing into dir.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MailServer.java", "" + port, "key", dir.toString()).inheritIO().start();
		try {
			Map<String, Object> arcMap = mail(port);
			arcMap.put("uploadFile", new String[] { file.toString() });
			Map<String, Object> result = SendMails.sendMail(arcMap);
			// 等待替身启动
			for (int i = 0; i < 100 && "104".equals(result.get("status")); i++) {
				Thread.sleep(200);
				result = SendMails.sendMail(arcMap);
			}
			assertEquals("100", result.get("status"));
			// The reply's data names the subdirectory the server wrote, which must hold the mail
			// text and a byte-identical copy of the attachment.
			Path out = dir.resolve((String) result.get("data"));
			assertTrue(new String(Files.readAllBytes(out.resolve("mail.txt")), "UTF-8").contains("subject: sub"));
			assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(out.resolve("r.txt")));
		} finally {
			server.destroy();
		}
	}
}
