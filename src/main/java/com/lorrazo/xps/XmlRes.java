/*
 * Aliases the app's one XML resource id, setting, from R.xml.
 */
package com.lorrazo.xps;

/** XML resource ids of the app, as R names them. */
public final class XmlRes {
	public static final int setting = R.xml.setting;
}
