package com.lorrazo.xps.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Links in an article open in the browser, not in the article's view.
 */
final class ArticleWebClient extends WebViewClient {
	final ArticleActivity activity;

	ArticleWebClient(ArticleActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		XPSDataIntent.openInBrowser(activity, url);
		return true;
	}
}
