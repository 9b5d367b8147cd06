package com.lorrazo.xlib.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.util.XDownloadListener;

/**
 * A do-nothing data binding: setData keeps nothing, and every bindTo overload returns false
 * without touching the given view.
 */
public class BaseDataBind {

	public void setData(Object dataValue) {
		
	}
	
	public boolean bindTo(ImageView ivIcon) {
		return false;
	}
	
	public boolean bindTo(ImageView ivIcon, XDownloadListener adapterCallback) {
		return false;
	}
	
	public boolean bindTo(TextView tvLabel) {
		return false;
	}
	
}
