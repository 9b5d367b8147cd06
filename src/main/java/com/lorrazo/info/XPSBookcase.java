/*
 * Builds the local e-book shelves: each instance picks its children by `area`. The areas are
 * downloaded books, books still downloading (live downloader tasks plus stored rows flagged 2),
 * the recent-books list, or books stored under this channel's id. Bookcase rows are looked up by
 * source type and area in the channel table. For the search area, opening with a keyword sends a
 * search through the service's update path instead of the normal channel open.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XStore;

import java.util.List;

//内置的书城频道
public class XPSBookcase extends XPSChannel {

	private static final long serialVersionUID = 1L;

	public static final int AREA_ALL = 1;
	public static final int AREA_GENERAL = 2;
	public static final int AREA_COURSEWARE = 3;
	public static final int AREA_RECENT = 4;
	public static final int AREA_DOWNLOADING = 5;
	public static final int AREA_SHUCANG = 6;
	
	// the book site's host and search; the setting url-booksite points them at another server
	public static String URL_SHUCANG_DOMAIN = "http://www.shucang.org";
	public static String URL_SHUCANG = "http://www.shucang.org/s/search.php?query=";
	
	public XPSBookcase() {
		sourceType = SOURCE_TYPE_BOOKCASE;
	}
	
	public XPSBookcase(XPSChannel channel) {
		if (channel != null) {
			clone(channel);
			setDataId(channel.getDataId());
		}		
	}
	
	/**
	 * Loads only the dataid column of the bookcase row for this area into this object and reads
	 * it. It then puts the previous id back, so the object's identity does not change; callers
	 * treat a result above zero as found.
	 */
	public int getBookcaseId(int area) {
		int oldId = getDataId();
		XPSService.getInstance().getStore().loadData(this, "dataid", "sourcetype=" + XPSChannel.SOURCE_TYPE_BOOKCASE + " and area=" +area);
		int retval = getDataId(); 
		setDataId(oldId);
		return retval;
	}
	
	/**
	 * Returns false and leaves this object as it was when no id above zero is found; otherwise
	 * switches to that id and loads the full row.
	 */
	public boolean loadByArea(int area) {
		XStore store = XPSService.getInstance().getStore();
		boolean retval = false;
		int id = getBookcaseId(area);
		if (id > 0) {
			setDataId(id);
			store.loadData(this);
			retval = true;
		}
		return retval;
	}
	
	@Override
	public int getChildCount() {
		int ret = 0;
		// The recent and downloading areas count their live sources instead of mChilds, so the
		// count follows them even when no children are loaded.
		if (AREA_RECENT == area) {
			List tmplist = XPSBookRecent.getInstance().getRecents();
			if (tmplist != null) {
				ret = tmplist.size();
			}
		} else if (AREA_DOWNLOADING == area) {
			// Stored books flagged 2 plus every downloader task, with a negative store count taken
			// as zero; e.g. 3 stored rows and 2 tasks give 5.
			int count = XPSService.getInstance().getStore().getDataCount(XPSBook.class, "downloadflag=2");
			if (count >= 0) {
				ret = count;
			}
			List list = XPSDownloader.getInstance().getTasks();
			if (list != null) {
				ret += list.size();
			}
		} else if (mChilds != null) {
			ret = mChilds.size();
		} else {
			ret = mChildCount;
		}
		return ret;
	}	
	
	/** 
	 * 获取数据关联的数据表名
	 */
	@Override
	public String getTableName() {
		return "xpschannel";
	}
	
	//从数据库获取子结点
	protected void loadChilds() {
		// Each call replaces mChilds with a new array. Any area not handled below loads books
		// flagged 1 whose parent is this channel's id.
		mChilds = new XDataArray(8);
		if (AREA_ALL == area) {
			XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=1", mChilds);
		} else if (AREA_DOWNLOADING == area) {
			List<XPSDownloadable> tmplist = XPSDownloader.getInstance().getTasks();
			if (tmplist != null) {
				for (XPSDownloadable task : tmplist) {
					// Only tasks that are books are kept, and they come before the stored rows
					// flagged 2.
					if (XPSBook.class.isInstance(task)) 
						mChilds.add((XPSBook)task);
				}
			}
			XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=2", mChilds);
		} else if (AREA_RECENT == area) {
			List tmplist = XPSBookRecent.getInstance().getRecents();
			if (tmplist != null) {
				mChilds.addAll(tmplist);
			}
		} else {
			XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=1 AND parentid=" + getDataId(), mChilds);
		}
		
	}
	
	public void setSearchResult(List list) {
		// Marking the children as temporary stops onUpdateFinish from flagging this list as stale,
		// so getChilds keeps the search result.
		mChildIsTmp = true;		
		setChilds(list);
		mChildCount = list != null ? list.size() : 0;
	}
	
	/**
	 * 以mSearchKeyword为关键字查询，并通过回调DataListener返回查询结果(该过程是异步的）
	 * @param keyword 查询关键字
	 * @param dl 数据回调接口
	 */
	public void search(String keyword, XPSDataListener dl) {
		// A non-empty url-booksite setting overwrites the static URLs, so the new site applies to
		// every bookcase from then on.
		String site = XPSService.getInstance().getConfig().getStrConfig("url-booksite");
		if (site != null && site.length() > 0) {
			URL_SHUCANG_DOMAIN = site;
			URL_SHUCANG = site + "/s/search.php?query=";
		}
		setSearchKeyword(keyword);
		XPSService.getInstance().updateData(this, dl);
	}		
	
	@Override
	public int open(int method, int page, XPSDataListener dl) {
		// the search bookcase (opened by SearchBar with a keyword) lists what the search finds
		if (AREA_SHUCANG == area && getSearchKeyword() != null) {
			// Returns 1 without calling the parent open, so the close, page setup and statistics
			// done there are skipped on this path.
			search(getSearchKeyword(), dl);
			return 1;
		}
		return super.open(method, page, dl);
	}
}
