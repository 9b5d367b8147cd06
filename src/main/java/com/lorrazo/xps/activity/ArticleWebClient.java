/*
 * Handles link taps for ArticleActivity's WebView and listens to any book download that a
 * "download:" link starts. Every tap returns true, so the WebView itself never navigates away from
 * the article.
 */
package com.lorrazo.xps.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.info.XPSBook;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.StringIds;

/**
 * Links in an article open in the browser, not in the article's view. A "download:area,url" link
 * fetches the book into that bookcase area and opens it once it is here; a book fetched before
 * opens at once.
 */
final class ArticleWebClient extends WebViewClient implements XPSDownloadListener {
	final ArticleActivity activity;

	ArticleWebClient(ArticleActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith("download:")) {
			XPSDataIntent.openInBrowser(activity, url);
			return true;
		}
		// isExists receives the whole url, "download:" prefix included; a non-null result is a
		// book fetched before, which opens without downloading.
		XPSBook book = XPSBook.isExists(url);
		if (book != null) {
			new XPSDataIntent(activity, book).open(activity);
			return true;
		}
		book = new XPSBook();
		book.setUrl(url);
		book.setDownloadListener(this);
		book.download(false);
		return true;
	}

	@Override
	public void downloadStart(XPSDownloadable task) {
	}

	@Override
	public void downloadProgress(XPSDownloadable task, int size) {
	}

	@Override
	public void downloadFinish(XPSDownloadable task) {
		// The listener is cleared first, so the book sends no further events here; the book opens
		// only while the page is still showing.
		task.setDownloadListener(null);
		if (!activity.isFinishing())
			new XPSDataIntent(activity, (XPSBook) task).open(activity);
	}

	@Override
	public void downloadFail(XPSDownloadable task, XException e) {
		// The listener is cleared on failure too, so a later download of this book does not report
		// to this client.
		task.setDownloadListener(null);
		activity.showToast(activity.getString(StringIds.book_download_failed));
	}
}
