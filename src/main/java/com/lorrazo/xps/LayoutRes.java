package com.lorrazo.xps;

/** Layout ids of the app, as R names them. */
public final class LayoutRes {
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
