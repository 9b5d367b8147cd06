package com.lorrazo.lib;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.util.XException;

import java.util.List;

/**
 * 数据更新过程。
 */
public interface IXDataSource {
	
	/** 终止更新。 */
	void stop();
	
	/**
	 * 加载数据。
	 * @param data 要更新的频道。
	 * @param netConn 数据下载连接。
	 * @return 返回下载的数据。
	 */
	List loadData(XPSData data, XConnection netConn)
		throws XException;
	
	/**
	 * 数据存储后续处理。
	 * @param data 要处理的数据。
	 * @param netConn 数据下载连接。
	 */
	public void afterStore(XPSData data, XConnection netConn);

	/**
	 * 数据存储前预处理。
	 * @param data 要处理的数据。
	 * @param netConn 数据下载连接。
	 */
	public void beforeStore(XPSData data, XConnection netConn);
}
