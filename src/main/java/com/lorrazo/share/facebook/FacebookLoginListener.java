package com.lorrazo.share.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

/**
 * Forwards login results to the FacebookShare listener.
 */
final class FacebookLoginListener
		implements DialogListener {

	final FacebookShare share;

	FacebookLoginListener(FacebookShare share) {
		this.share = share;
	}

	/**
	 * Called when a dialog completes
	 * 
	 * @param values Bundle dialog which contains the result data
	 */
	@Override
	public void onComplete(Bundle values) {
		// The session is saved before onComplete, so the listener already sees the stored
		// credentials.
		XLog.getLog().debug("Facebook LoginDialogListener.onComplete()");
		FacebookSession.getInstance().saveSession();
		share.listener.onComplete();
	}

	/**
	 * Called when a Facebook responds to a dialog with an error
	 * 
	 * @param error
	 *            FacebookError
	 */
	@Override
	public void onFacebookError(FacebookError error) {
		XLog.getLog().debug("Facebook LoginDialogListener.onFacebookError()");
		// Both error callbacks report the same code, 73728.
		share.listener.onError(new XException(73728, error.getMessage()));
	}

	/**
	 * Called when a dialog has an error
	 * 
	 * @param error DialogError
	 */
	@Override
	public void onError(DialogError error) {
		XLog.getLog().debug("Facebook LoginDialogListener.onError()");
		share.listener.onError(new XException(73728, error.getMessage()));
	}

	/**
	 * Called when the dialog is canceled by the user (by pressing the back button
	 * or the dialog's cancel button)
	 */
	@Override
	public void onCancel() {
		XLog.getLog().debug("Facebook LoginDialogListener.onCancel()");
		share.listener.onCancel();

	}
}
