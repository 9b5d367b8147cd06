/*
 * Preference subclass that adds no behaviour of its own.
 */
package com.lorrazo.xps.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A plain row of the settings page (share accounts, forms), usable from XML as well.
 */
public class XPreference extends Preference {
	/**
	 * The context and attribute-set constructor is the one the preference XML inflater calls.
	 */
	public XPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
