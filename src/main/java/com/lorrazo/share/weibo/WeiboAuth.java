/*
 * Drives Sina Weibo sign-in and posting on top of the shared WeiboSession singleton. login clears
 * any stored token and opens an AuthDialog. The dialog's LoginListener saves the new token and
 * notifies the listener, and getLoginUrl builds the authorize URL with the app key and redirect
 * URI. send posts getText() as a status, and getUid returns the cached user id or fetches and
 * caches it. toXException maps Weibo API status codes onto the XException codes that WeiboOpenApi
 * also throws.
 */
package com.lorrazo.share.weibo;

import android.content.Intent;

import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;
import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareHandler;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import org.json.JSONObject;

/**
 * Sina Weibo share handler: authorization, posting a status and user id lookup.
 * 
 */
public final class WeiboAuth extends ShareHandler {
    /**
     * Null until canShare or login assigns it; getLoginUrl and LoginListener dereference it.
     */
    WeiboSession session;
    final String updateStatusUrl = Weibo.SERVER + "statuses/update.json";
    final String uidUrl = Weibo.SERVER + "account/get_uid.json";
    
	@Override
	public final String getLoginUrl() {
		final WeiboParameters params = new WeiboParameters();
		params.add("client_id", session.getAppKey());
		params.add("response_type", "token");
		params.add("redirect_uri", session.getRedirectUri());
		params.add("display", "mobile");
        final Weibo weibo = WeiboSession.getInstance().getWeibo();
		// If the client already holds a valid token, it is sent along with the authorize request.
		if (weibo.isSessionValid()) {
			params.add("access_token", weibo.getAccessToken().getToken());
		}
		return Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?" + Utility.encodeUrl(params);
	}
	
	@Override
	public final void login() {
        try {
            if (this.session == null) {
                this.session = WeiboSession.getInstance();
            }
            // Clearing first drops the stored token and uid, and the fresh header resets the
            // authorization that Utility uses, so the dialog starts a new sign-in. A failure here
            // is only logged, and the dialog still opens.
            session.clearToken();
            Utility.setAuthorization(new Oauth2AccessTokenHeader());
        } catch (Exception e) {
            XLog.getLog().error("SinaApi.login error: ", e);
        }
        
		AuthDialog dialog = new AuthDialog(context, this, session.getRedirectUri(), new LoginListener(this));
		dialog.show();
	}

	@Override
	public final void send() throws XException {
		final Weibo weibo = WeiboSession.getInstance().getWeibo();
		final WeiboParameters params = new WeiboParameters();
		params.add("access_token", weibo.getAccessToken().getToken());
		params.add("status", getText());
		try {
		    String jsonStr = weibo.request(getContext(), updateStatusUrl,
				params, "POST", weibo.getAccessToken());
		    XLog.getLog().debug("SianApi.send: " + jsonStr);
        } catch (WeiboException e) {
            XLog.getLog().error("SianApi.send error: ", e);
            throw toXException(e);
        }
	}
	
	@Override
	public final void handleResult(int requestCode, int resultCode, Intent data) {
	    // Request code 1 is handled as the authorization result. Success is judged by whether the
	    // session now holds a valid token, not by resultCode. Any other request code reports a
	    // cancel.
	    if (requestCode == 1) {
	        if (WeiboSession.getInstance().isLoggedIn()) {
	            listener.onComplete();
	        } else {
	            listener.onError(new XException(65544, null));
	        }
	    } else {
	        listener.onCancel();
	    }
	}

	@Override
	public final boolean canShare() {
		if (session == null) {
			session = WeiboSession.getInstance();
		}
		return session.isLoggedIn();
	}
	
	/**
	 * Status codes 20019 and 21301 each get their own XException code. Every other status falls
	 * back to 65544, the same code WeiboOpenApi uses for parse and other failures.
	 */
	protected static XException toXException(WeiboException e) {
	    XException xe;
	    if (20019 == e.getStatusCode()) {
	        xe = new XException(65546, e.getMessage());
	    } else if (21301 == e.getStatusCode()) {
	        xe = new XException(65543, e.getMessage());
	    } else {
	        xe = new XException(65544, e.getMessage());
	    }
	    return xe;
	}

    /**
     * Returns null when not logged in. Otherwise the cached id is used, and only when none is
     * cached does it call account/get_uid and persist the answer through session.setUid, so later
     * calls skip the request. Any request or JSON failure is logged and yields null.
     */
    public final String getUid() {
		String uid;
        if (!canShare()) {
        	uid = null;
        } else if (session.getUid() != null) {
        	uid = session.getUid();
        } else {
        	Weibo weibo = WeiboSession.getInstance().getWeibo();
    		WeiboParameters params = new WeiboParameters();
    		params.add("access_token", weibo.getAccessToken().getToken());
    		try {
    		    String jsonStr = weibo.request(getContext(), uidUrl, 
    				params, "GET", weibo.getAccessToken());
    		    XLog.getLog().debug("SianApi.getUid: " + jsonStr);
    		    JSONObject json = new JSONObject(jsonStr);
    		    uid = json.getString("uid");
                session.setUid(uid);
            } catch (Exception e) {
                XLog.getLog().error("SinaApi.getUid error: ", e);
                uid = null;
            }
        }
        return uid;
    }
}
