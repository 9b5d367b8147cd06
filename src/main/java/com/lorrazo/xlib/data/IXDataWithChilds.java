/*
 * Exposes a record's child list and the children pending deletion.
 */
package com.lorrazo.xlib.data;

public interface IXDataWithChilds {

	public XDataArray getChilds();

	public XDataArray getDeleteChilds();

	public int getChildCount();
}
