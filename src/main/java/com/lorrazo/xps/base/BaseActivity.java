/*
 * Base for the app's content screens, which hand page setup, data loading, dialogs, navigation and
 * teardown to an ActivityDelegate built in onCreate. When the service is not open, onCreate
 * instead starts Launch and finishes, leaving the delegate null, which is why finish, onDestroy
 * and startActivityForResult check it. Activity starts are routed: an action or the x_call_outer
 * extra starts normally, while other intents open inside the navigation path's tab group when one
 * exists. Refreshes are throttled by a minimum update interval read from the global skin, and
 * setUpdateIndicator keeps the nav bar and the optional pull header in step.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XPullHeader;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.activity.CoverFlowActivity;
import com.lorrazo.xps.activity.Launch;
import com.lorrazo.xps.activity.TopTabActivity;
import com.lorrazo.xps.activity.XPSDataIntent;
import com.lorrazo.xps.bar.NavBar;
import com.lorrazo.xps.XpsApp.AppHelper;

import java.util.Date;

public abstract class BaseActivity extends Activity implements XPSDataListener, NavBarHost {

	/**
	 * Null only when onCreate found the service closed.
	 */
	public ActivityDelegate mImpl;
	/**
	 * Not assigned in this class; while it is null, refreshes are never throttled and only the nav
	 * bar shows progress.
	 */
	public XPullHeader mPullHeader;
	
	protected int mActivityLayoutId = 0;	

	public BaseActivity() {
	}

	/**
	 * With a path deeper than one, a level is popped, and this activity still finishes unless that
	 * pop already finished it; e.g. depth 3 pops once and then finishes. A shallower path or none
	 * just finishes.
	 */
	public void back() {
		ActivityDelegate impl = this.mImpl;
		NavPath navPath = impl.getNavPath();
		if ((navPath != null) && (navPath.getDepth() > 1)) {
			navPath.popActivity();
			if (impl.activity.isFinishing())
				return;
		}
		impl.activity.finish();
	}
	
    @Override
    public void dataDidFail(XException e) {
		this.setUpdateIndicator(false);
		AppHelper.getInstance().showError(this, e);
    }
    
    @Override
    public void dataDidFinish(int err) {
    	if (0 == err) {
            this.setUpdateIndicator(false);
    	}
    }

	@Override
	public void finish() {
		// The delegate ends the page before the framework finish; mImpl is null if onCreate bailed
		// out.
		if (mImpl != null)
			mImpl.finishPage();
		super.finish();
	}

	public XPSData getData() {
		return this.mImpl.getData();
	}

	public ActivityDelegate getImpl() {
		return mImpl;
	}

	public NavBar getNavBar() {
		return this.mImpl.getNavBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A child returning 90001 makes this screen finish too, with result 1.
		if (90001 == resultCode) {
	        setResult(1);
	        finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		XPSService service = XPSService.getInstance();
		
		// Without an opened service the screen restarts from Launch and finishes, never building
		// the delegate.
		if (!service.isOpened()) {
			// errors happened...
			XLog.getLog().error("Service not opened!");
			super.startActivity(new Intent(this, Launch.class));
			finish();
		} else {
			// requestWindowFeature runs before initPage, since the framework refuses it once
			// content has been set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.mImpl = new ActivityDelegate(this, this);
			this.mImpl.initPage();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The delegate gets the first chance at each dialog id; when it returns null, the
		// framework default applies.
		Dialog dialog = this.mImpl.createDialog(id);
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Refresh and settings items are added only for home-stack screens; returning true still
		// allows the menu otherwise, even if empty.
		if (this.mImpl.isInHomeStack()) {
			menu.add(Menu.NONE, ViewIds.menu_refresh, Menu.NONE, StringIds.menu_refresh).setIcon(DrawableIds.ic_menu_refresh);
			menu.add(Menu.NONE, ViewIds.menu_settings, Menu.NONE+1, StringIds.menu_settings).setIcon(DrawableIds.ic_menu_settings);
		}
		
		return true;
	}

	@Override
	protected void onDestroy() {
		if (this.mImpl != null) {
			this.mImpl.releaseData();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Keys the delegate will not handle return false without reaching the framework. Back on
		// home data opens dialog 90002 instead of leaving and still reports the key unconsumed.
		if (this.mImpl.canHandleKey(keyCode)) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.mImpl.isHomeData())) {
				consumed = false;
				showDialog(90002);
			} else {
				consumed = super.onKeyDown(keyCode, event);
			}
		}
		return consumed;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True is returned for every item, including ones passed to the superclass.
		int itemId = item.getItemId();
		
		if (ViewIds.menu_refresh == itemId) {
        	this.refreshData(item); 
        } else if (ViewIds.menu_settings == itemId) {
        	final XPSService service = XPSService.getInstance();
        	final XPSDataIntent intent = new XPSDataIntent(this, service.getSettingChannel());
        	intent.open(this);
        } else {
        	super.onOptionsItemSelected(item);
        }
		
		return true;
	}

	@Override
	protected void onPause() {
		XPSStat.onPause(this.mImpl.activity);
        super.onPause();
	}

	@Override
	public boolean onPrepareNavBar() {
		return false;
	}

	@Override
	protected void onResume() {
		XPSStat.onResume(this.mImpl.activity);
        super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.mImpl.onPageShown();
		
        // The pull header is reskinned from the global common properties on each start, after the
        // delegate's page-shown hook.
        if (this.mPullHeader != null)
        {
    		XUiSkin skin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty");
        	this.mPullHeader.setSkin(skin);
        }
	}

	public boolean openData() {
		return this.mImpl.openData(0, this);
	}

	public boolean openData(int page) {		
		return this.mImpl.openData(page, this);
	}

	public boolean refreshData(Object sender) {
		boolean ret = false;
		
        // Default data loads unless a pull header exists and the last update is too recent. When
        // throttled and the header itself asked, the header is closed with no time so it stops
        // refreshing; the result is then false.
        if ((this.mPullHeader == null) || (!checkDataUpdateDuration()))
        {
            setUpdateIndicator(true);
            ret = this.mImpl.openDefaultData(this);
        }
        else
        {
        	if (this.mPullHeader == sender)
        	{
        		this.mPullHeader.onRefreshComplete(null);
        	}
        }
		
		return ret;
	}

	public boolean refreshData(Object sender, boolean search) {
		boolean ret = false;
		
        // Same as refreshData(Object), except that a search skips the throttle.
        if ((this.mPullHeader == null) || search || (!checkDataUpdateDuration()))
        {
            setUpdateIndicator(true);
            ret = this.mImpl.openDefaultData(this);
        }
        else
        {
        	if (this.mPullHeader == sender)
        	{
        		this.mPullHeader.onRefreshComplete(null);
        	}
        }
		
		return ret;
	}

	public void setData(XPSData data) {
		this.mImpl.setData(data);
	}
	
	/**
	 * True when the current channel updated fewer than updateMinDuration seconds ago, with a toast
	 * of the seconds left. A missing or non-positive setting, non-channel data or a missing update
	 * time never throttles.
	 */
	private boolean checkDataUpdateDuration() {
		XPSData data = null;
		int duration = 0; //秒为单位
		boolean overflow = false;
		
		XUiSkin uiSkin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty");
		if ((uiSkin != null) && uiSkin.hasAttribute("updateMinDuration")) {
			duration = uiSkin.getInt("updateMinDuration");
		}
		
		if (duration > 0) {
			data = this.mImpl.getData();
			if ((data != null ) && (data instanceof XPSChannel)) {
				XPSChannel channel = (XPSChannel) data;
				Date updateTime = channel.updateTime;
				if (updateTime != null) {
					long current = System.currentTimeMillis();
					long past = updateTime.getTime();
					// Integer division gives whole seconds, e.g. 45 900 ms becomes 45.
					past = (current - past) / 1000;
					// With a 60 s minimum and 45 s elapsed, 45 - 60 = -15, so the message is
					// formatted with 15.
					duration = (int)past - duration;
					if (duration < 0) {
						Resources res = this.getResources();
						String msg = res.getString(StringIds.update_too_frequent);
						this.mImpl.showToast(String.format(msg, -duration));
						overflow = true;
					}
				}
			}
		}
		
		return overflow;
	}

	public void setUpdateIndicator(boolean isUpdating) {
		NavBar navBar = this.mImpl.getNavBar();
		// The nav bar is also told whether a pull header exists.
		navBar.setUpdateIndicator(isUpdating, (mPullHeader != null));
		
		if (mPullHeader != null)
		{
			if (isUpdating)
			{
				mPullHeader.setState(XPullHeader.REFRESHING);
			}
			else
			{
				// When stopping, the header shows the channel's update time, the pubDate of other
				// data, or no time without data.
				XPSData data = this.mImpl.getData();
				if (data != null)
				{
		    		if (data instanceof XPSChannel) {
		    			XPSChannel channel = (XPSChannel) data;
		    			mPullHeader.onRefreshComplete(channel.updateTime);
		    		} else {
		    			mPullHeader.onRefreshComplete(data.pubDate);
		    		}
				}
				else
				{
					mPullHeader.onRefreshComplete(null);
				}
			}
		}
	}

	public void showMessage(int resId) {
		String msg = this.getResources().getString(resId);
		this.mImpl.showTitledDialog(msg);
	}

	public void showMessage(String msg) {
		this.mImpl.showTitledDialog(msg);
	}

	public void showNavbar() {
		this.mImpl.initNavBar();
	}

	public boolean showNavbarByUiParams(boolean defaultValue) {
		boolean show = defaultValue;
		
		// Non-home screens always show the nav bar. On home data, a channel's uiParams decide:
		// showNavgationBar wins when present, else the inverse of hideNavigationBar, else
		// defaultValue; e.g. default true with only hideNavigationBar=true gives false.
		if (this.getImpl().isHomeData()) {
			XPSData data = this.getData();
			if ((data != null) && (data instanceof XPSChannel)) {
				XPSChannel channel = (XPSChannel) data;
				XAttributeSet uiParam = channel.uiParams;
				if (null != uiParam) {
					show = uiParam.getBoolean("showNavgationBar",
						!uiParam.getBoolean("hideNavigationBar", !show));
				}
			}
		} else {
			show = true;
		}
		
		if (show) {
			this.mImpl.initNavBar();
		}
		
		return show;
	}

	public void showToast(String msg) {
		this.mImpl.showToast(msg); 
	}

	@Override
	public void startActivity(Intent intent) {
		String intentAction = intent.getAction();
		// Intents with an action or the x_call_outer flag start normally, as do all intents when
		// the path has no tab group. Inside a group, TopTabActivity targets and starts from a
		// CoverFlowActivity still start normally; the rest get a call depth and open inside the
		// tab.
		if ((intentAction != null) || intent.getBooleanExtra("x_call_outer", false)) {
			super.startActivity(intent);
		} else {
			NavPath navPath = this.mImpl.getNavPath();
			if ((navPath == null) || (navPath.getGroup() == null)) {
				super.startActivity(intent);
			} else {
				String activity = intent.getComponent().getClassName();
				String tabActivity = TopTabActivity.class.getName();
				if (activity.equals(tabActivity) || this instanceof CoverFlowActivity) {
					super.startActivity(intent);
				} else {
					this.mImpl.addCallDepth(intent);
					navPath.startInTab(intent);				
				}
			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (this.mImpl != null) {
			// The delegate prepares the intent first, but only once it exists.
			this.mImpl.prepareCallIntent(intent);
		}

		super.startActivityForResult(intent, requestCode);
	}
}
