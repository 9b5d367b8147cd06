package com.lorrazo.xps.bar;

/**
 * What a page does with the search bar's text; null stands for empty text.
 */
public interface SearchListener {
	/** mode 1: the shown items are filtered by this text */
	void onTextChanged(String text);

	/** modes 2 and 3: the text was submitted */
	void onSearchSubmitted(String text);
}
