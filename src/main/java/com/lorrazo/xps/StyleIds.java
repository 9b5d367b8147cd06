/*
 * Aliases the app's one style id, tab_theme, from R.style.
 */
package com.lorrazo.xps;

/** Style ids of the app, as R names them. */
public final class StyleIds {
	public static final int tab_theme = R.style.tab_theme;
}
