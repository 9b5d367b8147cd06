/*
 * Editor-action listener that starts the owning bar's search and tells the field whether the
 * action was used.
 */
package com.lorrazo.xps.bar;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {

	final SearchBar bar;

	SearchEditorActionListener(SearchBar bar) {
		this.bar = bar;
	}

	/**
	 * The keyboard's search key, or Enter going down, runs the search.
	 */
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any non-null event whose action is ACTION_DOWN qualifies, whatever its key code; true
		// consumes the action, and anything else returns false so the default handling goes on.
		if (EditorInfo.IME_ACTION_SEARCH == actionId
				|| (event != null && KeyEvent.ACTION_DOWN == event.getAction())) {
			bar.performSearch();
			return true;
		}
		return false;
	}
}
