/*
 * Handles login and posting for the Tencent share target through the shared TencentSession. login
 * clears any saved token and opens an AuthDialog, whose outcome arrives through
 * TencentLoginDialogListener. handleResult covers a separate path where an activity result carries
 * an OAuthV2 object. Both paths report to the inherited listener. send posts the text from getText
 * as a new entry and turns every failure into an XException.
 */
package com.lorrazo.share.tencent;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareHandler;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import org.json.JSONObject;

/**
 * session is filled lazily by canShare or login. handleResult, getLoginUrl and send expect one
 * of them to have run first.
 */
public final class TencentLogin extends ShareHandler {

	TencentSession session;

	/**
	 * Same error mapping as in TencentApi: ret 3 gives 65543, and anything else gives 65544, with
	 * the response's msg preferred.
	 */
	private static XException newError(JSONObject res, String msg) {
		if (res != null) {
			try {
				if (res.has("msg")) {
					msg = res.getString("msg");
				}
				if (res.has("ret") && 3 == res.getInt("ret")) {
					return new XException(65543, msg);
				}
			} catch (Exception e2) {
			}
		}
		return new XException(65544, msg);
	}

	@Override
	public final void handleResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled, and any other code is reported as a cancel. Result code
		// 2 carries the OAuthV2 object in the "oauth" extra, and every other result counts as
		// cancelled.
		if (requestCode != 1) {
			listener.onCancel();
			return;
		}
		switch (resultCode) {
		case 2:
			Bundle extras = data.getExtras();
			OAuthV2 oauth = (OAuthV2) extras.getSerializable("oauth");
			// onAuthorized replaces the session's OAuthV2 and saves it only when its status is 0.
			if (session.onAuthorized(oauth)) {
				listener.onSuccess();
			} else {
				listener.onError(new XException(65544, null));
			}
			break;
		default:
			listener.onCancel();
			break;
		}
	}

	@Override
	public final boolean canShare() {
		if (session == null) {
			session = TencentSession.getInstance();
		}
		return session.isLoggedIn();
	}

    @Override
    public final String getLoginUrl() {
        String url = null;
        try {
            url = OAuthV2Client.generateImplicitGrantUrl(session.getOauth());
        } catch (Exception e) {
            XLog.getLog().error("TencentApi.login error:", e);
        }
        return url;
    }

    @Override
	public final void login() {
		if (session == null) {
			session = TencentSession.getInstance();
		}
		// The saved token is wiped before the dialog opens, so a cancelled or failed login leaves
		// the user logged out.
		session.clearSession();
		new AuthDialog(context, this, "access_token=", new TencentLoginDialogListener(this), (byte) 0).show();
	}
	
	@Override
	public final void send() throws XException {
		TAPI api = new TAPI("2.a");
		JSONObject json = null;
		try{
			String text = getText();
			String res = api.add(
					session.getOauth(),
					"json",
					text,
					"127.0.0.1"
				);
			api.shutdownConnection();
			api = null;
			XLog.getLog().debug("TencentActivity.send: " + res);
			json = new JSONObject(res);
			Object info = json.get("data");
			if (info == null || info.equals(JSONObject.NULL)) {
				XLog.getLog().error("TencentApi.send error.");
				throw newError(json, null);
			}
		} catch (Exception ex) {
			XLog.getLog().error("TencentApi.send error:", ex);
			// api is still set only when the SDK call itself threw, so the connection is closed
			// exactly once.
			if (api != null) {
				api.shutdownConnection();
			}
			throw newError(json, ex.getMessage());
		}
	}
}
