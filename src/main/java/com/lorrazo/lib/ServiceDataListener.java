/*
 * Handles the service's data results, doing service-side cleanup before forwarding each one to the
 * optional listener. A failure clears the stored user name and password. A finish result of 0
 * clears the datatime field in the store and on every cached top channel; any other result is only
 * forwarded.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.util.XException;

import java.util.Iterator;

class ServiceDataListener implements XPSService.DataCallback
{
	final XPSService service;
	
	/**
	 * Set from outside; while null, results are handled here and not forwarded.
	 */
	public XPSDataListener listener;
	
	ServiceDataListener(XPSService xpsService)
	{
		service = xpsService;
		listener = null;
	}
	
	@Override
	public void dataDidFail(XException e) {
		// clear stored user credentials
		service.config.setUserName(null);
		service.config.setUserPass(null);
		
		if (listener != null)
		{
			listener.dataDidFail(e);
		}
	}

	@Override
	public void dataDidFinish(int result) {
		if (result != 0)
		{
			if (listener != null)
			{
				listener.dataDidFinish(result);
			}
		}
		else
		{
			// clear data time 
			XPSChannel c = new XPSChannel();
			c.dataTime = null;
			service.getStore().updateDataFields(c, "datatime", null);
			
			if (service.topChannels != null)
			{
				for (Iterator itr = service.topChannels.iterator(); itr.hasNext();)
				{
					c = (XPSChannel)itr.next();
					if (c != null)
					{
						c.dataTime = null;
					}
				}
			}
			if (listener != null)
			{
				listener.dataDidFinish(result);
			}
		}
	}
	
}
