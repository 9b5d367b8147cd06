package com.lorrazo.share;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {
	final ShareActivity activity;

	ShareClickListener(ShareActivity act) {
		activity = act;
	}

	@Override
	public final void onClick(View v) {
		// When the handler cannot share, the click signs in instead of sending, and the button
		// stays enabled.
		if (activity.handler.canShare()) {
			activity.getNavBar().setBusy(true);
			v.setEnabled(false);
			new ShareTask(activity).execute(new ShareActivity[] { activity });
		} else {
			activity.getNavBar().setBusy(true);
			activity.handler.login();
		}
	}
}
