/*
 * Binds one advert to a given view: the constructor makes this object the view's click handler,
 * and dataDidFinish, called once the advert data is loaded, fills in the icon and title and shows
 * the view.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.DataBinder;

/**
 * Shows the app's advert in the home page's advert view once the advert channel is loaded; a tap
 * opens the advert's link in the browser.
 */
final class AdvertListener implements XPSDataListener, View.OnClickListener {
	final Activity activity;
	final XPSAdvert advert;
	final View view;

	AdvertListener(Activity activity, XPSAdvert advert, View view) {
		this.activity = activity;
		this.advert = advert;
		this.view = view;
		view.setOnClickListener(this);
	}

	@Override
	public void dataDidFinish(int result) {
		// Nothing is shown on an error result, on a page that is closing or for an empty advert,
		// so the view keeps the visibility its layout gave it.
		if (0 != result || activity.isFinishing() || advert.getCount() <= 0)
			return;
		advert.next();
		DataBinder binder = new DataBinder();
		binder.setData(advert);
		binder.bindTo((ImageView) view.findViewById(ViewIds.icon));
		binder.bindTo((TextView) view.findViewById(ViewIds.title));
		view.setVisibility(View.VISIBLE);
		advert.popup();
	}

	@Override
	public void dataDidFail(XException e) {
		XLog.getLog().error("advert not loaded: " + e.getMessage());
	}

	@Override
	public void onClick(View v) {
		// A tap does nothing when the link is missing or empty.
		if (advert.link != null && advert.link.length() > 0)
			XPSDataIntent.openInBrowser(activity, advert.link);
	}
}
