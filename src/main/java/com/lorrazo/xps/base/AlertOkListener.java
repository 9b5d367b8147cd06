/*
 * Dialog button listener that reaches the activity through the delegate it is built with.
 */
package com.lorrazo.xps.base;

import android.content.DialogInterface;

/**
 * OK on the titled alert. The alert is removed, so the next one is built with its own title.
 */
final class AlertOkListener implements DialogInterface.OnClickListener {
	final ActivityDelegate delegate;

	AlertOkListener(ActivityDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// removeDialog discards the managed dialog for this id rather than only dismissing it, so
		// the next showDialog with the id creates it again.
		delegate.activity.removeDialog(90001);
	}
}
