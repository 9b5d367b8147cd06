package com.weibo.net;

/**
 * Stand-in for the Sina Weibo Android SDK's WeiboException (com.weibo.net): an API error with the
 * Weibo error_code.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public WeiboException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
