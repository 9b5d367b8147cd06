/*
 * Base for tab container screens, set up like the content screens: onCreate applies the tab theme,
 * then either restarts from Launch when the service is closed or builds an ActivityDelegate for
 * dialogs, navigation and teardown. Back presses first pop the navigation path stored in the
 * current tab activity's intent. Refreshes are forwarded to the current tab when it is a
 * BaseActivity, and intents for children carry an incremented x_call_depth. animateTabSelection
 * moves a marker view under the selected tab.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.StyleIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.activity.TopTabActivity;
import com.lorrazo.xps.bar.NavBar;
import com.lorrazo.xps.XpsApp.AppHelper;

public abstract class BaseTabActivity extends TabActivity implements XPSDataListener, NavBarHost {

	protected XUiSkin skin = null;
	protected ActivityDelegate impl;
	protected String title = null;

	public BaseTabActivity() {
	}

	/**
	 * Children of a home-stack screen get depth 2; others get this screen's depth plus one,
	 * reading a missing value as 1, so a screen at depth 3 passes 4.
	 */
	private void addCallDepth(Intent intent) {
		if ((this.impl != null) && this.impl.isInHomeStack()){
			intent.putExtra("x_call_depth", 2);		
		} else {
			Intent cur = this.getIntent();
			int depth = cur.getIntExtra("x_call_depth", 1);
			intent.putExtra("x_call_depth", depth+1);
		}
	}

    @Override
    public void dataDidFail(XException e) {
		this.getNavBar().setUpdateIndicator(false, false);
		AppHelper.getInstance().showError(this, e);
    }
    
    @Override
    public void dataDidFinish(int err) {
    	// Unlike the content screens, the indicator is cleared whatever the error code.
    	this.getNavBar().setUpdateIndicator(false, false);
    }
    
	/**
	 * Does nothing unless the downArrow view exists and is visible. Once the marker has a width,
	 * it takes the selected tab's width and window x position; before that, its width is the
	 * display width split evenly among the tabs, e.g. 480 over 4 tabs gives 120, and the margin
	 * shifts by half the width difference.
	 */
	public final void animateTabSelection(TabHost tabHost, boolean animate) {
		final View tabSelect = tabHost.findViewById(ViewIds.downArrow);
		if (null != tabSelect) {
			if (View.VISIBLE == tabSelect.getVisibility()) {
				final View indicator = tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab());
				if (null != indicator) {
					ViewGroup.MarginLayoutParams vp = (ViewGroup.MarginLayoutParams) tabSelect.getLayoutParams();
					
					int normalLeft = vp.leftMargin;
					if (tabSelect.getWidth() > 0) {
						int[] location = new int[2];
						indicator.getLocationInWindow(location);
						vp.width = indicator.getWidth();
						vp.leftMargin = location[0];
					} else {
						Display dis = this.getWindow().getWindowManager().getDefaultDisplay();
						vp.width = dis.getWidth() / tabHost.getTabWidget().getTabCount();
						vp.leftMargin += (indicator.getWidth() - tabSelect.getWidth()) / 2;
					}
					if (animate) {
						// The animation starts offset by the old margin minus the new one and
						// slides to zero; the new params are handed to the listener rather than
						// set here, while without animation they are applied at once.
						int slide = normalLeft - vp.leftMargin;
						Animation ta = new TranslateAnimation(slide, 0.0f, 0.0f, 0.0f);
						ta.setDuration(300);
						ta.setRepeatCount(0);
						tabSelect.setAnimation(ta);
						ta.startNow();
						ta.setAnimationListener(new TabAnimationListener(this, tabSelect, vp));
					} else {
						tabSelect.setLayoutParams(vp);
					}
				}
			}
		}
	}

	public final XPSData getData() {
		return this.impl.getData();
	}

	public final NavBar getNavBar() {
		return this.impl.getNavBar();
	}

	@Override
	public ActivityDelegate getImpl() {
		return impl;
	}

	@Override
	public void finish() {
		if (this.impl != null)
			this.impl.finishPage();
		super.finish();
	}

	public final boolean refreshCurrentData(Object sender) {
		boolean ret = false;

		// Only a BaseActivity in the current tab is refreshed; any other tab content returns
		// false.
		LocalActivityManager am = this.getLocalActivityManager();
		Activity current = am.getCurrentActivity();
		if (current instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) current;
			ret = activity.refreshData(sender);
		}

		return ret;
	}

	public final void showNavbar() {
		this.impl.initNavBar();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the tab host is built with it.
		this.setTheme(StyleIds.tab_theme);	
		super.onCreate(savedInstanceState);
		XPSService service = XPSService.getInstance();
		
		if (!service.isOpened()) {
			XLog.getLog().error("Service not opened!");
			super.startActivity(new Intent(this, Launch.class));
			this.finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			this.impl = new ActivityDelegate(this, this);
			this.impl.initPage();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = this.impl.createDialog(id);
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	protected void onDestroy() {
		if (this.impl != null) {
			this.impl.releaseData();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (this.impl.canHandleKey(keyCode)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// The path is read from the x_navpath extra of the current tab activity's intent,
				// so it reflects that tab rather than this container. Popping a deeper path
				// returns false at once; otherwise home data gets the exit dialog 90002 and other
				// screens the default handling.
				Activity current = this.getCurrentActivity();
				if (null != current) {
					Intent intent = current.getIntent();
					NavPath navPath = (NavPath) intent.getSerializableExtra("x_navpath");
					if ((navPath!= null) && (navPath.getDepth() > 1)) {
						navPath.popActivity();
						return false;
					}
				}
				if (this.impl.isHomeData()) {
					consumed = false;
					showDialog(90002);
				} else {
					consumed = super.onKeyDown(keyCode, event);
				}
			} else {
				consumed = super.onKeyDown(keyCode, event);
			}
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		XPSStat.onPause(this.impl.activity);
        super.onPause();
	}

	@Override
	public boolean onPrepareNavBar() {
		return false;
	}

	@Override
	protected void onResume() {
		XPSStat.onResume(this.impl.activity);
        super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.impl.onPageShown();
	}

	@Override
	public void startActivity(Intent intent) {
		// Unlike the content screens, x_call_outer is not checked; only an action forces a normal
		// start. Inside a tab group only TopTabActivity starts normally, and everything else opens
		// inside the tab with a call depth.
		String intentAction = intent.getAction();
		if (intentAction != null) {
			super.startActivity(intent);
		} else {
			NavPath navPath = this.impl.getNavPath();
			if ((navPath == null) || (navPath.getGroup() == null)) {
				super.startActivity(intent);
			} else {
				String cls = intent.getComponent().getClassName();
				if (cls.equals(TopTabActivity.class.getName())) {
					super.startActivity(intent);					
				} else {
					addCallDepth(intent);
					navPath.startInTab(intent);					
				}
			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Intents started for a result carry a call depth and this screen's title as x_call_title,
		// but only once the delegate exists.
		if (this.impl != null) {
			this.addCallDepth(intent);
			intent.putExtra("x_call_title", this.getTitle());
		}
		
		super.startActivityForResult(intent, requestCode);
	}

}
