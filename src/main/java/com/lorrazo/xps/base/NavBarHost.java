/*
 * Lets shared nav-bar code reach a page's delegate and page-specific hook.
 */
package com.lorrazo.xps.base;

/**
 * A page with a nav bar: its delegate, and a last say after the bar is refreshed.
 */
public interface NavBarHost {
	ActivityDelegate getImpl();

	boolean onPrepareNavBar();
}
