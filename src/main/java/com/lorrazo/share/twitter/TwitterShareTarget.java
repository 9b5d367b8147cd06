/*
 * Share handler for Twitter. login clears the old token and opens AuthDialog, whose page comes
 * from getLoginUrl; the redirect reaches onComplete, which saves the token and resumes the share
 * through the listener. send then posts the text with that token and turns HTTP and parse errors
 * into XException codes.
 */
package com.lorrazo.share.twitter;

import android.content.Intent;
import android.net.Uri;

import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.LoginDialogListener;
import com.lorrazo.share.ShareHandler;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Twitter share handler: signs in through AuthDialog (the token comes back in the redirect URL)
 * and posts the text as a tweet.
 */
public final class TwitterShareTarget extends ShareHandler implements LoginDialogListener {
	final TwitterSession session = TwitterSession.getInstance();

	@Override
	public final boolean canShare() {
		// Sharing is possible exactly while a token is held.
		return session.isLoggedIn();
	}

	@Override
	public final String getLoginUrl() {
		// response_type=token asks for the token in the redirect's fragment, which onComplete
		// reads; appendQueryParameter encodes each value.
		return Uri.parse(session.getServer() + "oauth2/authorize").buildUpon()
			.appendQueryParameter("client_id", session.getAppKey())
			.appendQueryParameter("response_type", "token")
			.appendQueryParameter("redirect_uri", session.getRedirectUri()).build().toString();
	}

	@Override
	public final void login() {
		// The token is cleared first, so a cancelled or failed sign-in leaves none behind.
		session.clearToken();
		new AuthDialog(context, this, session.getRedirectUri(), this).show();
	}

	@Override
	public final void handleResult(int requestCode, int resultCode, Intent data) {
		// sign-in never goes through another activity
	}

	@Override
	public final void send() throws XException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(session.getServer() + "2/tweets").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Sends the token as a bearer header; the body is the JSON object with a single text
			// field, encoded as UTF-8.
			conn.setRequestProperty("Authorization", "Bearer " + session.getToken());
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(new JSONObject().put("text", getText()).toString().getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			// Statuses below 400 are read from the input stream and others from the error stream;
			// the \A delimiter makes the Scanner return the whole body as one token, and an empty
			// body gives "".
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String text = body.hasNext() ? body.next() : "";
			in.close();
			XLog.getLog().debug("TwitterApi.send: " + status + " " + text);
			// A status of 401 and any other status of 400 or more map to different XException
			// codes. The message is the detail field of the error body; a body that is not JSON
			// ends in the JSONException branch.
			if (status >= 400) {
				// 401: the token is no longer good, sign in again
				throw new XException(401 == status ? 65543 : 65544, new JSONObject(text).optString("detail"));
			}
		} catch (IOException e) {
			XLog.getLog().error("TwitterApi.send error: ", e);
			// Network failures are logged and rethrown as an XException with the I/O message.
			throw new XException(73728, e.getMessage());
		} catch (org.json.JSONException e) {
			throw new XException(65544, e.getMessage());
		}
	}

	@Override
	public final void onComplete(String url) {
		// The token comes in the fragment: callback#access_token=...
		Uri values = Uri.parse(url.replace('#', '?'));
		// Example: cb#access_token=abc&x=1 becomes cb?access_token=abc&x=1, so getQueryParameter
		// returns abc.
		String token = values.getQueryParameter("access_token");
		String error = values.getQueryParameter("error");
		if (token != null) {
			session.saveToken(token);
			listener.onComplete();
		} else if ("access_denied".equals(error)) {
			// access_denied means the user declined, which is treated as a cancel and not as an
			// error; any other missing token is an error with the error value, which may be null.
			listener.onCancel();
		} else {
			listener.onError(new XException(73728, error));
		}
	}

	@Override
	public final void onCancel() {
		listener.onCancel();
	}

	@Override
	public final void onError(String message) {
		listener.onError(new XException(65544, message));
	}
}
