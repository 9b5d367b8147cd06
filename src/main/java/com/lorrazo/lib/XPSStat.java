/*
 * Wraps the base statistics calls with the service's context and tracks whether the app is in the
 * background. onPause and onResume count resumed screens; when the count falls to zero the time is
 * noted, and a first resume after a gap longer than the timeout sends a local ACTION_TO_FOREGROUND
 * broadcast. onAppBegin resets both counters.
 */
package com.lorrazo.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrazo.stat.Stat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XException;

//统计
public class XPSStat extends Stat
{
	static int resumeCount = 0;
	static long backgroundSince = 0;
	static int backgroundTimeoutMs = 60 * 1000;
	
	public static void onAppBegin(Context context)
	{
		Stat.onAppBegin(context);
		resumeCount = 0;
		backgroundSince = 0;
	}
	
	public static void onDataAllEnd()
	{
		Stat.getStat(XPSService.getServiceInstance().getContext()).flushEvents();
	}

	public static void onDataBegin(IXData data)
	{
		String dataType = data.getDataType();
		// The data's hashCode keys the event, so onDataEnd must get the same object to close it.
		XPSStat.getStat(XPSService.getServiceInstance().getContext()).beginEvent(data.hashCode(), dataType, data.getGuid(), data.getParentGuid());
	}

	public static void onDataEnd(IXData data)
	{
		XPSStat.getStat(XPSService.getServiceInstance().getContext()).endEvent(data.hashCode());
	}

	public static void onError(XException ex)
	{
		if(ex != null) {
			Stat.statError(XPSService.getServiceInstance().getContext(), ex.Code, ex.toString());
		}
	}
	
    public static void onPause(Context context)
    {
    	Stat.onPause(context);
    	resumeCount--;
    	if(resumeCount <= 0) {
    		backgroundSince = System.currentTimeMillis();
    	}
    }

    public static void onResume(Context context)
    {
    	Stat.onResume(context);
    	resumeCount++;
    	// Only the first resume after all screens paused checks the gap; backgroundSince 0 means
    	// no pause has been seen.
    	if(resumeCount == 1) {
    		if(backgroundSince > 0) {
    			long timeout = System.currentTimeMillis() - backgroundSince;
    			if(timeout > backgroundTimeoutMs) {
        			Intent intent = new Intent(Res.ACTION_TO_FOREGROUND);
        			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    			}
    		}
    	}
    }
    
    /**
     * Values of 0 or below become 60 seconds and values under 10 are raised to 10; for example 5
     * gives 10000 ms and 30 gives 30000 ms.
     */
    public static void setBackgroundTimeout(int seconds) {
    	if(seconds <= 0) {
    		seconds = 60;
    	} else {
    		if(seconds < 10) {
    			seconds = 10;
    		}
    	}
    	backgroundTimeoutMs = seconds * 1000;
    }

}
