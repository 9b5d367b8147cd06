/*
 * Finishes the delegate's activity on the close action, except that home-stack pages ignore
 * broadcasts carrying x_home. The receiver unregisters itself before finishing.
 */
package com.lorrazo.xps.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CloseReceiver extends BroadcastReceiver {
	final static String ACTION = "com.lorrazo.xps.TO_CLOSE";
	final ActivityDelegate delegate;
	
	CloseReceiver(ActivityDelegate delegate) {
		this.delegate = delegate;
	}
	
    @Override
    public final void onReceive(Context context, Intent intent) {
    	if (ACTION.equals(intent.getAction()) &&
    		(!delegate.isInHomeStack() || !intent.hasExtra("x_home"))) {
    		delegate.unregisterCloseReceiver();
    		delegate.activity.finish();
    	}
    }
}
