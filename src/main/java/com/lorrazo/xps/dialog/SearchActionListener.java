/*
 * Editor-action listener for the search dialog's text field.
 */
package com.lorrazo.xps.dialog;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The search action of the keyboard filters the list and hides the keyboard.
 */
final class SearchActionListener implements TextView.OnEditorActionListener {
	final SearchDialog owner;

	SearchActionListener(SearchDialog dialog) {
		owner = dialog;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Every editor action, whatever its id or event, runs the same filter(false) call and is
		// reported as handled by returning true.
		owner.filter(false);
		return true;
	}
}
