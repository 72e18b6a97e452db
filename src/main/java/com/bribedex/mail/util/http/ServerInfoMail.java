/*
 * Holds the reply body text that sendPostMail read from the server.
 */
package com.bribedex.mail.util.http;

/**
 * 邮件服务端返回信息
 */
public class ServerInfoMail {
	private String content;

	public ServerInfoMail(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
