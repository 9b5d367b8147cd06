/*
 * Copies the app's resource ids into nested classes shaped like R, so library code refers to
 * Res.string, Res.id and so on instead of the app's R. The action names are plain strings, and a
 * broadcast reaches only receivers that filter on the same string.
 */
package com.lorrazo.xlib.ui;

import com.lorrazo.xps.R;

/**
 * The library's bridge to the app's resource ids, and the actions it broadcasts.
 */
public final class Res {
	public static final String ACTION_CONFIG_UPDATED = "com.lorrazo.xps.CONFIG_UPDATED";
	public static final String ACTION_TO_FOREGROUND = "com.lorrazo.xps.TO_FOREGROUND";

	public static final class string {
		public static final int text_yesterday = R.string.text_yesterday;
		public static final int text_beforeday = R.string.text_beforeday;
		public static final int text_pull_refresh = R.string.text_pull_refresh;
		public static final int text_pull_refresh_release = R.string.text_pull_refresh_release;
		public static final int text_pull_refreshing = R.string.text_pull_refreshing;
		public static final int app_code = R.string.app_code;
		public static final int code_version = R.string.code_version;
		public static final int crash_notice = R.string.crash_notice;
	}

	/**
	 * Only these ids, strings, the one layout and the one drawable are exposed, so a new resource
	 * the library uses needs an entry here.
	 */
	public static final class id {
		public static final int ivArrow = R.id.ivArrow;
		public static final int pbLoading = R.id.pbLoading;
		public static final int tvTitle = R.id.tvTitle;
		public static final int tvDate = R.id.tvDate;
		public static final int tvEmpty = R.id.tvEmpty;
	}

	public static final class layout {
		public static final int pull_refresh = R.layout.pull_refresh;
	}

	public static final class drawable {
		public static final int btn_edit_item_1 = R.drawable.btn_edit_item_1;
	}
}
