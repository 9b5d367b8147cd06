/*
 * Aliases the app's drawable resource ids under fixed names, so other code uses DrawableIds rather
 * than R.drawable.
 */
package com.lorrazo.xps;

/** Drawable ids of the app, as R names them. */
public final class DrawableIds {
	/**
	 * Option drawables here come in pairs, the plain id and its _selected twin, for a control's
	 * normal and chosen looks.
	 */
	public static final int bg_option_1 = R.drawable.bg_option_1;
	public static final int bg_option_1_selected = R.drawable.bg_option_1_selected;
	public static final int bg_option_3 = R.drawable.bg_option_3;
	public static final int bg_option_3_selected = R.drawable.bg_option_3_selected;
	public static final int bg_option_4 = R.drawable.bg_option_4;
	public static final int bg_option_4_selected = R.drawable.bg_option_4_selected;
	/**
	 * A camelCase field points at a lowercase drawable file, e.g. channelIcon at channelicon,
	 * because Android resource file names may only use lowercase letters, digits and underscores;
	 * renaming a field leaves the file as it is.
	 */
	public static final int channelIcon = R.drawable.channelicon;
	public static final int channelItem = R.drawable.channelitem;
	public static final int color_option_1 = R.drawable.color_option_1;
	public static final int color_option_1_selected = R.drawable.color_option_1_selected;
	public static final int color_option_3 = R.drawable.color_option_3;
	public static final int color_option_3_selected = R.drawable.color_option_3_selected;
	public static final int color_option_4 = R.drawable.color_option_4;
	public static final int color_option_4_selected = R.drawable.color_option_4_selected;
	public static final int dialogClose = R.drawable.dialogclose;
	public static final int ic_menu_refresh = R.drawable.ic_menu_refresh;
	public static final int ic_menu_settings = R.drawable.ic_menu_settings;
	public static final int linkIcon = R.drawable.linkicon;
	public static final int nav_bar_bookmark = R.drawable.nav_bar_bookmark;
	public static final int option_2 = R.drawable.option_2;
	public static final int option_2_selected = R.drawable.option_2_selected;
	/**
	 * page_bg_3 is a drawable, while page_bg_1, page_bg_2 and page_bg_4 are colours in ColorIds,
	 * so a page background has to be looked up in the right class.
	 */
	public static final int page_bg_3 = R.drawable.page_bg_3;
	public static final int size_option_1 = R.drawable.size_option_1;
	public static final int size_option_1_selected = R.drawable.size_option_1_selected;
	public static final int size_option_2 = R.drawable.size_option_2;
	public static final int size_option_2_selected = R.drawable.size_option_2_selected;
	public static final int size_option_3 = R.drawable.size_option_3;
	public static final int size_option_3_selected = R.drawable.size_option_3_selected;
	public static final int toolbarMask = R.drawable.toolbarmask;
}
