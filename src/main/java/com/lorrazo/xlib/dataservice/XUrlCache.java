/*
 * Holds one URL's etag and timeout as a stored data row whose guid is the key followed by the url.
 * getCache sets the url and loads the row, and save writes it back under the same guid.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataImpl;

import java.util.Date;

/**
 * Conditional-GET state of one URL, a row of the xurlcache table keyed by guid = key + url.
 * XConnection.doGet skips the request before timeout and sends etag as If-None-Match.
 */
public class XUrlCache extends XDataImpl {

	private static final long serialVersionUID = 1L;

	public String guid = null;
	public String etag = null;
	public Date timeout = null;
	/**
	 * Set only by getCache, so calling save before it builds the guid from the key followed by
	 * "null".
	 */
	private String url = null;

	public String getGuid() {
		return guid;
	}

	public int getSeq() {
		return 0;
	}

	public int updateData(IXData newData) {
		return IXData.UPDATE_FLAG_NO;
	}

	/**
	 * Loads the stored state of url under key, if any.
	 */
	public void getCache(String url, String key) {
		this.url = url;
		guid = key + url;
		XDataService.getInstance().getStore().loadData(this);
	}

	public int save(String key) {
		guid = key + url;
		XStore store = XDataService.getInstance().getStore();
		// A non-zero id saves only the attributes. An id of zero is given the temporary id and
		// saved as a new row.
		if (getDataId() != 0) {
			return store.saveData(this, XStore.FLAG_ATTRIBUTES);
		}
		setDataId(IXData.TMP_DATA_ID);
		return store.saveData(this, XStore.FLAG_NEW);
	}
}
