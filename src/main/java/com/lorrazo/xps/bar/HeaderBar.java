/*
 * Summary header shown above news. init finds the icon, title, description and date views and
 * creates the binder. bindData pushes data into the icon, title and description. applySkin reads
 * layout settings from the showSummaryHeader_values subset, then colours and effects from the
 * skin. Views that applySkin hides are set to null, so the later steps of that call skip them.
 * bindData uses the binder without a null check, so init must run first.
 */
package com.lorrazo.xps.bar;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.DataBinder;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.XpsApp.AppHelper;

/**
 * 新闻头部摘要信息显示
 */
public final class HeaderBar extends BaseBar {
	ActivityDelegate host;

	DataBinder binder = null;

	ImageView icon = null;
	TextView title = null;
	TextView desc = null;
	TextView date = null;

	@Override
	public final void bindData(XPSData data) {
		binder.setData(data);
		binder.bindTo(icon);
		binder.bindTo(title);
		binder.bindTo(desc);
	}

	@Override
	public final void applySkin(XAttributeSet attr, XUiSkin uiSkin) {
		super.applySkin(attr, uiSkin);

		if (attr != null) {
			XAttributeSet values = attr.getSubset("showSummaryHeader_values");
			// An empty subset hides the whole header, drops every view reference and returns
			// before the colour section. A subset with exactly one entry changes no layout and
			// goes straight to the colours.
			if (values != null && values.size() <= 0) {
				getView().setVisibility(View.GONE);
				icon = null;
				title = null;
				desc = null;
				date = null;
				return;
			} else if (values != null && values.size() > 1) {
				if (title != null) {
					// A non-positive line count hides the title. Otherwise the title is shown with
					// that many lines and a font size in sp. Alignment 0 means left, 1 centred and
					// 2 right; any other value keeps the current gravity.
					int lineCount = values.getInt("titleLineCount");
					if (lineCount > 0) {
						title.setVisibility(View.VISIBLE);
						title.setMaxLines(lineCount);
						int fontSize = values.getInt("titleFontSize");
						title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
						int align = values.getInt("titleAlignment");
						switch (align) {
						case 0:
							title.setGravity(Gravity.LEFT);
							break;
						case 1:
							title.setGravity(Gravity.CENTER_HORIZONTAL);
							break;
						case 2:
							title.setGravity(Gravity.RIGHT);
							break;
						default:
							break;
						}
					} else {
						title.setVisibility(View.GONE);
					}
				}

				if (desc != null) {
					// Follows the same rules as the title, using the desc-prefixed keys.
					int lineCount = values.getInt("descLineCount");
					if (lineCount > 0) {
						desc.setVisibility(View.VISIBLE);
						desc.setMaxLines(lineCount);
						int fontSize = values.getInt("descFontSize");
						desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
						int align = values.getInt("descAlignment");
						switch (align) {
						case 0:
							desc.setGravity(Gravity.LEFT);
							break;
						case 1:
							desc.setGravity(Gravity.CENTER_HORIZONTAL);
							break;
						case 2:
							desc.setGravity(Gravity.RIGHT);
							break;
						default:
							break;
						}
					} else {
						desc.setVisibility(View.GONE);
					}
				}

				if (icon != null) {
					int iconAlignment = values.getInt("iconAlignment");
					// 图标对齐方式为1时把图标移到最前
					if (1 == iconAlignment) {
						icon.getParent().bringChildToFront(icon);
					}
					// The binder's show mode is replaced only when the key is present; otherwise
					// the binder keeps its current mode.
					if (values.hasAttribute("iconShowMode")) {
						int iconShowMode = values.getInt("iconShowMode");
						binder.setIconShowMode(iconShowMode);
					}
					int iconMode = binder.getIconShowMode();
					// Mode 2 hides the icon and drops the reference, so the icon effect below is
					// skipped.
					if (2 == iconMode) {
						icon.setVisibility(View.GONE);
						icon = null;
					} else {
						icon.setVisibility(View.VISIBLE);

						// values now points at the icon size subset, whose sizes are in dp and
						// converted to pixels. If both sizes are positive, both are set. If only
						// the height is positive, the width wraps content. Otherwise the params
						// are left as they are. For example, width 0 and height 40 give a
						// 40dp-high icon with wrapped width.
						values = values.getSubset("iconSize_values");
						if (values != null) {
							ViewGroup.LayoutParams params = icon.getLayoutParams();
							final int w = values.getInt("width", 0);
							final int h = values.getInt("height", 0);
							if (w > 0 && h > 0) {
								params.width = AppHelper.getInstance().dipToPx(w);
								params.height = AppHelper.getInstance().dipToPx(h);
							} else if (h > 0) {
								params.height = AppHelper.getInstance().dipToPx(h);
								params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
							}
						}
					}
				}
			}
		}

		// Fonts are applied only for colour keys the skin defines, and only to views that are
		// still referenced.
		if (uiSkin != null) {
			XUiSkin skin = uiSkin.getContainer("headerBackground");
			if (skin != null) {
				skin.setBackground(getView());
			}

			if (title != null && uiSkin.hasAttribute("titleColor")) {
				uiSkin.setFont(title, "title", false);
			}
			if (desc != null && uiSkin.hasAttribute("descColor")) {
				uiSkin.setFont(desc, "desc", false);
			}
			if (date != null && uiSkin.hasAttribute("dateColor")) {
				uiSkin.setFont(date, "date", false);
			}
			// The effect needs an XImageView; a plain ImageView is left unchanged.
			if (icon != null && uiSkin.hasAttribute("iconEffect")) {
				skin = uiSkin.getContainer("iconEffect");
				if (skin != null && icon instanceof XImageView) {
					skin.setIconEffect((XImageView) icon, true);
				}
			}
		}
	}

	@Override
	public final void init(final ActivityDelegate delegate, View v, View inner) {
		super.init(delegate, v, inner);
		host = delegate;

		binder = new DataBinder();
		if (v != null) {
			icon = (ImageView) v.findViewById(ViewIds.icon);
			title = (TextView) v.findViewById(ViewIds.title);
			desc = (TextView) v.findViewById(ViewIds.desc);
			date = (TextView) v.findViewById(ViewIds.date);
		}
	}
}
