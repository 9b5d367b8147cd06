/*
 * Abstract base for data items that hold a title, guid, link, summary, publish date, two JSON
 * property sets, a sequence number and an icon kept as a local path (mIcon) plus a remote url
 * (mIconUrl). Attribute maps come in through setAttributes and go out through getAttributes, on
 * top of the parent class's handling. equalData copies another item's fields and isModified
 * compares them. open and close set the opened flag and report begin and end to XPSStat, so each
 * open should be paired with a close.
 */
package com.lorrazo.info;

import com.lorrazo.lib.IXDataProcess;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.data.XDataImpl;
import com.lorrazo.xlib.ui.IXDataItem;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class XPSData extends XDataImpl implements IXDataItem, Serializable{
	
	/**
	 * Type ids returned by getDataTypeId and labelled by typeName; DATA_STATISTIC and DATA_FIELD
	 * are never returned by getDataTypeId.
	 */
	public final static int DATA_CHANNEL=1;
	public final static int DATA_ARTICLE=2;
	public final static int DATA_ADVERT=3;
	public final static int DATA_STATISTIC=4;
	public final static int DATA_MEDIA=5;
	public final static int DATA_BOOK=6;
	public final static int DATA_FIELD=7;
	public final static int DATA_GROUP=8;
	
	private static final long serialVersionUID = 1L;
	
	protected boolean mOpened;
	
	public String title;
	public String guid;
	public String link;
	public String summary;
	
	public Date pubDate;
	//扩展属性
	public JsonPropSet extProps=null;	
	//点击扩展属性
	public JsonPropSet innerProps=null;
	
	protected String mIcon=null;
	protected String mIconUrl=null;
		
	protected int mSeq=0;
	
	private IXDataProcess dataProcess;
	
	public XPSData(){		
	}
	
	/**
	 * DATA_BOOK also yields "Media" and DATA_GROUP yields "Global"; DATA_STATISTIC, DATA_FIELD and
	 * any other value fall to "Unknown".
	 */
	public static String typeName(int type)
	{
		switch (type) {
		case DATA_ARTICLE:
			return "Article";
		case DATA_CHANNEL:
			return "Channel";
		case DATA_ADVERT:
			return "Advert";
		case DATA_MEDIA:
			return "Media";
		case DATA_BOOK:
			return "Media";
		case DATA_GROUP:
			return "Global";
		default:
			return "Unknown";
		}
	}
	
	public void onUpdateFinish(int errorcode) {
	}
	
	/**
	 * Here getMedias always returns null, so every kind is skipped and the result is false; real
	 * work happens only where getMedias is overridden.
	 */
	public boolean checkMediasDownloaded() {
		int count=0;
		int[] subs={XPSMedia.DL_TYPE_ICON,XPSMedia.DL_TYPE_BANNER,XPSMedia.DL_TYPE_CONTENT};
		for(int sub:subs){
			XDataArray subDatas=getMedias(sub);
			if(subDatas==null)
				continue;
			boolean save=false;
			for(Object data:subDatas){
				XPSMedia media=(XPSMedia)data;
				String icon=media.getIcon();
				// The last four characters of a marked icon are dropped, and the media is
				// repointed only if that file exists; the list is written back once per kind that
				// changed.
				if(icon!=null&&icon.indexOf(":...")>0){
					String downloaded=icon.substring(0,icon.length()-4);
					if(new File(downloaded).exists()){
						media.setIcon(downloaded);
						save=true;
					}
				}
			}
			if(save){
				setMedias(sub, subDatas);
				count++;
			}
		}
		return count>0;
	}

	protected void equalData(XPSData data,boolean ignoreProps){
		// A zero parent id is not copied, so an existing parent survives.
		if(data.getParentId()!=0)
			setParentId(data.getParentId());
		setDataFlags(data.getDataFlags());
		setSeq(data.getSeq());
		title=data.title;
		guid=data.guid;
		link=data.link;
		summary=data.summary;
		extProps = data.extProps;
		if(!ignoreProps)
			innerProps = data.innerProps;
		// Icon fields are replaced only when the urls differ, so a local icon already fetched for
		// the same url is kept; a null incoming url over a non-null one also counts as different.
		if(mIconUrl!=data.mIconUrl&&(mIconUrl==null||(!mIconUrl.equals(data.mIconUrl)))) {
			mIcon=data.mIcon;
			mIconUrl=data.mIconUrl;
		}
	}	
	
	public void close(){
		mOpened = false;
		XPSStat.onDataEnd(this);
	}

	/**
	 * The listener is called with 0 before open returns, so it runs synchronously; the dataType
	 * and flag arguments are ignored here, as in the two-argument overload.
	 */
	public int open(int dataType,int flag,XPSDataListener listener) {
		mOpened = true;
		XPSStat.onDataBegin(this);
		if(listener!=null)
			listener.dataDidFinish(0);
		return 2;
	}
	
	@Override
	public int updateData(IXData dataFrom){
		return 0;
	}
	
	public int open(int dataType,XPSDataListener listener) {
		mOpened = true;
		XPSStat.onDataBegin(this);
		if(listener!=null)
			listener.dataDidFinish(0);
		return 2;
	}
	
	public boolean isModified(XPSData data) {
		boolean isUpdated = false;
		if(data!=null){
			// A changed icon url counts as modified; otherwise only a publish date difference
			// does, including one side being null.
			if(mIconUrl!=data.getIconUrl()&&(mIconUrl==null||data.getIconUrl()==null||(!mIconUrl.equals(data.getIconUrl()))))
				isUpdated = true;
			else {
				if(pubDate!=data.pubDate)
					if(pubDate!=null&&data.pubDate!=null){
						if(!pubDate.equals(data.pubDate))
							isUpdated = true;
					}else 
						isUpdated = true;
			}
		}
		return isUpdated;
	}

	@Override
	public String getDataType() {
		// Drops the first three characters when longer than three, e.g. "XPSArticle" becomes
		// "Article".
		String type=super.getDataType();
		if(type!=null&&type.length()>3) 
			return type.substring(3);
		return type;
	}
	
	public int getDataTypeId(){
		// Order matters: XPSForm extends XPSChannel and so reports DATA_CHANNEL; anything
		// unmatched falls to DATA_MEDIA.
		if(XPSChannel.class.isInstance(this))
			return DATA_CHANNEL;
		else if(XPSArticle.class.isInstance(this))
			return DATA_ARTICLE;
		else if(XPSAdvert.class.isInstance(this))
			return DATA_ADVERT;
		else if(XPSGroup.class.isInstance(this))
			return DATA_GROUP;
		else if(XPSBook.class.isInstance(this))
			return DATA_BOOK;
		return DATA_MEDIA;
	}
	
	public boolean isOpened() {
		return mOpened;
	}
	
	@Override
	public boolean searchText(String key, String text) {
		// A null key searches title then summary; otherwise only the named extended property is
		// searched, and an absent key gives false.
		boolean has=false;
		if(key==null){
			if(this.title!=null&&this.title.indexOf(text)>=0)
				has=true;
			else if(this.summary!=null&&this.summary.indexOf(text)>=0)
				has=true;
		}else if(extProps!=null&&extProps.hasAttribute(key)){
			String val=extProps.getString(key);
			if(val.indexOf(text)>=0)
				has=true;
		}
		return has;
	}
	
	@Override
	public void getAttributes(HashMap<String, String> values) {
		super.getAttributes(values);
		// Only keys already present in the map are filled, so callers choose which of these four
		// they want by putting them in beforehand.
		if(values.containsKey("icon")){
			values.put("icon",mIcon);
		}			
		if(values.containsKey("iconurl"))
			values.put("iconurl",mIconUrl);
		if(values.containsKey("seq"))
			values.put("seq", String.valueOf(mSeq));
		if(values.containsKey("dataflags"))
			values.put("dataflags",String.valueOf(mDataFlags));
	}
	
	@Override
	public void setAttributes(HashMap<String, String> values) {
		super.setAttributes(values);
        // Integer.parseInt throws on a non-numeric seq or dataflags value.
        if(values.containsKey("seq"))
			setSeq(Integer.parseInt(values.get("seq")));
		if(values.containsKey("dataflags"))
			setDataFlags(Integer.parseInt(values.get("dataflags")));
		// With both keys the pair is set directly; with only icon, the check below decides whether
		// it is a path or a url, leaving mIconUrl unchanged when it is a path.
		if(values.containsKey("icon")){
			if(values.containsKey("iconurl")) {
				mIcon=values.get("icon");
				mIconUrl=values.get("iconurl");
			}else{
				mIcon=values.get("icon");
				// an icon value holding a scheme separator is a remote url
				if(mIcon!=null&&mIcon.indexOf(':')>0) {
					mIconUrl=mIcon;
					mIcon=null;
				}
			}
		}else if(values.containsKey("iconurl")) {
			mIconUrl=values.get("iconurl");
		}
	}
	
	@Override
	public String getIcon(){
		return mIcon;
	}
	
	public String getIconUrl(){
		return mIconUrl;
	}
	
	@Override
	public int getSeq(){
		return mSeq;
	}
	
	public void setIcon(String mIcon){
		this.mIcon = mIcon;
	}
	
	public void setIconUrl(String mIconUrl){
		this.mIconUrl = mIconUrl;
	}
	
	public void setSeq(int mSeq) {
		this.mSeq = mSeq;
	}	
	
	@Override
	public String getGuid() {
		return guid;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	public XDataArray getMedias(int mediaId){
		return null;
	}
	
	public void setMedias(int mediaId,List child){		
	}

	public boolean needDownloadIcon(){
		// True when a url exists and the local icon is empty or still carries the ":..." suffix.
		return mIconUrl!=null&&mIconUrl.length()>0
			&&(mIcon==null||mIcon.length()<=0||mIcon.endsWith(":..."));
	}
	
	public boolean needDownloadIcon(boolean downloadIfNotExists){
		// Urls shorter than five characters never trigger a download; with the flag set, a local
		// path that no longer exists on disk also does.
		if(mIconUrl==null||mIconUrl.length()<5)
			return false;
		if(mIcon==null||mIcon.length()<=0||mIcon.endsWith(":..."))
			return true;
		if(downloadIfNotExists)
			return !(new File(mIcon).exists());
		return false;
	}

	public IXDataProcess getDataProcess() {
		return dataProcess;
	}

	public void setDataProcess(IXDataProcess dataProcess) {
		this.dataProcess = dataProcess;
	}

}
