package com.lorrazo.share;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.xlib.util.XLog;

/**
 * Routes WebView events to AuthDialog. Once the dialog's finished flag is set, later events are
 * ignored.
 */
final class AuthWebViewClient extends WebViewClient {
	final AuthDialog dialog;

	AuthWebViewClient(AuthDialog diag) {
		dialog = diag;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		// A load error before the redirect is caught reports its description to the listener and
		// closes the dialog.
		if (!dialog.finished) {
			dialog.callback.onError(description);
			dialog.dismiss();
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Starts as true so that every navigation is blocked after the dialog has finished.
		boolean ret = true;
		if (!dialog.finished) {
			// A redirect is consumed here and never loaded. finished makes sure onComplete fires
			// only once. Only other addresses are logged: a redirect may carry the access token.
			if (dialog.handleUrl(url)) {
				dialog.dismiss();
				dialog.finished = true;
			} else {
				XLog.getLog().debug("AuthDialog.shouldOverrideUrlLoading: " + url);
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!dialog.finished) {
			// This catches redirects that never pass through shouldOverrideUrlLoading.
			if (dialog.handleUrl(url)) {
				view.stopLoading();
				dialog.dismiss();
				dialog.finished = true;
			} else {
				XLog.getLog().debug("AuthDialog.onPageStarted: " + url);
				super.onPageStarted(view, url, favicon);
				dialog.progressDialog.show();
			}
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (!dialog.finished) {
			dialog.progressDialog.dismiss();
			dialog.container.setBackgroundColor(Color.TRANSPARENT);
			dialog.webView.setVisibility(View.VISIBLE);
			dialog.closeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// 证书无效时不继续加载
		handler.cancel();
	}
}
