/*
 * Manages the views of one nav bar. attach finds them and wires back and refresh; update sets the
 * title, back text and back visibility from the NavPath or the intent. The busy and updating flags
 * together choose between the progress indicator and the refresh button. A page bar has a delegate
 * and an activity. A dialog bar has neither, so its refresh button never shows and its back button
 * closes the dialog.
 */
package com.lorrazo.xps.bar;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.XpsApp.AppHelper;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.base.BaseDialog;
import com.lorrazo.xps.base.NavPath;

/**
 * The title bar of a page or a dialog (layout navbar, included by the page's layout): title, back
 * button, refresh button or busy indicator, and one right button or view. Without the bar views in
 * the layout every call does nothing.
 */
public final class NavBar implements View.OnClickListener {
	Dialog dialog;
	NavPath navPath;
	Activity activity;
	private ActivityDelegate delegate;
	private TextView title;
	private Button back;
	private Button button;
	private ViewGroup right;
	private View rightView;
	private View refresh;
	private View progress;
	/**
	 * Set through setBusy; while busy or updating, isLocked is true and TabClickListener ignores
	 * tab clicks.
	 */
	private boolean busy = false;
	/**
	 * Stays false while a pull header shows loading, so the bar neither spins nor locks then.
	 */
	private boolean updating = false;

	public NavBar(ActivityDelegate delegate) {
		this.delegate = delegate;
		this.activity = delegate.getActivity();
	}

	public NavBar(BaseDialog dialog) {
		this.dialog = dialog;
	}

	private static void show(View v, boolean visible) {
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Finds the bar views in the page or dialog. The back button of a dialog closes it; a page
	 * shows it only when there is a page to go back to (see update).
	 */
	public void attach(NavPath navPath) {
		this.navPath = navPath;
		View bar = dialog != null ? dialog.findViewById(ViewIds.navBar) : activity.findViewById(ViewIds.navBar);
		if (bar == null)
			return;
		title = (TextView) bar.findViewById(ViewIds.navTitle);
		back = (Button) bar.findViewById(ViewIds.navBack);
		button = (Button) bar.findViewById(ViewIds.navButton);
		right = (ViewGroup) bar.findViewById(ViewIds.navRight);
		refresh = bar.findViewById(ViewIds.navRefresh);
		progress = bar.findViewById(ViewIds.navProgress);
		// Once navBar is found, navBack and navRefresh must be in it, since they are used without
		// checks.
		back.setOnClickListener(new BackClickListener(this));
		refresh.setOnClickListener(this);
		if (dialog != null) {
			back.setText(StringIds.back);
			show(back, true);
			return;
		}
		// A colour handed down from the page that opened this one.
		XAttributeSet options = (XAttributeSet) activity.getIntent().getSerializableExtra("x_inherit_option");
		// The colour string is turned into a colour by AppHelper.stringToColor.
		if (options != null && options.hasAttribute("navigationBarBackgroundColor"))
			bar.setBackgroundColor(AppHelper.getInstance().stringToColor(options.getString("navigationBarBackgroundColor")));
	}

	/**
	 * Title of the data; back button named after the previous page of the tab, or after the page
	 * that called this one; refresh button when the data can be refreshed.
	 */
	public void update(NavPath navPath, XPSData data) {
		this.navPath = navPath;
		if (title == null)
			return;
		setTitle(data != null ? data.getTitle() : activity.getTitle());
		CharSequence backTitle;
		boolean canBack;
		if (navPath != null) {
			backTitle = navPath.getPreviousTitle();
			// A NavPath depth of 1 is the first page of its path, so no back button is shown;
			// depth 2 shows it.
			canBack = navPath.getDepth() > 1;
		} else {
			backTitle = activity.getIntent().getCharSequenceExtra("x_call_title");
			canBack = !delegate.isRootPage();
		}
		// An empty or missing previous title falls back to the plain "back" string.
		if (backTitle == null || backTitle.length() <= 0)
			backTitle = activity.getString(StringIds.back);
		back.setText(backTitle);
		show(back, canBack);
		showIndicator();
	}

	private void showIndicator() {
		boolean spinning = busy || updating;
		show(progress, spinning);
		// Refresh shows only when nothing spins and the delegate allows it, so the two views never
		// show together.
		show(refresh, !spinning && delegate != null && delegate.canRefresh());
	}

	/**
	 * While data is loading the bar shows it is busy, unless the page's pull header shows it.
	 */
	public void setUpdateIndicator(boolean updating, boolean hasPullHeader) {
		this.updating = updating && !hasPullHeader;
		showIndicator();
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
		showIndicator();
	}

	public boolean isLocked() {
		return busy || updating;
	}

	public void setTitle(CharSequence text) {
		if (title != null)
			title.setText(text);
	}

	public void setTitle(String text, int iconRes) {
		setTitle(text);
		if (title != null)
			title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
	}

	/**
	 * The right button with a text and/or an icon; neither hides it.
	 */
	public void setButton(String text, int iconRes) {
		if (button == null)
			return;
		button.setText(text);
		// An icon resource of 0 sets no drawable.
		button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		show(button, text != null || iconRes != 0);
	}

	public void setRightButton(String text, int iconRes) {
		setButton(text, iconRes);
	}

	public void setButtonListener(View.OnClickListener listener) {
		if (button != null)
			button.setOnClickListener(listener);
	}

	public void setOnRightButtonClickListener(View.OnClickListener listener) {
		setButtonListener(listener);
	}

	/**
	 * A view of the page's own in place of the right button; null leaves the place empty.
	 */
	public void setRightView(View view) {
		if (right == null)
			return;
		if (rightView != null)
			right.removeView(rightView);
		rightView = view;
		// The right button and a right view share the spot, so the button is hidden whenever a
		// view is set.
		show(button, false);
		if (view != null)
			right.addView(view);
	}

	/**
	 * The page takes the clicks of the back and right buttons.
	 */
	public void setListener(View.OnClickListener listener) {
		// Only the back button is checked, so a layout with a back button must also have the right
		// button.
		if (back != null) {
			back.setOnClickListener(listener);
			button.setOnClickListener(listener);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the refresh button uses this listener, so every click here is a refresh request.
		delegate.dispatchRefresh(this);
	}
}
