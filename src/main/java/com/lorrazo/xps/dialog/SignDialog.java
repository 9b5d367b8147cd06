/*
 * Dialog for drawing a signature. onCreate adds a SignView that fills the sign container and puts
 * a confirm button on the nav bar, which SignConfirmListener handles. saveSign writes the drawing
 * to the file path given to the constructor, and sendEmptyResult reports no result.
 */
package com.lorrazo.xps.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseDialog;

public final class SignDialog extends BaseDialog {
	public SignDialog(Context context, String file) {
		super(context);
		filePath = file;
	}

	String filePath;

	SignView signView;

	/**
	 * signView is created in onCreate, so onCreate must have run first; the save's success flag is
	 * not passed on.
	 */
	void saveSign() {
		signView.saveBitmap(filePath);
	}

	void sendEmptyResult() {
		// Sends null as the result.
		sendResult(null);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(LayoutRes.signDialog);

		// 创建SignView
		signView = new SignView(this, getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		ViewGroup inner = ((ViewGroup) findViewById(ViewIds.signContainer));
		inner.addView(signView, params);

		this.clearNavBar();
		this.getNavBar().setTitle(getContext().getResources().getString(StringIds.signTitle));
		this.getNavBar().setButton(getContext().getResources().getString(StringIds.signConfirm), 0);
		this.getNavBar().setButtonListener(new SignConfirmListener(this));
	}
}
