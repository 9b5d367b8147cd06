/*
 * Aliases the app's colour resource ids under fixed names, so other code uses ColorIds rather than
 * R.color.
 */
package com.lorrazo.xps;

/** Colour ids of the app, as R names them. */
public final class ColorIds {
	public static final int bar_shadow = R.color.bar_shadow;
	public static final int page_bg_1 = R.color.page_bg_1;
	public static final int page_bg_2 = R.color.page_bg_2;
	public static final int page_bg_4 = R.color.page_bg_4;
	public static final int text_color_1 = R.color.text_color_1;
	public static final int text_color_2 = R.color.text_color_2;
	public static final int text_color_3 = R.color.text_color_3;
	public static final int text_color_4 = R.color.text_color_4;
}
