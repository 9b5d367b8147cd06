/*
 * Click handler that reports a cancel to the dialog's callback and only then dismisses the dialog.
 */
package com.lorrazo.share;

import android.view.View;

/**
 * The close button of the sign-in dialog: reports a cancel, as the Back key does, and closes it.
 */
final class AuthCloseListener implements View.OnClickListener {
	final AuthDialog dialog;

	AuthCloseListener(AuthDialog diag) {
		dialog = diag;
	}

	@Override
	public final void onClick(View v) {
		dialog.callback.onCancel();
		dialog.dismiss();
	}
}
