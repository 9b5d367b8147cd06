/*
 * PreferenceCategory subclass that adds no behaviour of its own.
 */
package com.lorrazo.xps.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/**
 * A group of the settings page, from res/xml/setting or added in code.
 */
public class XPreferenceCategory extends PreferenceCategory {
	/**
	 * Takes the context and attribute-set pair so that the XML inflater can build it.
	 */
	public XPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
