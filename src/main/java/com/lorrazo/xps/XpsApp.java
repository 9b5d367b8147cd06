/*
 * Sets up the process at start and provides AppHelper, the app's XUIUtil subclass for error
 * toasts, opening files and resetting screen scales. onCreate installs the crash handler,
 * initialises the service and registers a local broadcast receiver, in that order, and also hands
 * the receiver to the service. AppHelper keeps one shared instance in the base class's mInstance
 * field.
 */
package com.lorrazo.xps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.util.XCrashHandler;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XFileType;
import com.lorrazo.xlib.util.XLog;

import java.io.File;

/**
 * The application: starts the service, installs the crash handler and listens for the app-wide
 * broadcasts (back to the foreground, config updated).
 */
public class XpsApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		XCrashHandler.getInstance().init(this);
		XPSService service = XPSService.getServiceInstance();
		service.init(this);
		// live radio streams (mms://) are played over http as they download
		XPSMedia.registerLiveScheme("mms", "http");

		AppReceiver receiver = new AppReceiver();
		IntentFilter filter = new IntentFilter(Res.ACTION_TO_FOREGROUND);
		filter.addAction(Res.ACTION_CONFIG_UPDATED);
		// LocalBroadcastManager delivers only broadcasts sent inside this process, so the two
		// actions reach AppReceiver only from the app's own code.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		service.setAppReceiver(receiver);
	}

	/**
	 * The app's UI helper: screen scales, outside apps, files and errors.
	 */
	public static class AppHelper extends XUIUtil {

		public static AppHelper getInstance() {
			// If the shared instance is missing or is not an AppHelper, a new AppHelper takes its
			// place.
			if (!(mInstance instanceof AppHelper))
				mInstance = new AppHelper();
			XUIUtil.getInstance();
			return (AppHelper) mInstance;
		}

		/**
		 * Tells the user why data could not be had: a toast with a text picked by the error code.
		 */
		public static void showError(Context context, XException e) {
			XLog.getLog().error("showError: " + e.Code + " " + e.getMessage());
			String msg;
			// Codes map to texts: 65541 to error_upgrade, 65537 to error_data, and 69632 (http
			// status) and 73728 (I/O) to the network text; any other code, such as 77824, becomes
			// the format argument of error_general.
			if (65541 == e.Code)
				msg = context.getString(StringIds.error_upgrade);
			else if (65537 == e.Code)
				msg = context.getString(StringIds.error_data);
			else if (69632 == e.Code || 73728 == e.Code)
				msg = context.getString(StringIds.error_network);
			else
				msg = context.getString(StringIds.error_general, e.Code);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		/**
		 * Opens a local file in an outside app chosen by the file's type.
		 */
		public static void openFile(String path, Activity activity) {
			File file = new File(path);
			// The extension keeps its dot and is lowercased, e.g. "Report.PDF" gives ".pdf"; in a
			// name with no dot, lastIndexOf gives -1, which is clamped to 0, so the whole
			// lowercased name is looked up.
			String ext = file.getName().substring(Math.max(0, file.getName().lastIndexOf('.'))).toLowerCase();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), XFileType.getInstance().getMimeType(ext));
			try {
				// startActivity throws when no installed app handles the type; the failure is only
				// logged, so the user sees nothing.
				activity.startActivity(intent);
			} catch (Exception e) {
				XLog.getLog().error("openFile " + path + ": ", e);
			}
		}

		/**
		 * The home page is (re)started: screen scales are worked out again for the current display.
		 */
		public void onHomeLaunch() {
			mScaleWidth = mScaleWidthPx = mScaleHeight = mScaleHeightPx = 0;
		}

		/**
		 * The format of the .ui template files is not known here, so no template view is built and
		 * the page keeps its own layout.
		 */
		public View inflateTemplate(LayoutInflater inflater, String templateName, String viewName, ViewGroup parent) {
			return null;
		}

		public boolean applyTemplate(String templateName, String viewName) {
			return false;
		}
	}
}
