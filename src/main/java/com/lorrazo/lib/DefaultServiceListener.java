package com.lorrazo.lib;

class DefaultServiceListener implements XPSService.ServiceListener
{
	final XPSService service;

	DefaultServiceListener(XPSService xpsService)
	{
		service = xpsService;
	}
}
