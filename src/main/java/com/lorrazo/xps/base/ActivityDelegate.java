/*
 * Serves as the shared page helper that an Activity delegates to. It lazily resolves the page's
 * XPSData and NavPath from the launching Intent's extras and caches them in fields. On
 * construction it registers a local close receiver, which finishPage later unregisters along with
 * the page's DataCache reference. initPage records the activity in its navigation path and picks
 * up the title and UI template, and onPageShown syncs the path title and runs a one-shot startup
 * script on the home page. Data opened through openData or openDefaultData is closed by
 * releaseData only while dataRequested still refers to the current data object.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.activity.SettingActivity;
import com.lorrazo.xps.activity.StartupScript;
import com.lorrazo.xps.bar.NavBar;
import com.lorrazo.xps.XpsApp.AppHelper;

public final class ActivityDelegate {
	protected NavPath navPath = null;
	protected XPSData data = null;
	/**
	 * Set when this delegate opens its data and cleared by setData when a different object
	 * replaces it, so releaseData never closes a replacement it did not open.
	 */
	protected boolean dataRequested = false;
	/**
	 * When true, releaseData also closes the shared XPSService.
	 */
	protected boolean ownsService = false;
	/**
	 * Makes canRefresh answer true even when the data object itself reports it cannot refresh;
	 * enableRefresh sets it.
	 */
	protected boolean forceRefresh = false;
	protected String dialogTitle;
	protected String progressMessage;
	protected String templateName;
	protected NavBar navBar;
	XPSDataListener dataListener;
	Activity activity;
	private BroadcastReceiver closeReceiver = null;
	
	public ActivityDelegate(Activity activity, XPSDataListener dataListener) {
		this.activity = activity;
		this.dataListener = dataListener;
		closeReceiver = new com.lorrazo.xps.base.CloseReceiver(this);
        // The receiver stays registered until unregisterCloseReceiver runs, either from finishPage
        // or from the receiver itself on a close broadcast.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(closeReceiver, new IntentFilter(CloseReceiver.ACTION));
        XLog.getLog().debug("registerReceiver "+closeReceiver+" in "+activity);
        // A launch flagged x_home clears the bitmap pool and notifies the app helper before the
        // page builds any views.
        if (activity.getIntent().getBooleanExtra("x_home", false)) {
        	XBitmapPool.getInstance().clear(false);
        	AppHelper.getInstance().onHomeLaunch();
        }
	}
	
	/**
	 * Synchronized and null-guarded, so the second of the two possible callers does nothing; if
	 * unregistering throws, the error is logged and the field stays set.
	 */
	final synchronized void unregisterCloseReceiver() {
    	if (closeReceiver != null) {
    		try {
    			XLog.getLog().debug("unregisterReceiver "+closeReceiver);
    			LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeReceiver);
    			closeReceiver = null;
    		} catch(Throwable e) {
    			XLog.getLog().error("unregisterReceiver error: ", e);
    		}
    	}
	}
	
	public final void showProgressDialog(String progressMessage) {
		// Stored before showDialog because createDialog reads this field when it builds the dialog
		// for id 90003.
		this.progressMessage = progressMessage;
		activity.showDialog(90003);
	}
	
	public final void showTitledDialog(String title) {
		this.dialogTitle = title;
		activity.showDialog(90001);
	}
	
	/**
	 * Builds the dialog for an id passed to Activity.showDialog and returns null for any other id.
	 * The 90001 dialog reads dialogTitle, the 90003 dialog reads progressMessage, and the 90002
	 * dialog uses fixed string resources; every button handler receives this delegate.
	 */
	public final Dialog createDialog(int id) {
		switch(id) {
		case 90001: { // alert with title only
			return new AlertDialog.Builder(this.activity)
			.setTitle(this.dialogTitle)
			.setPositiveButton(android.R.string.ok,
			new AlertOkListener(this))
			.create();
		}
		case 90003: { // indeterminate progress
			ProgressDialog dlg = new ProgressDialog(this.activity);
			dlg.setMessage(progressMessage);
			dlg.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it; only code can close it.
			dlg.setCancelable(false);

			return dlg;
        }
		case 90002: { // confirmation with two buttons
            return (new AlertDialog.Builder(this.activity))
                .setTitle(this.activity.getResources().getString(StringIds.confirmTitle))
                .setMessage(StringIds.confirmMessage)
                .setPositiveButton(this.activity.getResources().getString(StringIds.confirmPositive), new ConfirmPositiveListener(this))
                .setNegativeButton(this.activity.getResources().getString(StringIds.confirmNegative), new ConfirmNegativeListener(this))
                .create();
		}
		}
		return null;
	}
	

	public final void showToastResource(int detailResId) {
		Toast.makeText(this.activity, detailResId, Toast.LENGTH_SHORT).show();
	}
	
	public final void showToast(String detailString) {
		Toast.makeText(this.activity, detailString, Toast.LENGTH_SHORT).show();
	}
	
	public final void reportPause() {
		XPSStat.onPause(activity);
	}

	public final void reportResume() {
		XPSStat.onResume(activity);
	}
	
	/**
	 * page init.
	 */
	public final boolean initPage() {
		NavPath navPath = getNavPath();
		// Pushes this activity only when the path is empty or its top entry holds a different
		// Intent object. Re-running initPage for the same intent therefore adds no duplicate
		// entry.
		if (navPath != null)
			if (navPath.getDepth() <= 0 ||
				navPath.getCurrentIntent() != activity.getIntent())
				navPath.pushActivity(activity);
		if (getData() != null) {
			activity.setTitle(getData().getTitle());
			if (getData() instanceof XPSChannel)
				templateName = ((XPSChannel)getData()).uiTemplate;
		}
		// Returns false when the service has no config; the title and template are already set by
		// this point.
		if (XPSService.getInstance().getConfig() == null) {
			XLog.getLog().error("Service not init!");
			return false;
		}
		
		// The global background skin goes onto the content root of every page except
		// SettingActivity.
		if (!SettingActivity.class.isInstance(activity)) {
			XUiSkin skin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty/globalBackground");
			if (skin != null)
				skin.setBackground(activity.getWindow().findViewById(android.R.id.content));
		}
		return true;
	}
	
	public final View inflateTemplateView(String viewName, ViewGroup parentView) {
		// Fills the template name from XPSChannel data if initPage did not; with no template, no
		// view is inflated and null is returned.
		if (templateName == null && getData() != null && getData() instanceof XPSChannel)
			templateName = ((XPSChannel)getData()).uiTemplate;
		if (templateName == null)
			return null;
		
		return AppHelper.getInstance().inflateTemplate(activity.getLayoutInflater(), templateName, viewName, parentView);
	}
	
	public final boolean applyTemplate(String viewName) {
		// Same lazy template lookup as inflateTemplateView; false means there is no template to
		// apply.
		if (templateName == null && getData() != null && getData() instanceof XPSChannel)
			templateName = ((XPSChannel)getData()).uiTemplate;
		if (templateName == null)
			return false;
		
		return AppHelper.getInstance().applyTemplate(templateName, viewName);
	}
	
	public final void prepareCallIntent(Intent intent) {
		// Only in-app launches (no action and no x_call_outer flag) receive the caller's title and
		// depth. For any other intent, the flag is stripped so the target does not see it.
		if (intent.getAction() == null && !intent.getBooleanExtra("x_call_outer", false)) {
			if (activity != null)
				intent.putExtra("x_call_title", activity.getTitle());
			addCallDepth(intent);
		}
		else
			intent.removeExtra("x_call_outer");
	}

	public final void addCallDepth(Intent intent) {
    	// A page in the home stack starts its children at depth 2; otherwise the child's depth is
    	// this page's depth plus one, with a missing depth read as 1, so a caller at depth 2
    	// yields 3.
    	if (isInHomeStack())
    		intent.putExtra("x_call_depth", 2);
    	else if (activity != null)
			intent.putExtra("x_call_depth",
				activity.getIntent().getIntExtra("x_call_depth", 1) + 1);
	}

	protected final boolean openData(int page, XPSDataListener listener) {
		// Returns false without touching dataRequested when no data resolves; otherwise it marks
		// the data as requested before opening, so releaseData will close it.
		if (getData() == null)
			return false;
		
		dataRequested = true;
		// Page 0 selects the overload without a page.
		if (page == 0)
			data.open(0, listener);
		else
			data.open(0, page, listener);
		return true;
	}
	
	protected final boolean openDefaultData(XPSDataListener listener) {
		if (getData() == null)
			return false;

		dataRequested = true;
		data.open(3, listener);
		return true;
	}
	
	public final void setData(XPSData data) {
		// Setting the same object again keeps the flag; any other value clears it.
		if (dataRequested && data != this.data)
			dataRequested = false;
		this.data = data;
	}
	
	public final Activity getActivity() {
		return activity;
	}
	
	public final NavPath getNavPath() {
		// Any exception, such as missing extras, leaves the field null, so the lookup is retried
		// on the next call.
		if (navPath == null) {
			try {
				navPath = (NavPath)(activity.getIntent().getExtras().getSerializable("x_navpath"));
			} catch(Exception e) { }
		}
		return navPath;
	}
	
	public final XPSData getData() {
		// Looks in DataCache by x_data_hash first (0 means no entry), then falls back to the
		// serialized x_data extra; failures are swallowed and leave null.
		if (data == null) {
			try {
				Intent intent = activity.getIntent();
				int hashCode = intent.getIntExtra("x_data_hash", 0);
				if (hashCode != 0)
					data = DataCache.lookup(hashCode);
				if (data == null)
					data = (XPSData)(intent.getSerializableExtra("x_data"));
			} catch(Exception e) { }
		}
		return data;
	}

	public final NavBar getNavBar() {
		if (navBar == null)
			navBar = new NavBar(this);
		return navBar;
	}

	public final void initNavBar() {
		// The bar is attached before refreshing, because refreshNavBar does nothing while navBar
		// is still null.
		getNavBar().attach(getNavPath());
		refreshNavBar();
	}

	public final void refreshNavBar() {
		if (navBar != null) {
			navBar.update(getNavPath(), getData());
			if (activity != null && activity instanceof NavBarHost)
				((NavBarHost) activity).onPrepareNavBar();
		}
	}

	public final boolean dispatchRefresh(Object refreshInfo) {
		// Tab activities refresh their current tab and BaseActivity refreshes its own data; any
		// other activity reopens the default data with the constructor's listener.
		return activity instanceof BaseTabActivity ?
			((BaseTabActivity)activity).refreshCurrentData(refreshInfo) :
			(activity instanceof BaseActivity ? 
				((BaseActivity)activity).refreshData(refreshInfo) :
				openDefaultData(dataListener));
	}

	public final boolean canRefresh() {
		// Reads as (data exists and data.canRefresh()) ? true : forceRefresh.
		return getData() != null && data.canRefresh() ? true : forceRefresh;
	}
	
	public final void enableRefresh() {
		this.forceRefresh = true;
	}
	
	public final boolean isHomeData() {
		XPSData currentData = getData();
		XPSData homeChannel = XPSService.getInstance().getHomeChannel();
		
		// Matches by identity or by isEqualData, and is false whenever the service has no home
		// channel.
		return homeChannel != null && (homeChannel == currentData || homeChannel.isEqualData(currentData));
	}
	
	/**
	 * If this page is not home, checks the delegate of the BaseTabActivity rooting its NavPath,
	 * then that delegate's root, and so on. Returns false as soon as a page has no path or a
	 * non-tab root.
	 */
	public final boolean isInHomeStack() {
        ActivityDelegate delegate = this;

        while (!delegate.isHomeData()) {
        	NavPath path = delegate.getNavPath();
        	if (path != null && path.getRootGroup() instanceof BaseTabActivity) {
        		delegate = ((BaseTabActivity)path.getRootGroup()).getImpl();
        	}
        	else
				return false;
	    }
        return true;
    }
	
	/*
	 * Returns true if this page shows the home data or is the root page of the first tab.
	 */
	public final boolean isRootPage() {
		if (isHomeData())
			return true;

		// A page opened as a child (depth above 1) is never root, even inside the first tab.
		if (activity.getIntent().getIntExtra("x_call_depth", 1) > 1)
			return false;
		
		NavPath navPath = getNavPath();
		if (navPath != null)
			return navPath.isRoot();
		
		return false;
	}
	
	public final boolean canHandleKey(int keyCode) {
		// Returns false for Back only when the page belongs to a navigation path; every other case
		// returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getNavPath() != null)
				return false;
		}
		return true;
	}

	public final void releaseData() {
		// Closes only data this delegate requested that is still open.
		if (dataRequested && data != null && data.isOpened())
			data.close();
		if (ownsService)
			XPSService.getInstance().close();
	}

	public final void finishPage() {
		unregisterCloseReceiver();
		int hashCode = activity.getIntent().getIntExtra("x_data_hash", 0);
		if (hashCode != 0) {
			// Zeroing the hash first means a second finishPage cannot release the same cache
			// reference twice, and later getData calls skip the cache.
			activity.getIntent().putExtra("x_data_hash", 0);
			DataCache.release(hashCode);
		}
	}

	public final void onPageShown() {
		NavPath navPath = getNavPath();
		if (navPath != null)
			if (navPath.getCurrentIntent() == activity.getIntent() && activity.getTitle() != null)
				navPath.setCurrentTitle(activity.getTitle().toString());
		// The script runs only on the home page and only once, because the extra is removed before
		// running it.
		if (isHomeData() && activity.getIntent().hasExtra("x_script")) {
			StartupScript script = (StartupScript)(activity.getIntent().getSerializableExtra("x_script"));
			activity.getIntent().removeExtra("x_script");
			if (script != null)
				script.run(activity);
		}
	}
	
}
