/*
 * Posted task that reads the login URL from the dialog's handler; a null URL is reported as an
 * error with no message, and the dialog closes.
 */
package com.lorrazo.share;

/**
 * Loads the handler's sign-in page into the dialog once the dialog is up. Without a page the
 * sign-in fails as a load error would.
 */
final class AuthTimeoutTask implements Runnable {
	final AuthDialog dialog;

	AuthTimeoutTask(AuthDialog diag) {
		dialog = diag;
	}

	@Override
	public final void run() {
		String url = dialog.handler.getLoginUrl();
		if (url != null) {
			dialog.webView.loadUrl(url);
		} else {
			dialog.callback.onError(null);
			dialog.dismiss();
		}
	}
}
