/*
 * Lazily created singleton that holds the app key, redirect URI, API base and token. init must run
 * before saveToken or clearToken, because both use the stored context. The token is saved together
 * with the app key, so that a key change drops it.
 */
package com.lorrazo.share.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareSession;

/**
 * Twitter session, a process-wide singleton like the Weibo one. The access token is kept in the
 * private preferences file "twitter_oauth" with the app key it was given for.
 */
public final class TwitterSession implements ShareSession {
	private static TwitterSession instance = null;

	private Context context;
	private String appKey, redirectUri, token;
	// API address; the app config "url-twitter" can point it elsewhere
	private String server;

	public static TwitterSession getInstance() {
		if (instance == null) {
			instance = new TwitterSession();
		}
		return instance;
	}

	@Override
	public final void init(Context context, String key, String secret) {
		this.context = context;
		this.appKey = key;
		// Paths such as oauth2/authorize are appended directly to server, so a configured value
		// must end with a slash.
		server = XPSService.getInstance().getConfig().getStrConfig("url-twitter");
		if (server == null) {
			server = "https://api.twitter.com/";
		}
		SharedPreferences prefs = context.getSharedPreferences("twitter_oauth", Context.MODE_PRIVATE);
		// id holds the app key the token was saved for. With no saved id, the saved token is
		// loaded and is null if none exists.
		String id = prefs.getString("id", null);
		// A token saved under another app key is dropped.
		if (id != null && !id.equals(key)) {
			// context is already set at this point, so clearToken can write to the preferences.
			clearToken();
		} else {
			token = prefs.getString("access_token", null);
		}
	}

	@Override
	public final void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	@Override
	public final boolean isLoggedIn() {
		return token != null;
	}

	final void saveToken(String token) {
		this.token = token;
		// commit writes synchronously, so the token is on disk before the sign-in is reported as
		// complete.
		context.getSharedPreferences("twitter_oauth", Context.MODE_PRIVATE).edit()
			.putString("id", appKey).putString("access_token", token).commit();
	}

	@Override
	public final void clearToken() {
		token = null;
		// Clears the memory and the stored token, and the stored key with them.
		context.getSharedPreferences("twitter_oauth", Context.MODE_PRIVATE).edit()
			.remove("id").remove("access_token").commit();
	}

	final String getRedirectUri() {
		return redirectUri;
	}

	final String getAppKey() {
		return appKey;
	}

	final String getToken() {
		return token;
	}

	final String getServer() {
		return server;
	}
}
