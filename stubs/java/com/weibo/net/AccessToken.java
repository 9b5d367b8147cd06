/*
 * Unlike the SDK's AccessToken, which keeps it, the constructor ignores secret.
 */
package com.weibo.net;

/**
 * Stand-in for the Sina Weibo Android SDK's AccessToken (com.weibo.net): an OAuth 2 token and its
 * expiry time in milliseconds (0 = none).
 */
public class AccessToken {
	private final String token;
	private long expiresIn;

	public AccessToken(String token, String secret) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	// seconds from now, as the sign-in redirect gives them
	public void setExpiresIn(String seconds) {
		if (seconds != null && !seconds.equals("0")) {
			setExpiresIn(System.currentTimeMillis() + Long.parseLong(seconds) * 1000);
		}
	}
}
