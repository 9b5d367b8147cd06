/*
 * Bar that shows a channel's icon, title, description and a count line. init finds the child views
 * and creates the binder. bindData then fills those views, and for channel data it wraps the
 * channel's inner properties in a UserInfo first. setVisibility changes only the direct children,
 * not the container, so the container's own visibility stays as it was.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.share.UserInfo;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.DataBinder;
import com.lorrazo.xps.base.ActivityDelegate;

public final class ChannelBar extends BaseBar {
	ActivityDelegate host;

	DataBinder binder = null;

	ImageView icon = null;
	TextView title = null;
	TextView desc = null;
	TextView date = null;

	@Override
	public final void setVisibility(final int visibility) {
		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			int i = 0;
			final int n = vg.getChildCount();
			while (i < n) {
				final View v = vg.getChildAt(i);
				v.setVisibility(visibility);
				i++;
			}
		}
	}

	@Override
	public final void bindData(XPSData data) {
		if (data != null && binder != null) {
			if (data instanceof XPSChannel) {
				final XPSChannel ch = (XPSChannel) data;
				final JsonPropSet props = data.innerProps;
				final UserInfo userInfo = new UserInfo();
				userInfo.setProps(props);
				binder.setData(userInfo);

				// The count comes from the statuses_count property. If that property is missing or
				// not positive, the channel's child count is used instead; for example,
				// statuses_count 0 with 5 children shows 5.
				if (this.date != null) {
					int count = 0;
					if (props != null && props.hasAttribute("statuses_count")) {
						count = props.getInt("statuses_count");
					}
					if (count <= 0) {
						count = ch.getChildCount();
					}
					// The format string is read from resources and gets the count as its only
					// argument.
					date.setText(String.format(date.getResources().getString(StringIds.statusesCount), count));
				}
			} else {
				binder.setData(data);
			}
			// Binding runs for channel data and for any other data alike, after the binder's data
			// has been set in either branch.
			binder.bindTo(icon);
			binder.bindTo(title);
			binder.bindTo(desc);
		}
	}

	@Override
	public final void applySkin(XAttributeSet attr, XUiSkin uiSkin) {
		super.applySkin(attr, uiSkin);
	}

	@Override
	public final void init(final ActivityDelegate delegate, View v, View inner) {
		super.init(delegate, v, inner);
		host = delegate;

		binder = new DataBinder();
		binder.setIconShowMode(3);
		if (v != null) {
			icon = (ImageView) v.findViewById(ViewIds.icon);
			title = (TextView) v.findViewById(ViewIds.title);
			desc = (TextView) v.findViewById(ViewIds.desc);
			date = (TextView) v.findViewById(ViewIds.count);
			final ImageView iv = (ImageView) v.findViewById(ViewIds.channelIcon);
			if (iv != null) {
				iv.setImageResource(DrawableIds.channelIcon);
			}

			// Every direct ImageView child gets the channel item drawable, from the last child to
			// the first. If the channelIcon view found above is a direct child, this replaces the
			// image just set on it. v must be a ViewGroup for this cast.
			final ViewGroup vg = (ViewGroup) v;
			int i = vg.getChildCount() - 1;
			while (i >= 0) {
				final View c = vg.getChildAt(i);
				if (c instanceof ImageView) {
					((ImageView) c).setImageResource(DrawableIds.channelItem);
				}
				i--;
			}
		}
	}
}
