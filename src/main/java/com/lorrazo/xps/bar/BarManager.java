/*
 * Maps a view's tag to a bar implementation and keeps a lazily created singleton.
 */
package com.lorrazo.xps.bar;

import android.view.View;

public final class BarManager {
	static BarManager instance = null;

	private BarManager() {
	}

	public static BarManager getInstance() {
		if (instance == null) {
			instance = new BarManager();
		}
		return instance;
	}

	@SuppressWarnings("static-method")
	public static BaseBar createBar(View v) {
		// The tag's string form is compared case-insensitively; an untagged view or an
		// unrecognised tag returns null.
		final Object t = v.getTag();
		final String tag = t != null ? t.toString() : null;
		BaseBar bar = null;
		if (tag != null) {
			if ("FocusNewsBar".equalsIgnoreCase(tag)) {
				bar = new FocusBanner();
			} else if ("SimpleHeader".equalsIgnoreCase(tag)) {
				bar = new HeaderBar();
			}
		}

		return bar;
	}
}
