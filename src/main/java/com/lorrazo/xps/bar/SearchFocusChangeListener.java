/*
 * Focus listener for the search field that acts only when focus is lost and does nothing when
 * focus is gained.
 */
package com.lorrazo.xps.bar;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class SearchFocusChangeListener implements View.OnFocusChangeListener {

	final SearchBar bar;

	SearchFocusChangeListener(SearchBar bar) {
		this.bar = bar;
	}

	/**
	 * The keyboard goes away when the field loses the focus.
	 */
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			// The keyboard is asked to hide for the window holding this view, found by its window
			// token; flags 0 requests no special hiding mode.
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
