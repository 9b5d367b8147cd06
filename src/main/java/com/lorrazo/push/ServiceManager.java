/*
 * Controls the push service from the client side, storing its settings and registration in the
 * shared "x_push" preferences that PushItem and PushIdRegistry also read. registerApp records the
 * app id, package and activity class, keeps or drops the stored push id, starts the services and
 * launches a PushIdRunnable thread. handlePushIdCallback stores the id that comes back and passes
 * a changed one to the app's activity. unregisterApp clears the id and broadcasts the
 * unregistration.
 */
package com.lorrazo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorrazo.push.common.LogHolder;
import com.lorrazo.push.http.HttpDataService;
import com.lorrazo.push.service.PushService;
import com.lorrazo.push.xmpp.XmppDataService;
import com.lorrazo.xlib.util.XLog;

@SuppressWarnings("deprecation")
public final class ServiceManager {
	private static final XLog logger = LogHolder.getLogger();
	SharedPreferences prefs;
	Context context;
	public ServiceManager(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("x_push", Context.MODE_PRIVATE);
	}
	public final void disablePublicService() {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean("SETTINGS_PUBLIC_SERVICE", false);
		editor.commit();
	}
	public final boolean isPublicService() {
		return this.prefs.getBoolean("SETTINGS_PUBLIC_SERVICE", false);
	}
	public final void setNotificationIcon(int iconResId) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt("NOTIFICATION_ICON", iconResId);
		editor.commit();
	}
	public final void setNotificationLayout(int layout) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt("NOTIFICATION_LAYOUT", layout);
		editor.commit();
	}
	public final void setConnectUrl(String url) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("SETTINGS_CONNECT_URL", url);
		editor.commit();
	}
	protected final void restartIfRegistered() {
		String pushId = this.prefs.getString("x_push_id", null);
		if(pushId != null && pushId.length() > 0) {
			this.restartServices();
		}
	}
	protected final void handlePushIdCallback(Intent pushIdIntent) {
		String pushId = pushIdIntent.getStringExtra("x_pushid");
		String oldId = this.prefs.getString("x_push_id", null);
		SharedPreferences.Editor editor = this.prefs.edit();
		if(pushId == null) {
			editor.remove("x_push_id");
		}
		else {
			editor.putString("x_push_id", pushId);
		}
		editor.commit();
		// The reference check covers both ids being null, and equals covers equal strings. Only a
		// change, including one to or from null, reaches the activity.
		if(oldId == pushId || (oldId != null && oldId.equals(pushId))) {
			return;
		}
		logger.debug("ServiceMgr.callbackPushId...");
		try {
			Intent intent = new Intent();
			intent.setClassName(
					this.prefs.getString("x_app_p", null),
					this.prefs.getString("x_app_c", null)
					);
			intent.setAction("android.intent.action.VIEW");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("x_target", "x_pushid");
			// Reads back the value just committed, so the activity gets the new id, or null when
			// it was removed.
			intent.putExtra("x_pushid", this.prefs.getString("x_push_id", null));
			this.context.startActivity(intent);
		}
		catch(Throwable error) {
			logger.error("PushMgr.register error: ", error);
		}
	}
	/**
	 * Checks the permissions requested in the app's own manifest, case-insensitively. Any failure,
	 * such as a package with no requested permissions, gives false.
	 */
	private static boolean hasPermission(Context context, String permissionName) {
		boolean result = false, undecided = true;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permissions = packageInfo.requestedPermissions;
			int len = permissions.length;
			for(int i = 0; i < len; i++) {
				if(permissionName.equalsIgnoreCase(permissions[i])) {
					result = true;
					undecided = false;
					break;
				}
			}
		}
		catch(Throwable error) {
			result = false;
			undecided = false;
		}
		if(undecided) {
			result = false;
		}
		return result;
	}
	public final void registerApp(String appId, String pushId, Class<?> appActivity) {
		if(ServiceManager.hasPermission(this.context, "android.permission.WAKE_LOCK")) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean("SETTINGS_WAKE_LOCK", true);
			editor.commit();
		}
		// Services are started before the appId check, so even a null appId starts them.
		this.restartServices();
		if(appId == null) {
			return;
		}
		// appActivity must be non-null once appId is given.
		String appPkgName = this.context.getPackageName(), appClassName = appActivity.getName();
		logger.debug("ServiceMgr.registerApp: " + appId + "," + appPkgName + "," + appClassName);
		SharedPreferences.Editor editor = this.prefs.edit();
		// The stored push id survives only when the same app id re-registers with the same push
		// id. With "a" and "p" stored, registerApp("a", "p", ...) keeps it, while ("a", null) or
		// ("b", "p") removes it.
		if(appId.equals(this.prefs.getString("x_app_id", null))) {
			if(pushId == null || !pushId.equals(this.prefs.getString("x_push_id", null))) {
				editor.remove("x_push_id");
			}
		}
		else {
			editor.remove("x_push_id");
		}
		editor.putString("x_app_id", appId);
		editor.putString("x_app_p", appPkgName);
		editor.putString("x_app_c", appClassName);
		editor.commit();
		if(appClassName != null && appClassName.length() > 0) {
			(new Thread(new PushIdRunnable(this))).start();
		}
	}
	private void restartServices() {
		Intent intent = new Intent(this.context, PushService.class);
		this.context.startService(intent);
		Class<?> serviceClass;
		// connect type 1 selects the HTTP data service, anything else XMPP
		if(1 == this.prefs.getInt("SETTINGS_CONNECT_TYPE", 1)) {
			serviceClass = HttpDataService.class;
		}
		else {
			serviceClass = XmppDataService.class;
		}
		// A public service is started by an intent whose action is the service class name;
		// otherwise an explicit component in this app is started.
		if(this.isPublicService()) {
			intent = new Intent(serviceClass.getName());
			this.context.startService(intent);
		}
		else {
			intent = new Intent(this.context, serviceClass);
			this.context.startService(intent);
		}
	}
	public final void unregisterApp(String appId) {
		this.context.stopService(new Intent(PushService.class.getName()));
		logger.debug("ServiceMgr.unregisterApp: " + appId);
		if(appId != null) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.remove("x_push_id");
			editor.commit();
			Intent intent = new Intent();
			// The broadcast carries the app id under x_group, the key PushIdRegistry.unregisterApp
			// reads to drop that group.
			intent.setAction("com.lorrazo.push.unregister.2.0");
			intent.putExtra("x_group", appId);
			this.context.sendBroadcast(intent);
		}
	}
}
