/*
 * Aliases the app's layout resource ids under fixed names, so pages pass LayoutRes fields to
 * setContentView rather than R.layout ones.
 */
package com.lorrazo.xps;

/** Layout ids of the app, as R names them. */
public final class LayoutRes {
	/**
	 * A field usually has its layout file's name; where the field is camelCase, as with
	 * imageReader or listMore, the file name is lowercase, because Android resource file names
	 * must be lowercase.
	 */
	public static final int article = R.layout.article;
	public static final int imageReader = R.layout.image_reader;
	public static final int media = R.layout.media;
	public static final int grid = R.layout.grid;
	/**
	 * Layouts are paired by name: grid and grid_item, squares and square_item, wp7 with wp7_page
	 * and wp7_tile, itemListDialog and itemListRow.
	 */
	public static final int grid_item = R.layout.grid_item;
	public static final int squares = R.layout.squares;
	public static final int square_item = R.layout.square_item;
	public static final int zhgd_home = R.layout.zhgd_home;
	public static final int group_list = R.layout.group_list;
	public static final int picture = R.layout.picture;
	public static final int coverflow = R.layout.coverflow;
	public static final int wp7 = R.layout.wp7;
	public static final int wp7_page = R.layout.wp7_page;
	public static final int wp7_tile = R.layout.wp7_tile;
	public static final int web = R.layout.web;
	public static final int top_tab = R.layout.top_tab;
	public static final int bottom_tab = R.layout.bottom_tab;
	public static final int form = R.layout.form;
	public static final int launch = R.layout.launch;
	public static final int list = R.layout.list;
	public static final int listMore = R.layout.listmore;
	public static final int book_info = R.layout.book_info;
	public static final int actionButtonBar = R.layout.actionbuttonbar;
	public static final int book_reader = R.layout.book_reader;
	public static final int book_setting = R.layout.book_setting;
	public static final int itemListDialog = R.layout.itemlistdialog;
	public static final int itemListRow = R.layout.itemlistrow;
	public static final int searchDialog = R.layout.searchdialog;
	public static final int search_bar = R.layout.search_bar;
	public static final int setting = R.layout.setting;
	public static final int share = R.layout.share;
	public static final int signDialog = R.layout.signdialog;
	public static final int weiboListItem = R.layout.weibolistitem;
	public static final int weiboReader = R.layout.weiboreader;
}
