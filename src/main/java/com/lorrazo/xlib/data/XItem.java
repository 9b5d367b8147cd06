/*
 * Two public string fields, both null until set, with no behaviour.
 */
package com.lorrazo.xlib.data;

/**
 * A name/value pair, e.g. an option of a form field or a menu entry.
 */
public class XItem {
	public String Name;
	public String Value;
}
