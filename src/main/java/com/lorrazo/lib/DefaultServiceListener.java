/*
 * Implements XPSService.ServiceListener without adding any members; the service given to the
 * constructor is not kept.
 */
package com.lorrazo.lib;

class DefaultServiceListener implements XPSService.ServiceListener
{
	DefaultServiceListener(XPSService xpsService)
	{
	}
}
