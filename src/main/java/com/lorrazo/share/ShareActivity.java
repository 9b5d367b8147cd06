/*
 * Hosts the share screen, where the intent's EXTRA_UID id sets both the title and the mode.
 * Publish and comment modes read the article data's "service" property to pick a handler, and they
 * show a 140-character counter, an option checkbox and CharLimitFilter. Any other id creates the
 * handler from that id and shows the intent's text and title read-only. The handler receives this
 * activity as context and listener. The send button goes through ShareClickListener, which either
 * runs ShareTask or starts a sign-in. The finished flag stops error display once the activity is
 * finishing or destroyed.
 */
package com.lorrazo.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.XpsApp;
import com.lorrazo.xps.base.BaseActivity;

import java.util.HashMap;

/**
 * 分享Activity
 */
public class ShareActivity extends BaseActivity implements ShareCallback {
	// 当前分享类型
	int shareType = 0;
	/**
	 * Publish and comment modes use the handler only for sign-in and activity results; posting goes
	 * through ShareService in ShareTask.
	 */
	ShareHandler handler = null;
	/**
	 * Set by finish and onDestroy, and checked by showError.
	 */
	private boolean finished = false;
	// 剩余字数
	TextView counter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup, including creating the handler, happens only when getImpl returns non-null.
		if (getImpl() != null) {
			// 设置界面
			getWindow().setSoftInputMode(
			        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			setContentView(LayoutRes.share);

			// 初始化数据
			int extraId = getIntent().getIntExtra(Intent.EXTRA_UID, 0);
			// 设置标题
			setTitle(extraId);
			// 设置Navbar
			showNavbar();
			getNavBar().setTitle(getTitle());

			// 设置操作类型
			shareType = extraId;

			// 标准分享界面
			View share = findViewById(ViewIds.sharePanel);
			EditText edit = (EditText) share.findViewById(ViewIds.shareText);
			counter = (TextView) share.findViewById(ViewIds.shareCounter);
			
			// The mode ids are string resource ids, so the same value also serves as the title.
			if (StringIds.sharePublish == shareType) {
				XPSArticle article = (XPSArticle)super.getData();
				String srv = article.extProps.getString("service");
				handler = ShareManager.createTarget(ShareManager.getPlatformId(srv));
				counter.setVisibility(View.VISIBLE);
				// Starts at 140 to match CharLimitFilter's limit before any typing.
				counter.setText(String.valueOf(140));
				CheckBox cmt = (CheckBox) share.findViewById(ViewIds.shareOption);
				// The checkbox offers the second action, which ShareTask performs only when it is
				// checked.
				cmt.setText(StringIds.shareAlsoComment);
				cmt.setVisibility(View.VISIBLE);
				edit.setFilters(new InputFilter[] { new CharLimitFilter(this) });
			} else if (StringIds.shareComment == shareType) {
				XPSArticle article = (XPSArticle)super.getData();
				String srv = article.extProps.getString("service");
				handler = ShareManager.createTarget(ShareManager.getPlatformId(srv));
				counter.setVisibility(View.VISIBLE);
				counter.setText(String.valueOf(140));
				CheckBox cmt = (CheckBox) share.findViewById(ViewIds.shareOption);
				cmt.setText(StringIds.shareAlsoPublish);
				cmt.setVisibility(View.VISIBLE);
				edit.setFilters(new InputFilter[] { new CharLimitFilter(this) });
			} else {
				// In the generic case the intent id is passed directly as the target id.
				handler = ShareManager.createTarget(extraId);

				// 初始化界面数据
				handler.setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
				handler.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
				handler.setTemplate(getIntent().getStringExtra("android.intent.extra.TEMPLATE"));
				// The extra must be a HashMap, or the cast throws ClassCastException.
				handler.setStreams((HashMap)getIntent().getSerializableExtra(Intent.EXTRA_STREAM));
				// 不允许编辑
				edit.setText(handler.getText());
				// A null key listener makes the field read-only while still showing the text.
				edit.setKeyListener(null);

				EditText edt = (EditText)findViewById(ViewIds.shareTitle);
				if (handler.getTitle() != null) {
					edt.setVisibility(View.VISIBLE);
					edt = (EditText)findViewById(ViewIds.shareTitle);
					edt.setText(handler.getTitle());
					edt.setKeyListener(null);
				}
			}
			// attachContext adopts this activity as listener only if none is set, and setListener
			// then sets it explicitly in every case.
			handler.attachContext(ShareActivity.this);
			handler.setListener(ShareActivity.this);
			// 设置确认按钮响应函数
			findViewById(ViewIds.shareSend).setOnClickListener(clickListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the handler, which decides whether it belongs to its own
		// sign-in flow.
		handler.handleResult(requestCode, resultCode, data);
	}

	@Override
	public final void onStartShare() {
		// Takes the same path as a send click, but skips setting the busy state and disabling the
		// button.
		new ShareTask(this).execute(new ShareActivity[] { this });
	}

	@Override
	public final void onFinished() {
		finish();
	}

	@Override
	public final void onError(XException e) {
		showError(e);
		// Undoes the busy state and the disabled button that ShareClickListener set before the
		// task ran.
		getNavBar().setBusy(false);
		findViewById(ViewIds.shareSend).setEnabled(true);
	}
	
	@Override
	public void finish() {
		finished = true;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finished = true;
	}


	final void showError(XException e) {
		if (finished) {
			return;
		}
		// Code 65546 gets the shareErrorHint toast, and every other code goes to the app-wide
		// error display.
		if (65546 == e.Code) {
			Toast.makeText(this, getResources().getString(StringIds.shareErrorHint), Toast.LENGTH_LONG).show();
		} else {
			XpsApp.AppHelper.getInstance();
			XpsApp.AppHelper.showError(this, e);
		}
	}

	/**
	 * Created with the activity, but attached to the send button only in onCreate.
	 */
	View.OnClickListener clickListener = new ShareClickListener(this);

	/**
	 * Lets ShareTask read the article data through the superclass getData.
	 */
	XPSData getArticleData() {
		return super.getData();
	}
}
