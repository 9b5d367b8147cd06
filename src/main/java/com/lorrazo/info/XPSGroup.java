/*
 * Column node that always reports the data type "global" and a null title.
 */
package com.lorrazo.info;

/**
 * 资讯栏目节点
 */
public class XPSGroup extends XPSData {
    private static final long serialVersionUID = 1L;

    @Override
    public String getDataType() {
        return "global";
    }

    @Override
    public String getTitle() {
        return null;
    }
}
