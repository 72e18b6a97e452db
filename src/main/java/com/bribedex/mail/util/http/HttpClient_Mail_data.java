/*
 * Serialises a parameter map into a multipart/form-data body held in memory, POSTs it with
 * HttpURLConnection and wraps the reply text in a ServerInfoMail. Every non-null entry except
 * secret becomes a form part. A String array gives one part per element, any other value gives one
 * part from its toString, and uploadFile values are paths read from disk. The encoding field
 * converts headers, field values and the reply, so it must be set before sendPostMail is called.
 */
package com.bribedex.mail.util.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 以multipart/form-data方式post邮件参数及附件
 */
public class HttpClient_Mail_data {
	private String defaultContentEncoding = "utf-8";

	public void setDefaultContentEncoding(String defaultContentEncoding) {
		this.defaultContentEncoding = defaultContentEncoding;
	}

	public ServerInfoMail sendPostMail(String url, Map<String, Object> paramMap) throws IOException {
		// A fresh boundary for each call, "----" followed by nanoTime in hex.
		String boundary = "----" + Long.toHexString(System.nanoTime());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
			// 签名密钥不发送，由sign代替
			if ("secret".equals(entry.getKey()) || entry.getValue() == null) {
				continue;
			}
			Object value = entry.getValue();
			String[] values = value instanceof String[] ? (String[]) value : new String[] { value.toString() };
			for (String v : values) {
				if (v == null) {
					continue;
				}
				StringBuffer head = new StringBuffer("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(entry.getKey()).append("\"");
				if ("uploadFile".equals(entry.getKey())) {
					// 附件：文件名去掉路径
					File file = new File(v);
					// Only the last path element is sent as the file name, so docs/r.txt arrives
					// as r.txt. The file bytes are copied raw and are not converted by the
					// encoding.
					head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					body.write(head.toString().getBytes(defaultContentEncoding));
					// A missing file throws FileNotFoundException out of this method before any
					// connection is opened.
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					in.close();
				} else {
					body.write(head.append("\r\n\r\n").append(v).toString().getBytes(defaultContentEncoding));
				}
				// Each part ends with CRLF before the next boundary line, and the closing boundary
				// adds the trailing "--".
				body.write("\r\n".getBytes(defaultContentEncoding));
			}
		}
		body.write(("--" + boundary + "--\r\n").getBytes(defaultContentEncoding));

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		body.writeTo(conn.getOutputStream());
		// 读取返回内容
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), defaultContentEncoding));
		StringBuffer sb = new StringBuffer();
		// Lines are joined with no separator, so line breaks in the reply are lost. An HTTP error
		// status makes getInputStream throw IOException.
		for (String line; (line = reader.readLine()) != null;) {
			sb.append(line);
		}
		reader.close();
		conn.disconnect();
		return new ServerInfoMail(sb.toString());
	}
}
