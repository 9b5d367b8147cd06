/*
 * Shows a full-screen translucent dialog whose WebView hosts a sign-in page and watches each
 * address it loads for a redirect. The two constructors choose the match rule: a prefix the whole
 * address must start with, or a marker that may appear anywhere in it. AuthWebViewClient calls
 * handleUrl for each address, and on a match it dismisses the dialog and sets finished so later
 * page events are ignored. onCreate builds the views, and until the first page finishes loading,
 * the web view and close button stay hidden behind a progress dialog.
 */
package com.lorrazo.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.xps.DrawableIds;

/**
 * 分享用的授权对话框
 */
public final class AuthDialog extends Dialog {
	
	/**
	 * Loaded in onCreate only when it is non-null there. If it is null and a handler is present,
	 * onCreate posts an AuthTimeoutTask instead.
	 */
	String startUrl = null;
	/**
	 * Each constructor leaves one of redirectPrefix and redirectMarker null, so only one match
	 * rule is active.
	 */
	String redirectPrefix = null;
	String redirectMarker = null;
	ShareHandler handler;
	LoginDialogListener callback;
	FrameLayout container;
	WebView webView;
	ImageView closeButton;
	ProgressDialog progressDialog;  
	/**
	 * Set by AuthWebViewClient after a redirect is handled. From then on, error, start and finish
	 * events do nothing.
	 */
	boolean finished = false;

	public AuthDialog(Context context, ShareHandler handler, String redir,
			LoginDialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.handler = handler;
		this.redirectPrefix = redir;
		this.callback = listener;
	}
	
	// 标记变种：URL中包含标记即视为回调
	public AuthDialog(Context context, ShareHandler handler, String redirmark,
			LoginDialogListener listener, byte dummy) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.handler = handler;
		this.callback = listener;
		this.redirectPrefix = null;
		this.redirectMarker = redirmark;
	}

	/**
	 * Checks the prefix first, and an empty prefix counts as unset. With marker "code=" and url
	 * "cb?code=1", the listener receives "code=1", the tail starting at the marker. Returns false
	 * without calling the listener when neither rule matches.
	 */
	boolean handleUrl(String url) {
		boolean ret = false;
		if (redirectPrefix != null && redirectPrefix.length() > 0 &&
			url.startsWith(redirectPrefix)) {
			callback.onComplete(url);
			ret = true;
		} else if (redirectMarker != null && url.indexOf(redirectMarker) >= 0) {
			int index = url.indexOf(redirectMarker);
			url = url.substring(index);
			callback.onComplete(url);
			ret = true;
		}
		return ret;
	}
	
	@Override
	public final void dismiss() {
		// progressDialog is created in onCreate, so this relies on onCreate having run.
		progressDialog.dismiss();
		super.dismiss();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		container = new FrameLayout(getContext());

		closeButton = new ImageView(getContext());
		closeButton.setOnClickListener(new AuthCloseListener(this));
		Drawable closeDrawable = getContext().getResources().getDrawable(
				DrawableIds.dialogClose);
		closeButton.setImageDrawable(closeDrawable);

		// Stays hidden, like the web view, until onPageFinished makes both visible.
		closeButton.setVisibility(View.INVISIBLE);
		// A 40 px close drawable gives margin 20 and layout padding of 10, 20, 10, 1, leaving room
		// for the button at the top corner.
		int margin = closeButton.getDrawable().getIntrinsicWidth() / 2;

		LinearLayout layout = new LinearLayout(getContext());
		webView = new WebView(getContext());

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// The client is set before loadUrl, so the first address already passes through handleUrl.
		webView.setWebViewClient(new AuthWebViewClient(this));

		webView.getSettings().setJavaScriptEnabled(true);
		if (startUrl != null) {
			webView.loadUrl(startUrl);
		}

		webView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setVisibility(View.INVISIBLE);
		
		// 不保存登录密码
		webView.getSettings().setSavePassword(false);

		layout.setPadding(margin / 2, margin, margin / 2, 1);
		layout.addView(webView);

		container.addView(layout);
		
		if (startUrl == null && handler != null) {
			webView.postDelayed(new AuthTimeoutTask(this), 100);
		}

		// Added after the web view layout, so the FrameLayout draws the close button above it.
		container.addView(closeButton, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addContentView(container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key reports onCancel to the listener, and the default key handling still runs
		// afterwards.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			callback.onCancel();
			ret = super.onKeyDown(keyCode, event);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
