/*
 * Reuses TopTabActivity and changes only the layout it builds from.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.xps.LayoutRes;

/**
 * The tab host with the tabs below the pages (uiType 11).
 */
public class BottomTabActivity extends TopTabActivity {

	@Override
	int layoutId() {
		return LayoutRes.bottom_tab;
	}
}
