package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's Facebook, the client that FacebookSession keeps. It
 * keeps the app id and the sign-in, signs in through an outside sign-in activity (its answer
 * comes back through the activity result, authorizeCallback), and takes the post that
 * FacebookShare sends (method stream.publish) onto a wall held in memory.
 */
public class Facebook {
	static final int AUTHORIZE_CODE = 1001;
	/** what stream.publish posted, newest first */
	public static final ArrayList<JSONObject> wall = new ArrayList<JSONObject>();

	private final String appId;
	private String token = null;
	private long expires = 0;
	private DialogListener listener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	// keeps the token (null signs out)
	public void setAccessToken(String token) {
		this.token = token;
	}

	// keeps when the token ends (0: never)
	public void setAccessExpires(long expires) {
		this.expires = expires;
	}

	// whether a token is kept and has not ended
	public boolean isSessionValid() {
		return token != null && (expires == 0 || System.currentTimeMillis() < expires);
	}

	// the token kept
	public String getAccessToken() {
		return token;
	}

	// when the token ends
	public long getAccessExpires() {
		return expires;
	}

	// the app id it was made with
	public String getAppId() {
		return appId;
	}

	// signs in: asks the outside sign-in activity, and tells the listener its answer
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		this.listener = listener;
		// This always starts this one intent with code 1001, whereas the SDK's authorize tries the
		// Facebook app and otherwise opens a sign-in dialog, with request code 32665.
		activity.startActivityForResult(new Intent("com.facebook.android.AUTHORIZE")
			.putExtra("client_id", appId).putExtra("scope", TextUtils.join(",", permissions)), AUTHORIZE_CODE);
	}

	// takes the sign-in's answer, a token or an error, and tells the listener
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_CODE) {
			return;
		}
		String error = data == null ? null : data.getStringExtra("error");
		// Any result other than OK counts as a cancel here, so onError is never called; the SDK
		// reports a cancelled result that carries data through onError.
		if (resultCode != Activity.RESULT_OK || "access_denied".equals(error)) {
			listener.onCancel();
		} else if (error != null) {
			listener.onFacebookError(new FacebookError(error, -1));
		} else {
			setAccessToken(data.getStringExtra("access_token"));
			String seconds = data.getStringExtra("expires_in");
			setAccessExpires(seconds == null || seconds.equals("0") ? 0 : System.currentTimeMillis() + Long.parseLong(seconds) * 1000);
			listener.onComplete(data.getExtras());
		}
	}

	// answers a call that "method" names: the post's id, or an error that Util.parseJson raises
	public String request(Bundle params) throws IOException {
		// No network call is made and only stream.publish is answered, whereas the SDK sends any
		// method to its REST server.
		try {
			String method = params.getString("method");
			if (!isSessionValid()) {
				// FacebookShare reads 190 as a sign-in that is gone
				return new JSONObject().put("error_code", 190).put("error_msg", "not signed in").toString();
			} else if ("stream.publish".equals(method)) {
				JSONObject post = new JSONObject().put("post_id", appId + "_" + (wall.size() + 1))
					.put("attachment", new JSONObject(params.getString("attachment")));
				synchronized (wall) {
					wall.add(0, post);
				}
				return JSONObject.quote(post.getString("post_id"));
			}
			return new JSONObject().put("error_code", 1).put("error_msg", "the stand-in takes no call " + method).toString();
		} catch (org.json.JSONException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * The outcome of a sign-in, which FacebookLoginListener implements.
	 */
	public static interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError error);

		void onError(DialogError error);

		void onCancel();
	}
}
