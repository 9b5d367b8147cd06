/*
 * Holds the one OAuthV2 credential object shared by the API and login classes, and mirrors it to
 * the private "tencentweibo" preferences file. init must run before any other method, because it
 * creates the OAuthV2 object and stores the context that saveSession and clearSession use.
 * setRedirectUri affects the credentials only if called before init.
 */
package com.lorrazo.share.tencent;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.lorrazo.share.ShareSession;

public final class TencentSession implements ShareSession {
	private Context context;
	private OAuthV2 oauth;
	private String redirectUri;
	private static TencentSession instance = null;

	/**
	 * Creates the shared instance on first use. Every later call returns that same object.
	 */
	public static TencentSession getInstance() {
		if (instance == null) {
			instance = new TencentSession();
		}
		return instance;
	}
	
	/**
	 * The client id is stored with the token fields so that init can detect a change of app key.
	 * commit writes synchronously.
	 */
	private void saveSession() {
		SharedPreferences prefs = context.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("id", oauth.getClientId());
		editor.putString("token", oauth.getAccessToken());
		editor.putString("expires", oauth.getExpiresIn());
		editor.putString("openid", oauth.getOpenid());
		editor.putString("openkey", oauth.getOpenkey());
		editor.commit();
	}
	
	@Override
	public final void init(Context ctx, String key, String secret) {
		context = ctx;
		oauth = new OAuthV2(redirectUri);
		oauth.setClientId(key);
		oauth.setClientSecret(secret);
		SharedPreferences prefs = ctx.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE);
		String appkey = prefs.getString("id", null);
		if (appkey != null && !appkey.equals(key)) {
			// 保存的APP KEY与当前不同, 清除会话
			clearSession();
			return;
		}
		String token = prefs.getString("token", null);
		String expires = prefs.getString("expires", null);
		String openid = prefs.getString("openid", null);
		String openkey = prefs.getString("openkey", null);
		// If any of the four saved fields is missing, nothing is restored and the session stays
		// logged out. Restored credentials get status 0, the same value onAuthorized accepts.
		if (token != null && expires != null && openid != null
                && openkey != null) {
			oauth.setAccessToken(token);
			oauth.setExpiresIn(expires);
			oauth.setOpenid(openid);
			oauth.setOpenkey(openkey);
			oauth.setStatus(0);
		}
	}

	@Override
	public final void setRedirectUri(String url) {
		redirectUri = url;
	}
	
	@Override
	public final boolean isLoggedIn() {
		String token = oauth.getAccessToken();
		// A null token, or one of length 0 or 1, counts as logged out.
		return (token != null && token.length() > 1);
	}
	
	public final boolean onAuthorized(OAuthV2 oauth) {
		this.oauth = oauth;
		// 状态 0 表示认证通过
		if (oauth.getStatus() == 0) {
			saveSession();
			return true;
		} else {
			clearSession();
			return false;
		}
		
	}
	
	@Override
	public final void clearSession() {
		// Only the in-memory token is reset; openid, openkey and the other OAuthV2 fields keep
		// their values. isLoggedIn checks the token alone.
		oauth.setAccessToken(null);
		SharedPreferences prefs = context.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("id");
		editor.remove("token");
		editor.remove("expires");
		editor.remove("openid");
		editor.remove("openkey");
		editor.commit();
	}
	
	public final boolean parseAuthResponse(String response) {
		// Preferences are written only when this call reports success. On failure, nothing is
		// saved.
		boolean ok = OAuthV2Client.parseAccessTokenAndOpenId(response, oauth);
		if (ok) {
			// 认证成功，来保存用户登录信息
			saveSession();
		}
		return ok;
	}
	
	public final OAuthV2 getOauth() {
		return oauth;
	}
}
