/*
 * Image widgets read a data item's icon path and title through these getters.
 */
package com.lorrazo.xlib.ui;

import com.lorrazo.xlib.data.IXData;

/**
 * Data shown by the image widgets: getIcon is the local icon path, the XBitmapPool key.
 */
public interface IXDataItem extends IXData {

	public String getIcon();

	public String getTitle();
}
