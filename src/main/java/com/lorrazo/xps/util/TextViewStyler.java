/*
 * Static helper that styles a TextView's text in place.
 */
package com.lorrazo.xps.util;

import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Post text as a weibo shows it: its web addresses become links.
 */
public final class TextViewStyler {

	/**
	 * Private, so the helper is never instantiated.
	 */
	private TextViewStyler() {
	}

	public static void apply(TextView textView) {
		// Only web URLs are linkified; other text, such as mail or phone numbers, stays plain.
		Linkify.addLinks(textView, Linkify.WEB_URLS);
	}
}
