/*
 * Shows a channel's link in a WebView. A web channel that can cache is first fetched through
 * openData; when dataDidFinish reports success, the cached copy's url is loaded. Any other channel
 * loads its link at once.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseActivity;

/**
 * The channel's link in a web view (uiType 8, and channels of an unknown uiType). A web channel
 * that caches (uiParams "cache") is fetched first and shown from its copy on this device.
 */
public class WebActivity extends BaseActivity {
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getImpl() == null)
			return;
		setContentView(LayoutRes.web);
		showNavbar();
		webView = (WebView) findViewById(ViewIds.webView);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		if (isCached()) {
			setUpdateIndicator(true);
			openData();
		} else
			showPage();
	}

	final boolean isCached() {
		XPSChannel channel = (XPSChannel) getData();
		return XPSChannel.UITYPE_WEB == channel.uiType && channel.canCache();
	}

	final void showPage() {
		XPSChannel channel = (XPSChannel) getData();
		webView.loadUrl(isCached() ? channel.getCacheUrl() : channel.link);
	}

	@Override
	public void dataDidFinish(int err) {
		super.dataDidFinish(err);
		// On a failed fetch, nothing is loaded into the view.
		if (0 == err)
			showPage();
	}
}
