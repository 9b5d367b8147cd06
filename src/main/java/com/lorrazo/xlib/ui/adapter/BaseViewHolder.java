/*
 * Adapters keep one per row. ivDrag may be null, which EditClickListener checks before hiding it.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;

/**
 * Row views an ArrayEditableAdapter switches in edit mode. Subclasses add their own views.
 */
public class BaseViewHolder {
	public View btnEdit;
	public View btnDelete;
	public View ivDrag;
}
