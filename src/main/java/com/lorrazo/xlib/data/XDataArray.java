/*
 * Holds IXData records and adds lookups by guid or id, a stable sort on getSeq, and a merge
 * against a fresh server list. updateByGuid matches records by guid and copies new values in with
 * updateData. It marks each record with an update flag, swaps temporary ids for server ids through
 * the store, and appends unmatched newcomers, emptying the passed list.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XDataArray extends ArrayList<IXData> {

	private static final long serialVersionUID = 1L;

	public XDataArray() {
		super();
	}
	
	public XDataArray(int capacity) {
		super(capacity);
	}
	
	public void addAllData(List datalist) {
		if (datalist == null) {
			return;
		}

		Iterator itr = datalist.iterator();
		while(itr.hasNext()) {
			// Every element is cast to IXData, so a list holding other types throws
			// ClassCastException here.
			add((IXData) itr.next());
		}
	}
	
	public IXData findByGuid(String guid) {
		if (guid == null) {
			return null;
		}
		
		IXData d = null;
		int size = this.size();
		for (int i = 0; i < size; i++) {
			if (guid.equals(this.get(i).getGuid())) {
				d = this.get(i);
				break;
			}
		}
		
		return d;
	}
	
	public IXData findById(int id) {
		IXData d = null;
		int size = this.size();
		for (int i = 0; i < size; i++) {
			if (id == this.get(i).getDataId()) {
				d = this.get(i);
				break;
			}
		}
		
		return d;
	}
	
	public int indexByGuid(String guid) {
		if (guid == null) {
			return -1;
		}
		
		int idx = -1;
		int size = this.size();
		for (int i = 0; i < size; i++) {
			if (guid.equals(this.get(i).getGuid())) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	public int indexById(int id) {
		int idx = -1;
		int size = this.size();
		for (int i = 0; i < size; i++) {
			if (id == this.get(i).getDataId()) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	public void sortBySeq() {
		// Works as an insertion sort. An element whose seq is not below the last appended one goes
		// to the end; otherwise it is inserted before the first element with a larger seq, so
		// equal seqs keep their input order. Example: seqs 3, 5, 1 give [3], then [3, 5], then [1,
		// 3, 5].
		ArrayList newlist = new ArrayList(this);
		this.clear();
		
		int lastseq = -999;
		
		int size;
		int newsize = newlist.size();
		int idx;
		IXData d;
		IXData d2;
		for (int i = 0; i < newsize; i++) {
			d = (IXData) newlist.get(i);
			if (-999 == lastseq) {
				this.add(d);
				lastseq = d.getSeq();
			} else if (d.getSeq() >= lastseq) {
				this.add(d);
				lastseq = d.getSeq();
			} else {
				size = this.size();
				idx = size;
				for (int j = 0; j < size; j++) {
					d2 = this.get(j);
					if (d.getSeq() < d2.getSeq()) {
						idx = j;
						break;
					}
				}
				this.add(idx, d);
			}
		}
		
	}
	
	public int updateByGuid(List newlist) {
		int numUp = 0;

		boolean noMatched = false;
		
		XStore store = XDataService.getInstance().getStore();
		
		int size = this.size();
		for (int i = 0; i < size; i++) {
			IXData d = this.get(i);
			String guid = d.getGuid();

			// Records are only flagged as deleted and stay in this list. A record with a null
			// guid, or every record when newlist is null or empty, gets UPDATE_FLAG_DELETE.
			noMatched = true;
			if (guid != null && newlist != null && newlist.size() > 0) {
				for (int j = newlist.size() - 1; j >= 0; j--) {
					IXData newdata = (IXData) newlist.get(j);
					if (guid.equals(newdata.getGuid())) {
						noMatched = false;
						// 以新数据的Id替换本地临时Id
						store.setIdByTmpId(d.getDataId(), newdata.getDataId());
						int updFlag = d.updateData(newdata);
						if (updFlag != IXData.UPDATE_FLAG_NO) {
							numUp++;
							d.setUpdateFlag(updFlag);
						}
						// Removing the match keeps it from being appended below as new and
						// shortens later scans.
						newlist.remove(j);
						break;
					}
				}
			}
			if (noMatched) {
				// 新列表中没有的数据标记为删除
				numUp++;
				d.setUpdateFlag(IXData.UPDATE_FLAG_DELETE);
			}
		}
		if (newlist == null) {
			return numUp;
		}

		// Example: local guids A, B and new guids B, C leave A flagged delete, B updated and C
		// appended as new, returning 2, or 3 if B changed.
		size = newlist.size();
		for (int i = 0; i < size; i++) {
			numUp++;
			IXData d = (IXData) newlist.get(i);
			d.setUpdateFlag(IXData.UPDATE_FLAG_NEW);
			this.add(d);
		}
		
		newlist.clear();
		
		return numUp;
	}
}
