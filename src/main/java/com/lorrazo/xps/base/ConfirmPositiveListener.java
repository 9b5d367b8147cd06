/*
 * Listener for the positive button of the exit question; it works only through the delegate's
 * fields.
 */
package com.lorrazo.xps.base;

import android.content.DialogInterface;

/**
 * Yes on the exit question: the home page closes and, as it goes, closes the service.
 */
final class ConfirmPositiveListener implements DialogInterface.OnClickListener {
	final ActivityDelegate delegate;

	ConfirmPositiveListener(ActivityDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The flag is set before finish() so that it is already true for anything that reads the
		// delegate while the activity closes.
		delegate.ownsService = true;
		delegate.activity.finish();
	}
}
