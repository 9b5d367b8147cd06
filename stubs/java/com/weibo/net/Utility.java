/*
 * Unlike the SDK's Utility, which keeps the header factory to sign later requests,
 * setAuthorization here does nothing.
 */
package com.weibo.net;

import android.os.Bundle;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stand-in for the Sina Weibo Android SDK's Utility (com.weibo.net): URL encoding and parsing.
 */
public class Utility {

	public static String encodeUrl(WeiboParameters params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.keys.size(); i++) {
			sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(params.keys.get(i)))
				.append('=').append(URLEncoder.encode(String.valueOf(params.values.get(i))));
		}
		return sb.toString();
	}

	/** The query and the fragment parameters of url, e.g. "cb?a=1#access_token=t" gives a and access_token. */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int start = url.indexOf('?') >= 0 ? url.indexOf('?') : url.indexOf('#');
		if (start >= 0) {
			for (String pair : url.substring(start + 1).split("[&#]")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.putString(URLDecoder.decode(pair.substring(0, eq)), URLDecoder.decode(pair.substring(eq + 1)));
				}
			}
		}
		return values;
	}

	// requests are signed with the token parameter alone
	public static void setAuthorization(Oauth2AccessTokenHeader header) {
	}
}
