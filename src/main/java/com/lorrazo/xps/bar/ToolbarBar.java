/*
 * Toolbar of action buttons held in one container view. The skin sets the background and decides
 * which buttons are shown. setClickListener gives one listener to every direct Button or
 * ImageButton child. setViewEnabled switches a child between its enabled and disabled look. Every
 * method uses the view stored by init, so init must run first.
 */
package com.lorrazo.xps.bar;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.XpsApp.AppHelper;

/**
 * 工具栏按钮
 * - 下载图片
 * - 分享
 * - 左右切换
 * - 字体大小调整
 * - 收藏
 */
public final class ToolbarBar extends BaseBar {
	public final View findChild(int id) {
		return view.findViewById(id);
	}

	/**
	 * Does nothing if the id is not found or the state already matches. An ImageView gets its
	 * enabled flag and a colour filter on a mutated drawable, so other users of that drawable are
	 * not affected. Any other view is passed to the app helper.
	 */
	public final void setViewEnabled(int id, boolean enabled) {
		final View v = view.findViewById(id);
		if (v != null) {
			if (enabled != v.isEnabled()) {
				if (v instanceof ImageView) {
					v.setEnabled(enabled);
					ImageView img = (ImageView) v;
					Drawable d = img.getDrawable();
					if (d != null) {
						d = d.mutate();
						if (enabled) {
							d.clearColorFilter();
						} else {
							d.setColorFilter(Color.argb(168, 255, 75, 75), PorterDuff.Mode.DST_OUT);
						}
						img.setImageDrawable(d);
					}
				} else {
					AppHelper.getInstance().setButtonEnabled(v, enabled);
				}
			}
		}
	}

	/**
	 * Only direct children are covered, so buttons nested deeper keep their previous listener. The
	 * view must be a ViewGroup.
	 */
	public final void setClickListener(View.OnClickListener listener) {
		final ViewGroup vg = (ViewGroup) view;
		final int n = vg.getChildCount();
		for (int i = 0; i < n; i++) {
			final View v = vg.getChildAt(i);
			if (v instanceof ImageButton || v instanceof Button) {
				v.setOnClickListener(listener);
			}
		}
	}

	@Override
	public final void applySkin(XAttributeSet attr, XUiSkin uiSkin) {
		super.applySkin(attr, uiSkin);

		final View v = this.view;

		// The toolbar-specific background container is used first, with the general background as
		// the fallback. If neither exists, the background stays unchanged. uiSkin must not be
		// null.
		XUiSkin skin = uiSkin.getContainer("toolbarBackground");
		if (skin == null) {
			skin = uiSkin.getContainer("background");
		}
		if (skin != null) {
			skin.setBackgroundAndMask(v, DrawableIds.toolbarMask);
		}

		// Each optional button is shown or hidden by its own boolean skin key; a button that is
		// absent from the layout is skipped.
		View child = v.findViewById(ViewIds.downloadImage);
		if (child != null) {
			final boolean visible = uiSkin.getBoolean("downloadImage");
			child.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		child = v.findViewById(ViewIds.share);
		if (child != null) {
			final boolean visible = uiSkin.getBoolean("share");
			child.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		// The left and right buttons share one key, so they are always shown or hidden together.
		child = v.findViewById(ViewIds.leftButton);
		if (child != null) {
			final boolean visible = uiSkin.getBoolean("leftRightButton");
			child.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		child = v.findViewById(ViewIds.rightButton);
		if (child != null) {
			final boolean visible = uiSkin.getBoolean("leftRightButton");
			child.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		child = v.findViewById(ViewIds.adjustFontSize);
		if (child != null) {
			final boolean visible = uiSkin.getBoolean("adjustFontSize");
			child.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		child = v.findViewById(ViewIds.favorites);
		if (child != null) {
			final boolean visible = uiSkin.getBoolean("favorites");
			child.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public final void init(ActivityDelegate delegate, View v, View inner) {
		super.init(delegate, v, inner);
	}
}
