/*
 * Forwards a click on an action button to that button's callback, if one is set.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class ActionButtonClickListener implements View.OnClickListener {

	final ActionButtonView view;

	ActionButtonClickListener(ActionButtonView view) {
		this.view = view;
	}

	@Override
	public final void onClick(View v) {
		// The callback is read at click time, so a callback set later still applies.
		if (view.callback != null) {
			view.callback.onButtonClick(view);
		}
	}
}
