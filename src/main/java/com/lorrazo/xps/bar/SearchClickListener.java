/*
 * Click listener that hands every click on its view straight to the owning SearchBar's
 * performSearch.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class SearchClickListener implements View.OnClickListener {

	final SearchBar bar;

	SearchClickListener(SearchBar bar) {
		this.bar = bar;
	}

	@Override
	public final void onClick(View v) {
		bar.performSearch();
	}
}
