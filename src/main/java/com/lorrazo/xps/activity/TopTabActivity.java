/*
 * Builds a TabHost with one tab per child channel. Each tab's content is an intent for that child,
 * and it carries a NavPath whose parent is this page's path, so navigation inside a tab nests
 * under this page. The tab marker animates only on user changes. The home page also opens the
 * app's advert and closes it in onDestroy.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.widget.TabHost;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseTabActivity;
import com.lorrazo.xps.base.NavPath;

/**
 * A tab per child channel, the tabs above the pages (uiType 5). Each tab keeps its own NavPath, so
 * pages opened in a tab stay in it; the marker slides to the selected tab. As the home page it
 * also shows the app's advert.
 */
public class TopTabActivity extends BaseTabActivity implements TabHost.OnTabChangeListener {
	AdvertListener advertListener;

	int layoutId() {
		return LayoutRes.top_tab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (impl == null)
			return;
		setContentView(layoutId());
		showNavbar();
		XPSChannel channel = (XPSChannel) getData();
		TabHost tabHost = getTabHost();
		XDataArray childs = channel.getChilds();
		for (int i = 0; i < childs.size(); i++) {
			// Tab ids are the child indexes as strings, for example "0", "1", "2".
			TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(i)).setIndicator(((XPSData) childs.get(i)).getTitle());
			NavPath navPath = new NavPath(spec, this);
			navPath.setTabIndex(i);
			navPath.setParent(impl.getNavPath());
			XPSDataIntent intent = new XPSDataIntent(this, channel, i);
			intent.putExtra("x_navpath", navPath);
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
		tabHost.setOnTabChangedListener(this);
		// The first selection is placed without animation; onTabChanged later animates it.
		animateTabSelection(tabHost, false);

		XPSAdvert advert = XPSService.getInstance().getAdvert();
		// The advert is opened only on the home data, and only when the service has one.
		// advertListener stays null otherwise, which onDestroy checks.
		if (advert != null && impl.isHomeData()) {
			advertListener = new AdvertListener(this, advert, findViewById(ViewIds.advert));
			advert.open(0, advertListener);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		animateTabSelection(getTabHost(), true);
	}

	@Override
	protected void onDestroy() {
		if (advertListener != null)
			advertListener.advert.close();
		super.onDestroy();
	}
}
