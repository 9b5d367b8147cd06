/*
 * Listener for the negative button of the exit question; it changes no state and leaves the page
 * as it was.
 */
package com.lorrazo.xps.base;

import android.content.DialogInterface;

/**
 * No on the exit question: the user stays on the page.
 */
final class ConfirmNegativeListener implements DialogInterface.OnClickListener {
	final ActivityDelegate delegate;

	ConfirmNegativeListener(ActivityDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Nothing else needs to run here.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog closes itself.
	}
}
