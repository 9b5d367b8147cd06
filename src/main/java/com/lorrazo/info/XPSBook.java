/*
 * Represents a downloadable book and its bookcase placement. setUrl parses "download:area,url"
 * links to choose the bookcase channel, file format and title. download assigns an id and folder
 * when needed, copies the icon, saves the record and queues it with the downloader. The
 * downloader's callbacks then set downloadFlag to 1 (finished) or 2 (failed); records still at 0
 * are pending, as the queries in getDownloads show. Saving a newly finished book and removing a
 * finished one adjust the childcount of the parent channel and of the all-area bookcase channels.
 */
package com.lorrazo.info;

import android.net.Uri;

import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XZip;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XPSBook extends XPSData implements XPSDownloadable {
	private static final long serialVersionUID = 1L;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_TXT = 2;
	public static final int TYPE_HTML = 3;
	public static final int TYPE_OFFICE = 4;
	public static final int TYPE_UNKNOWN = 5;
	public static final int SOURCE_SHUCANG=2000;
	public String path;
	public String file;
	public String format;
	public String coverUrl;
	public int type;
	public Date updateTime;
	public String author;
	public boolean isZiped;
	public int sourceFlag;
	private boolean isNew=false;
	
	private XPSDownloadListener downloadListener;
	protected int size;
	/**
	 * 0 pending, 1 finished, 2 failed.
	 */
	public int downloadFlag=0;
	
	public static XPSBook getBook(int dataId){
		XPSBook bk=new XPSBook();
		// The guid is nulled first so that a non-null guid after loading proves a record was
		// found.
		bk.guid=null;
		bk.setDataId(dataId);
		if(XPSService.getInstance().getStore().loadData(bk)==0){
			if(bk.guid!=null){
				return bk;
			}
		}
		return null;
	}
	
	public static XPSBook isExists(String url) {
		XPSBook bk = new XPSBook();
		// setUrl fills link, guid and the bookcase parent, which serve as the lookup keys; a
		// nonzero data id after loading means a match.
		bk.setUrl(url);
		if (XPSService.getInstance().getStore().loadData(bk) == 0 && bk.getDataId() != 0) {
			return bk;
		}
		return null;
	}
	
	/**
	 * Returns null rather than an empty list when no book is pending.
	 */
	public static List getDownloads(){
		List l=null;
		ArrayList<Object> res=new ArrayList<Object>(8);
		XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=0", res);
		if(res.size()>0){
			int len=res.size();
			l=new ArrayList<XPSBook>(len);
			for(int i=0;i<len;i++){
				l.add(res.get(i));
			}
			res.clear();
		}
		return l;
	}
	
	public static List getDownloadFaileds(){
		List l=null;
		ArrayList<Object> res=new ArrayList<Object>(8);
		XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=2", res);
		if(res.size()>0){
			int len=res.size();
			l=new ArrayList<XPSBook>(len);
			for(int i=0;i<len;i++){
				l.add(res.get(i));
			}
			res.clear();
		}
		return l;
	}

	public boolean remove() {
		boolean r=true;
		// A book with no parent is only dropped from the recent list; otherwise any unfinished
		// download task is cancelled before the record is deleted.
		if (getParentId() == 0) {
			XPSBookRecent.getInstance().removeBookId(getDataId());
		}else{
			if(1!=downloadFlag){
				XPSDownloader.getInstance().removeTask(this);
			}
			if (XPSService.getInstance().getStore().deleteData(this) == 0) {
				// Only finished books were counted by save, so only they decrement the counts,
				// guarded against going below zero.
				if(1==downloadFlag){
					StringBuilder sb=new StringBuilder(128);
					sb.append("UPDATE xpschannel SET childcount=childcount-1 WHERE childcount>0 AND dataid=");
					sb.append(String.valueOf(getParentId()));
					XPSService.getInstance().getStore().execSQL(sb.toString());
					sb.delete(0, sb.length());
					sb.append("UPDATE xpschannel SET childcount=childcount-1 WHERE childcount>0 AND sourcetype=");
					sb.append(XPSChannel.SOURCE_TYPE_BOOKCASE);
					sb.append(" AND area="+XPSBookcase.AREA_ALL);
					sb.append(" AND dataid<>"+getParentId());
					XPSService.getInstance().getStore().execSQL(sb.toString());
				}
			} else {
				r = false;
			}
		}
		return r;
	}
	
	public void initWithNewId(){
		isNew=true;
		this.setDataId(XPSService.getInstance().getStore().genId("book"));
		if(path==null){
			path=XPSService.getInstance().getConfig().getCachePath();
		}
		// When no file is set but the format is known, a per-book folder is created and the file
		// becomes that folder followed by a separator, "content" and the format, for example
		// content.epub.
		if(this.file==null&&this.format!=null){
			StringBuilder sb=new StringBuilder(256);
			sb.append(XDataUtil.getDataCacheFdr(this));
			sb.append(XDataUtil.getDataCacheFileName(this));
			File f=new File(sb.toString());
			if(!f.exists()){
				f.mkdir();
			}
			path=sb.toString();
			sb.append(File.separatorChar);
			sb.append("content");
			sb.append(this.format);
			this.file=sb.toString();
		}
	}
	
	public boolean save() {
		boolean r=true;
		// The first save inserts the record and later saves update its attributes.
		int saveMode=(isNew?XStore.FLAG_NEW:XStore.FLAG_ATTRIBUTES);
		if(XPSService.getInstance().getStore().saveData(this,saveMode)==0){
			// The finish bit is set only by downloadFinish on the first change to finished, so
			// each book raises the channel counts once.
			if(UPDATE_FLAG_FINISH==(getUpdateFlag()&UPDATE_FLAG_FINISH)){
				StringBuilder sb=new StringBuilder(128);
				sb.append("UPDATE xpschannel SET childcount=childcount+1 WHERE dataid=");
				sb.append(String.valueOf(getParentId()));
				XPSService.getInstance().getStore().execSQL(sb.toString());
				sb.delete(0, sb.length());
				sb.append("UPDATE xpschannel SET childcount=childcount+1 WHERE sourcetype=");
				sb.append(XPSChannel.SOURCE_TYPE_BOOKCASE);
				sb.append(" AND area="+XPSBookcase.AREA_ALL);
				sb.append(" AND dataid<>"+getParentId());
				XPSService.getInstance().getStore().execSQL(sb.toString());
			}
			isNew=false;
		}else{
			r=false;
		}
		return r;
	}

	@Override
	public String getFile() {
		return file;
	}

	public int getBookType() {
		// format must be set before this is called; zip archives are treated as text.
		if (format.equals(".mp4") || format.equals(".mov")) {
			return TYPE_VIDEO;
		} else if (format.equals(".epub")) {
			return TYPE_HTML;
		} else if (format.equals(".zip")) {
			return TYPE_TXT;
		} else if (format.equals(".txt")) {
			return TYPE_TXT;
		} else if (format.equals(".doc") || format.equals(".xls")
				|| format.equals(".ppt") || format.equals(".pdf")) {
			return TYPE_OFFICE;
		} else {
			return TYPE_UNKNOWN;
		}
	}
	
	public void setBookcase(int area){
		XPSChannel channel = new XPSChannel();
		XPSService.getInstance().getStore().loadData(channel,"dataid","sourcetype="+XPSChannel.SOURCE_TYPE_BOOKCASE+" and area="+area);
		setParentId(channel.getDataId());
	}
	
	public void setUrl(String link){
		if (link.startsWith("download:")) {
			int s = link.indexOf(',', 9);
			int area=Integer.parseInt(link.substring(9,s));
			setBookcase(area + 1);// 格式:download:area,url
			this.link = link.substring(s + 1);
			int p = link.lastIndexOf('.');
			if (p > 0&&format==null) {
				format = link.substring(p).toLowerCase();
				// Continuing the example, ".epub?x=1" is longer than four characters and is cut at
				// '?' to ".epub", which marks the book as zipped.
				if(format!=null&&format.length()>4){
					int clen=format.indexOf('?');
					if(clen<0){
						clen=format.indexOf('&');
					}
					if(clen>1){
						format=format.substring(0, clen);
					}
				}
				if (".epub".equals(format)||".zip".equals(format)) {
					isZiped = true;
				}
			}
			Uri uri=Uri.parse(this.link);
			// A non-empty title query parameter overrides the title.
			String urlTitle = uri.getQueryParameter("title");
			if (urlTitle != null && urlTitle.length() > 0) {
				title = urlTitle;
			}
		}else{
			this.link = link;
			setBookcase(XPSBookcase.AREA_GENERAL);
		}
		guid = this.link;
	}
	
	public void download(boolean isRealUrl){
		// A link that still has the download prefix is parsed again to set bookcase, format and
		// link.
		if (link.startsWith("download:")) {
			setUrl(link);
		}
		if(!isRealUrl){
			// Only books without a real URL get a new id and cache folder here.
			initWithNewId();
		}
		if(mIcon!=null){
			StringBuilder sb=new StringBuilder(256);
			sb.append(path);
			sb.append(File.separatorChar);
			sb.append("icon.img");
			// Copies the icon into the book folder as icon.img unless it is already there; a
			// failed copy clears the icon.
			if(!mIcon.equals(sb.toString())){
				if(XStore.copyFile(mIcon, sb.toString())){
					mIcon=sb.toString();
				}else{
					mIcon=null;
				}
			}
		}
		updateTime=new Date();
		guid=this.link;
		setSeq(getDataId());
		save();
		XPSDownloader.getInstance().addTask(this);
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getIcon() {
		return mIcon;
	}

	@Override
	public String getUrl() {
		return link;
	}

	@Override
	public void setDownloadSize(int s) {
		size=s;
	}
	
	@Override
	public int getDownloadSize() {
		return size;
	}

	@Override
	public XPSDownloadListener getDownloadListener() {
		return downloadListener;
	}

	@Override
	public void setDownloadListener(XPSDownloadListener value) {
		downloadListener=value;
	}

	@Override
	public int getDownloadFlag() {
		return downloadFlag;
	}

	@Override
	public void downloadFail(XException e) {
		// Marks the book failed so getDownloadFaileds finds it.
		downloadFlag=2;
		save();
	}

	@Override
	public void downloadFinish() {
		if(1!=downloadFlag){
			this.setUpdateFlag(this.getUpdateFlag()|UPDATE_FLAG_FINISH);
			downloadFlag=1;
		}
		save();
		// The finish bit is cleared right after saving so later saves do not count the book again.
		// Zipped books are then extracted into their folder.
		this.setUpdateFlag(this.getUpdateFlag()&~UPDATE_FLAG_FINISH);
		if(isZiped){
			XZip.unzipFileTo(file, path);
		}
	}
}
