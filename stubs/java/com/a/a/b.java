package com.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the obfuscated Facebook Android SDK's b (the Facebook client). It keeps the app id
 * and the session, signs in through an outside sign-in activity
 * (its answer comes back through the activity result, a(int, int, Intent)), and answers the old
 * REST call stream.publish by keeping the post on a wall held in memory instead of Facebook.
 */
public class b {
	static final int AUTHORIZE_CODE = 1001;
	/** what stream.publish posted, newest first */
	public static final ArrayList<JSONObject> wall = new ArrayList<JSONObject>();

	private final String appId;
	private String token = null;
	private long expires = 0;
	private d listener;

	public b(String appId) {
		this.appId = appId;
	}

	// setAccessToken
	public void a(String token) {
		this.token = token;
	}

	// setAccessExpires
	public void a(long expires) {
		this.expires = expires;
	}

	// isSessionValid
	public boolean a() {
		return token != null && (expires == 0 || System.currentTimeMillis() < expires);
	}

	// getAccessToken
	public String b() {
		return token;
	}

	// getAccessExpires
	public long c() {
		return expires;
	}

	// getAppId
	public String d() {
		return appId;
	}

	// authorize: asks the outside sign-in activity
	public void a(Activity activity, String[] permissions, d listener) {
		this.listener = listener;
		activity.startActivityForResult(new Intent("com.a.a.AUTHORIZE")
			.putExtra("client_id", appId).putExtra("scope", TextUtils.join(",", permissions)), AUTHORIZE_CODE);
	}

	// authorizeCallback: the sign-in's answer, a token or an error
	public void a(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_CODE) {
			return;
		}
		String error = data == null ? null : data.getStringExtra("error");
		if (resultCode != Activity.RESULT_OK || "access_denied".equals(error)) {
			listener.a();
		} else if (error != null) {
			listener.a(new e(error, -1));
		} else {
			a(data.getStringExtra("access_token"));
			String seconds = data.getStringExtra("expires_in");
			a(seconds == null || seconds.equals("0") ? 0 : System.currentTimeMillis() + Long.parseLong(seconds) * 1000);
			listener.a(data.getExtras());
		}
	}

	// request: the old REST API, "method" names the call
	public String a(Bundle params) throws IOException {
		try {
			String method = params.getString("method");
			if (!a()) {
				return new JSONObject().put("error_code", 190).put("error_msg", "Invalid OAuth 2.0 Access Token").toString();
			} else if ("stream.publish".equals(method)) {
				JSONObject post = new JSONObject().put("post_id", appId + "_" + (wall.size() + 1))
					.put("attachment", new JSONObject(params.getString("attachment")));
				synchronized (wall) {
					wall.add(0, post);
				}
				return JSONObject.quote(post.getString("post_id"));
			}
			return new JSONObject().put("error_code", 3).put("error_msg", "Unknown method").toString();
		} catch (org.json.JSONException ex) {
			throw new IOException(ex);
		}
	}
}
