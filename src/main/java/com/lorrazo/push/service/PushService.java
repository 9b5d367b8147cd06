/*
 * Long-running started service. Between onCreate and onDestroy it listens for the unregister
 * broadcast and passes each such intent to PushIdRegistry.unregisterApp.
 */
package com.lorrazo.push.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lorrazo.push.PushIdRegistry;

/**
 * Keeps push running; while it runs, apps that unregister (ServiceManager.unregisterApp) are
 * dropped from the registry of apps sharing this push service.
 */
public class PushService extends Service {
	/**
	 * The anonymous receiver is kept in a field so that onDestroy can unregister the same object
	 * that onCreate registered.
	 */
	private final BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PushIdRegistry.unregisterApp(context, intent);
		}
	};
	@Override
	public void onCreate() {
		super.onCreate();
		this.registerReceiver(this.unregisterReceiver, new IntentFilter("com.lorrazo.push.unregister.2.0"));
	}
	@Override
	public void onDestroy() {
		// Must match the registration in onCreate; otherwise the receiver outlives the service.
		this.unregisterReceiver(this.unregisterReceiver);
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
