/*
 * The search bar's clear button: it reaches the bar's field and its search through the bar it
 * holds.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class ClearClickListener implements View.OnClickListener {

	final SearchBar bar;

	ClearClickListener(SearchBar bar) {
		this.bar = bar;
	}

	/**
	 * Empties the field and searches again, which shows every item.
	 */
	@Override
	public final void onClick(View v) {
		bar.searchField.setText("");
		bar.performSearch();
	}
}
