package com.tencent.weibo.oauthv2;

import android.net.Uri;

/**
 * Stand-in for the Tencent Weibo SDK's OAuthV2Client (com.tencent.weibo.oauthv2): builds the
 * implicit-grant sign-in URL and reads the token the sign-in redirect hands back.
 */
public class OAuthV2Client {

	public static String generateImplicitGrantUrl(OAuthV2 oauth) {
		return Uri.parse("https://open.t.qq.com/cgi-bin/oauth2/authorize").buildUpon()
			.appendQueryParameter("client_id", oauth.getClientId())
			.appendQueryParameter("response_type", "token")
			.appendQueryParameter("redirect_uri", oauth.getRedirectUri()).build().toString();
	}

	/** "access_token=..&expires_in=..&openid=..&openkey=.." into oauth; true when token and openid came. */
	public static boolean parseAccessTokenAndOpenId(String response, OAuthV2 oauth) {
		Uri values = Uri.parse("?" + response);
		oauth.setAccessToken(values.getQueryParameter("access_token"));
		oauth.setExpiresIn(values.getQueryParameter("expires_in"));
		oauth.setOpenid(values.getQueryParameter("openid"));
		oauth.setOpenkey(values.getQueryParameter("openkey"));
		oauth.setStatus(oauth.getAccessToken() != null && oauth.getOpenid() != null ? 0 : 2);
		return oauth.getStatus() == 0;
	}
}
