/*
 * Re-filters the owning dialog after every edit of the search text and keeps the keyboard open;
 * the before-change and during-change callbacks do nothing.
 */
package com.lorrazo.xps.dialog;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
	final SearchDialog owner;

	SearchTextWatcher(SearchDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		owner.filter(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
