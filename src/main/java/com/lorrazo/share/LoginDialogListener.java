/*
 * TwitterShareTarget implements this: onComplete reads the token from the URL, and the other two
 * forward to its ShareCallback.
 */
package com.lorrazo.share;

/**
 * Outcome of the sign-in web dialog: the redirect URL, a cancel, or a load error.
 */
public interface LoginDialogListener {
	void onComplete(String url);

	void onCancel();

	void onError(String message);
}
