/*
 * Declares only onBind, which returns null, so starting or binding this service does nothing.
 */
package com.lorrazo.push.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Connect type other than 1 (XMPP). Nothing writes that type and the tree has no XMPP client, so
 * this service does no work.
 */
public class XmppDataService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
