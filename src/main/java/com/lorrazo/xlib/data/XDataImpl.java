/*
 * Gives records a default IXData implementation. Package fields hold id, parent id, update flag,
 * paging data and a bitmask of state flags, and attribute conversion is handed to XDataUtil.
 * Identity comparison uses the id or, for records with id 0, the guid. Subclasses supply getGuid
 * and getSeq and may override the table name.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XDataUtil;

import java.io.Serializable;
import java.util.HashMap;

public abstract class XDataImpl implements IXData, Serializable {

	private static final long serialVersionUID = 1L;

	public String getTableName() {
		return null;
	}

	public String getDataType() {
		// Without a table name the lowercased class name is used; either way only the text after
		// the last dot is kept, e.g. a.b.NoteItem becomes noteitem.
		String table = getTableName();
		if (table == null) {
			table = this.getClass().getName().toLowerCase();
		} 
		int idx = table.lastIndexOf('.');
		if (idx > 0) {
			table = table.substring(idx + 1);
		}
		
		return table;
	}

	int dataId = 0;
	public void setDataId(int id) {
		if (IXData.TMP_DATA_ID == id) {
			// The temporary id comes from the shared store, so XDataArray.updateByGuid can later
			// map it to the server id.
			dataId = XDataService.getInstance().getStore().genTmpId();
		} else {
			dataId = id;
		}
	}

	public int getDataId() {
		return dataId;
	}
	
	int parentId = 0;
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	
	public int getParentId() {
		return parentId;
	}

	public String getParentGuid() {
		return null;
	}
	
	public boolean canRefresh() {
		return false;
	}
	
	int updateFlag = IXData.UPDATE_FLAG_NO;
	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(int flag) {
		this.updateFlag = flag;
	}
	
	int updatePage = 0;
	public void setUpdatePage(int updatePage) {
		this.updatePage = updatePage;
	}
	
	public int getUpdatePage() {
		return this.updatePage;
	}
	
	String updatePageId = null;
	public void setUpdatePageId(String updatePageId) {
		this.updatePageId = updatePageId;
	}
	
	public String getUpdatePageId() {
		return this.updatePageId;
	}
	
	String updateParams = null;
	public void setUpdateParams(String updateParams) {
		this.updateParams = updateParams;
	}
	
	public String getUpdateParams() {
		return this.updateParams;
	}

	public void setAttributes(HashMap<String,String> props) {
		XDataUtil.getInstance().attributesToData(props, this);
	}
	
	public void getAttributes(HashMap<String,String> attrs) {
		XDataUtil.getInstance().dataToAttributes(this, attrs);
	}

	public int mDataFlags = 0;
	
	public void setDataFlag(int flag, boolean b) {
		if (b) {
			mDataFlags |= flag;
		} else {
			mDataFlags &= ~flag;
		}
	}
	
	public boolean getDataFlag(int flag) {
		// True only when every bit in flag is set; with only bit 1 set, asking for 3 returns
		// false.
		return (flag == (mDataFlags & flag)) ? true : false;
	}
	
	public int getDataFlags() {
		return mDataFlags;
	}
	
	public void setDataFlags(int flags) {
		mDataFlags = flags;
	}

	public boolean isEqualData(IXData ixdata) {
		boolean ret = false;
		
		if (ixdata != null && this.getClass() == ixdata.getClass()) {
			// A record with id 0 matches by guid, which must be non-null; otherwise the ids must
			// be equal. Records of different runtime classes never match.
			if (this.getDataId() == 0) {
				if (this.getGuid() != null && this.getGuid().equals(ixdata.getGuid())) {
					ret = true;
				}
			} else if (this.getDataId() == ixdata.getDataId()) {
				ret = true;
			}
		}
		
		return ret;
	}

	public boolean searchText(String inText, String words) {
		return false;
	}
}
