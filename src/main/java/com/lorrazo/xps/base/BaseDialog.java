/*
 * Full-screen translucent dialog with a lazily created NavBar and a result callback. sendResult
 * passes the stored request code, result code 1 and the result to the callback, and does nothing
 * when no callback is set.
 */
package com.lorrazo.xps.base;

import android.app.Dialog;
import android.content.Context;

import com.lorrazo.xps.bar.NavBar;

public class BaseDialog extends Dialog {
	protected NavBar navBar;
	private int requestCode;
	protected DataListener callback;

	public BaseDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public final NavBar getNavBar() {
		if (navBar == null)
			navBar = new NavBar(this);
		return navBar;
	}

	public final void setRequestCode(int code) {
		this.requestCode = code;
	}

	public final void setCallback(DataListener callback) {
		this.callback = callback;
	}

	public final void sendResult(Object result) {
		if (callback != null)
			callback.onResult(requestCode, 1, result);
	}

	public final void clearNavBar() {
		getNavBar().attach((NavPath)null);
	}

}
