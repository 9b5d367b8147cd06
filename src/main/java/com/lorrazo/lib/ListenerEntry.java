/*
 * Pairs a queued data item with a weakly held download listener, registered with the owner's
 * reference queue, so the entry never keeps the listener alive.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XDownloadListener;

import java.lang.ref.WeakReference;

class ListenerEntry
{

    public ListenerEntry(XPSDataCacheThread xpsdatacachethread, Object pdata, XDownloadListener xdownloadlistener)
    {
        owner = xpsdatacachethread;
        data = pdata;
        listenerRef = new WeakReference(xdownloadlistener, xpsdatacachethread.referenceQueue);
    }

    Object data;
    WeakReference listenerRef;
    final XPSDataCacheThread owner;
}
