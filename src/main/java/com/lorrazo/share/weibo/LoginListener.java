/*
 * Relays the authorization dialog's outcome to the owning WeiboAuth's listener. onComplete parses
 * the redirect URL into parameters. From the "error" and "error_code" values it either saves the
 * token and reports completion, reports a cancel, or reports an error.
 */
package com.lorrazo.share.weibo;

import android.os.Bundle;

import com.weibo.net.Utility;
import com.lorrazo.share.LoginDialogListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

/**
 * Login (authorization) listener.
 * 
 */
final class LoginListener implements LoginDialogListener {
    
	final WeiboAuth owner;
	
    /**
     * Constructor.
     * @param owner   our owner instance
     */
	LoginListener(WeiboAuth owner) {
		this.owner = owner;
	}

	@Override
	public final void onCancel() {
		XLog.getLog().debug("Sina LoginDialogListener.onCancel()");
		owner.listener.onCancel();
	}
	
	@Override
	public final void onComplete(String url) {
		XLog.getLog().debug("Sina LoginDialogListener.onComplete");
		Bundle values = Utility.parseUrl(url);

		String error = values.getString("error");
		String error_code = values.getString("error_code");
		// Success requires both keys to be absent. "access_denied" maps to a cancel, and any other
		// error goes to onError with the code placed before the text.
		if (error == null && error_code == null) {
			owner.session.saveToken(values);
			owner.listener.onComplete();
		} else if ("access_denied".equals(error)) {
		    owner.listener.onCancel();
		} else {
			XLog.getLog().debug("Sina LoginDialogListener.onError: " + error + error_code);
			owner.listener.onError(new XException(73728, error_code + error));
		}
	}

	@Override
	public final void onError(String message) {
		XLog.getLog().debug("Sina LoginDialogListener.onError: " + message);
		owner.listener.onError(new XException(65544, message));
	}
}
