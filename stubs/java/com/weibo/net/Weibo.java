/*
 * Unlike the SDK's Weibo, request sends no HTTP: it ignores context, method and token and hands
 * the path after SERVER to WeiboStore.
 */
package com.weibo.net;

import android.content.Context;

/**
 * Stand-in for the Sina Weibo Android SDK's Weibo client (com.weibo.net.Weibo). It keeps the app
 * key and the access token as the SDK does; its API requests are answered by WeiboStore, an
 * in-memory Weibo, instead of the Sina servers.
 */
public class Weibo {
	public static String SERVER = "https://api.weibo.com/2/";
	public static String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";

	private static Weibo instance = null;
	private static String appKey = null;
	private AccessToken accessToken = null;

	public static Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public static String getAppKey() {
		return appKey;
	}

	public void setupConsumerConfig(String key, String secret) {
		appKey = key;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.getToken() != null && accessToken.getToken().length() > 0
			&& (accessToken.getExpiresIn() == 0 || System.currentTimeMillis() < accessToken.getExpiresIn());
	}

	/** The API named by url, e.g. SERVER + "statuses/update.json", done on the in-memory Weibo. */
	public String request(Context context, String url, WeiboParameters params, String httpMethod,
			AccessToken token) throws WeiboException {
		return WeiboStore.call(url.substring(SERVER.length()), params);
	}
}
