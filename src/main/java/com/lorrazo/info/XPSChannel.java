/*
 * Models a node in a content tree. It keeps display and source settings and loads its children
 * lazily from the local store, choosing the source by id, guid, source type and UI type. open
 * either asks the service for an update (when the channel can refresh and needs it, on a forced
 * refresh, or for a later page) or shows the local children at once. onUpdateFinish then flags the
 * child list so the next getChilds reloads it. Update checks are cached in updateState, which
 * open, close and clearChilds reset. setAttributes fills fields from attribute tables, while
 * equalData, updateData and updatePubDate merge in another channel's values.
 */
package com.lorrazo.info;

import com.lorrazo.lib.IXDataSource;
import com.lorrazo.lib.RssDataSource;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

//专栏信息
public class XPSChannel extends XPSData implements IXDataWithChilds {

	private static final long serialVersionUID = 1L;
	
	/** 内置的常用频道GUID */
	public static final String GUID_HOME = "home";
	public static final String GUID_ADVERT = "advert";
	public static final String GUID_SETTING = "setting";

	/**
	 * 内置的常用频道Id
	 */
	public static final int ID_ALL = 0;		//全部信息专栏，parentId为0的所有信息
	public static final int ID_ROOT = 1;	//顶级专栏
	public static final int ID_BANNER = 19;	//Banner广告，用于首页显示
	public static final int CUSTOM_FORM_ID = 20; //为自定义功能的频道统任的Id从此开始分配
	
	public static final int ID_MORE = 18;	//[更多]频道,用于不在主页显示的专栏
	
	/**
	 * Shared by all channels; maps a source type to the class getDataSource instantiates. It is
	 * created on the first registration, and registering the same type again replaces its class.
	 */
	private static HashMap dataSourceMap = null;
	public static void registerDataSource(int type, Class cls) {
		if (dataSourceMap == null)
			dataSourceMap = new HashMap(2);
		dataSourceMap.put(type, cls);
	}
	
	/**
	 * 栏目的UI类型
	 * 默认为列表
	 */
	public static final int UITYPE_LIST = 1;
	public static final int UITYPE_GROUP_LIST = 2;
	public static final int UITYPE_SQUARES = 3;
	public static final int UITYPE_GRID = 4;
	/**
	 * 上方切屏（固定3页），相当于第一次打开就调用JUMP
	 */
	public static final int UITYPE_TOP_TAB = 5;
	public static final int UITYPE_PICTURE = 6;
	public static final int UITYPE_COVERFLOW = 7;
	public static final int UITYPE_WEB = 8;
	public static final int UITYPE_FORM = 9;
	/**
	 * 下方切屏（固定4-5页），应用于主界面
	 */
	public static final int UITYPE_BOTTOM_TAB = 11;
	/**
	 * 设置面板，页面内容由xUiParam定义
	 */
	public static final int UITYPE_SETTING = 10;
	public static final int UITYPE_WP7 = 12;
	public static final int UITYPE_COMBO_VERTICAL = 20;	//信息/图片混排（竖屏)
	public static final int UITYPE_COMBO_HORIZONTAL = 21; //信息/图片混排（横屏)
	public static final int UITYPE_COLUMN_LIST = 22; //多页面显示的列表
	
	/**
	 * 栏目数据的来源（内容统一为xps数据，但采集方式不同）
	 */
	public static final int SOURCE_TYPE_XPS = 11;		//默认来源，从指定URL采集的xps专用数据
	public static final int SOURCE_TYPE_RSS = 13;  //从指定URL采集rss，并转换成xps专门格式
	public static final int SOURCE_TYPE_BOOKCASE = 12; //电子书目，数据本地化
	public static final int SOURCE_TYPE_ADVERT = 14;//广告列表，数据由云端应用更新
	public static final int SOURCE_TYPE_FAVORITES = 15; //用户的收藏夹
	public static final int SOURCE_TYPE_FORM = 16; //自定义表单(需要传link参数）
	public static final int SOURCE_TYPE_WEIBO = 17; //微博数据
	
	public static final int CONTENT_TYPE_CHANNEL = 1;	//专栏
	public static final int CONTENT_TYPE_NEWS = 2;	//图文信息
	public static final int CONTENT_TYPE_IMAGE = 3;	//图片
	public static final int CONTENT_TYPE_VIDEO = 4;	//视频(以flv为主)
	public static final int CONTENT_TYPE_FORM = 5;	//自定义Form
	public static final int CONTENT_TYPE_EBOOK = 6;	//电子书
	public static final int CONTENT_TYPE_WEB = 7;	//常规网页链接
	public static final int CONTENT_TYPE_WEIBO = 8;	//微博信息
	public static final int CONTENT_TYPE_APP = 9;	//URL要点到应用，用于生产机会信息列表
	
	/**
	 * Items per page: zero turns paging off in open, and reloadChilds multiplies it by the page to
	 * limit how many stored articles it loads.
	 */
	public int supportPages;
	public int interval;
	public String uiSkin;
	public String uiTemplate;
	public JsonPropSet uiParams;
	public JsonPropSet contentView;		//内容查看器的属性（目前对新闻/图片有效）
	public String bannerLink;
	public String commentUrl;
	public int iconType;
	public int sourceType;
	public int uiType;
	public int contentType;
	public Date lastDate;		//最后操作时间(用于更新和删除)
	public Date dataTime;		//最后获取数据的时间
	public Date updateTime;	//最后一次更新的时间,在服务器端修改数据时更新该字段（因此与本地最后更新时间没有必然联系）
	public int isSecret;
	public int area; 			//目前用于电子书和上架数据
	public int forbidEnter;	//[0/1]由设置却定是否可以点击进入（默认为允许）
	public int isWithSearch;	//search bar mode of the pages: 0 none, 1 filter the shown items, 2 bookcase, 3 server
	protected XDataArray mChilds = null;
	protected XDataArray mBannerDatas = null;
	protected int mUnreadCount;
	/**
	 * Child count used while no child list is held; attribute loading, getChilds and updateChilds
	 * set it.
	 */
	protected int mChildCount;
	/** hasUpdate的缓存结果：0为未计算，1为有更新，-1为无更新 */
	private int updateState = 0;
	/**
	 * Bit 0x01 is set by onUpdateFinish to mark mChilds as stale, so the next getChilds drops and
	 * reloads it; reloadChilds and setChilds clear it.
	 */
	private int childFlags = 0;
	/**
	 * Set for search results so that a finished update does not mark the temporary list as stale.
	 */
	protected boolean mChildIsTmp = false;
	protected String mSearchKeyword;
		
	public XPSChannel() {
		// Keeps the temporary id until a real one is assigned or loaded.
		setDataId(TMP_DATA_ID);
	}
	
	public XPSChannel(int channelId) {
		setDataId(channelId);
	}
	
	public void clone(XPSChannel other) {
		equalData(other, false);
	}
	
	@Override
	protected void equalData(XPSData other, boolean updateOnly) {
		super.equalData(other, updateOnly);
		XPSChannel otherChannel = (XPSChannel)other;
		this.commentUrl = otherChannel.commentUrl;
		this.bannerLink = otherChannel.bannerLink;
		pubDate = otherChannel.pubDate;
		lastDate = otherChannel.lastDate;
		isSecret = otherChannel.isSecret;
		supportPages = otherChannel.supportPages;
		interval = otherChannel.interval;
		area = otherChannel.area;
		uiParams = otherChannel.uiParams;
		uiSkin = otherChannel.uiSkin;
		uiTemplate = otherChannel.uiTemplate;
		uiType = otherChannel.uiType;
		sourceType = otherChannel.sourceType;
		contentType = otherChannel.contentType;
		iconType = otherChannel.iconType;
		forbidEnter = otherChannel.forbidEnter;
		isWithSearch = otherChannel.isWithSearch;
		contentView = otherChannel.contentView;
		if (!updateOnly) {
			mChildCount = otherChannel.mChildCount;
			mUnreadCount = otherChannel.mUnreadCount;
			dataTime = otherChannel.dataTime;
			updateTime = otherChannel.updateTime;
			setUpdateFlag(otherChannel.getUpdateFlag());
			setUpdatePage(otherChannel.getUpdatePage());
		}
	}
	
	@Override
	/**
	 * 用于提供需要在同类数据间更新的属性
	 */
	public void getAttributes(HashMap<String, String> attrs) {
		super.getAttributes(attrs);
		// Only keys the caller already put in the map are filled, with the counts written as
		// decimal strings.
		if (attrs.containsKey("childcount"))
			attrs.put("childcount", String.valueOf(mChildCount));
		if (attrs.containsKey("unreadcount"))
			attrs.put("unreadcount", String.valueOf(mUnreadCount));
	}
	
	@Override
	/**
	 * 设定由属性表提供的数据，其中attrs为浅表
	 */
	public void setAttributes(HashMap<String, String> attrs) {
		super.setAttributes(attrs);
		if (attrs.containsKey("text")) {
			title = attrs.get("text");
		}
		if (attrs.containsKey("childcount"))
			setChildCount(Integer.parseInt(attrs.get("childcount")));
		if (attrs.containsKey("unreadcount"))
			setUnreadCount(Integer.parseInt(attrs.get("unreadcount")));
		
		boolean isFavorites = false;
		if (attrs.containsKey("datatype")) {
			String tmpstr = attrs.get("datatype");
			// The prefix checks are case-sensitive, unlike the others. For "ebook" the rest is
			// parsed as the area, e.g. "ebook3" gives area 3 (AREA_COURSEWARE), and a non-numeric
			// rest throws NumberFormatException. For "form" the rest becomes the link.
			if (tmpstr.startsWith("ebook")) {
				contentType = CONTENT_TYPE_EBOOK;
				area = Integer.parseInt(tmpstr.substring(5));
			} else if (tmpstr.equalsIgnoreCase("news"))
				contentType = CONTENT_TYPE_NEWS;
			else if (tmpstr.equalsIgnoreCase("img"))
				contentType = CONTENT_TYPE_IMAGE;
			else if (tmpstr.equalsIgnoreCase("video"))
				contentType = CONTENT_TYPE_VIDEO;
			else if (tmpstr.startsWith("form")) {
				contentType = CONTENT_TYPE_FORM;
				link = tmpstr.substring(4);
			} else if (tmpstr.equalsIgnoreCase("webpage")) {
				contentType = CONTENT_TYPE_WEB;
			} else if (tmpstr.equalsIgnoreCase("favorites")) {
				contentType = CONTENT_TYPE_NEWS;
				isFavorites = true;
			} else if (tmpstr.equalsIgnoreCase("weibo")) {
				contentType = CONTENT_TYPE_WEIBO;
				sourceType = SOURCE_TYPE_WEIBO;
			} else if (tmpstr.equalsIgnoreCase("app")) {
				contentType = CONTENT_TYPE_APP;
			}
			else
				contentType = CONTENT_TYPE_CHANNEL;
		}
		// Zero means no datatype set a content type, so a plain channel is assumed.
		if (0 == contentType)
			contentType = CONTENT_TYPE_CHANNEL;
		
		// Only a source type below SOURCE_TYPE_XPS is remapped, so 11 and above stay. Legacy 2
		// becomes RSS and 3 becomes form; otherwise the guid, content type and favorites flag
		// decide, e.g. an ebook channel with source type 1 becomes a bookcase.
		if (attrs.containsKey("sourcetype") && sourceType < SOURCE_TYPE_XPS) {
			if (2 == sourceType) //兼容不同的取值
				sourceType = SOURCE_TYPE_RSS;
			else if (3 == sourceType) //form转成
				sourceType = SOURCE_TYPE_FORM;
			else if (GUID_ADVERT.equals(guid))
				sourceType = SOURCE_TYPE_ADVERT;
			else if (CONTENT_TYPE_EBOOK == contentType)
				sourceType = SOURCE_TYPE_BOOKCASE;
			else if (isFavorites)
				sourceType = SOURCE_TYPE_FAVORITES;
			else
				sourceType = SOURCE_TYPE_XPS;
		}
		
		// Applied after the datatype step, so a "type" attribute overrides the area taken from an
		// "ebook" suffix; a non-numeric value throws.
		String tmpstr = attrs.get("type");
		if (tmpstr != null) {
			area = Integer.parseInt(tmpstr);
		}
		
		//解析出uiParam对应的属性集
		tmpstr = attrs.get("uiparam");
		if (tmpstr != null) {
			uiParams = JsonPropSet.getInstance(tmpstr);
		}
		
		//修复link的错误（如果该值由xps定义，则无用更新）
		if (isFavorites)
			link = null;
			
	}
	
	/**
	 * Walks from the end so that removing an item does not shift the indexes not yet visited;
	 * every child must be an XPSChannel.
	 */
	private void removeSecretChilds() {
		if ((mChilds != null) && (mChilds.size() > 0)) {
			int i = mChilds.size() - 1;
			while(i >= 0) {
				if (1 == ((XPSChannel)mChilds.get(i)).isSecret) {
					mChilds.remove(i);
				}
				i--;
			}
		}
	}
		
	//检查该频道树中是否有需要更新的数据 
	private boolean hasUpdateInTree(int channelId) {
		XStore store = XPSService.getInstance().getStore();
		boolean ret = false;
		
		if (!store.isOpen()) {
			return ret;
		}
		
		ArrayList q = new ArrayList(4);
		q.add(new Integer(channelId));
		
		XDataArray tmpArray = new XDataArray();
		while(!ret && (q.size() > 0)) {
			store.loadDatas(XPSChannel.class, ((Integer)q.get(0)).intValue(), tmpArray);
			for (IXData info : tmpArray) {
				XPSChannel tmpChannel = (XPSChannel)info;
				if (tmpChannel.needUpdate()) {
					ret = true;
					break;
				}
				if (!tmpChannel.canRefresh()) {
					q.add(new Integer(info.getDataId()));
				}
			}
			tmpArray.clear();
			q.remove(0);
		}
		return ret;
	}
	
	private void reloadChilds(int page) {
		// Clears the stale bit. The checks below pick the source in order: the all-channels id,
		// the home guid, advert, bookcase, form, cacheable or local articles, and otherwise stored
		// child channels.
		childFlags &= 0xfe;
		if (getDataId() == ID_ALL) {
			mChilds = new XDataArray(8);
			XPSService.getInstance().getStore().loadDatas(XPSChannel.class, getDataId(), mChilds);
			mChilds.sortBySeq();
		} else if (GUID_HOME.equals(guid) ) {
			//处理首页跟默认隐藏频道的合并显示
			mChilds = new XDataArray(8);
			List list = XPSService.getInstance().getTopChannels();
			mChilds.addAll(list);
			removeSecretChilds();
			mChilds.sortBySeq();
		} else if (SOURCE_TYPE_ADVERT == sourceType) {
			mChilds = new XDataArray(8);
			XPSService.getInstance().getStore().loadDatas(XPSAdvert.class, getDataId(), mChilds);
		} else if (SOURCE_TYPE_BOOKCASE == sourceType) {//处理书城
			// Uses a bookcase copy of this channel so the books are chosen by area, then takes
			// over its list.
			XPSBookcase bc = new XPSBookcase(this);
			bc.loadChilds();
			mChilds = bc.mChilds;	
			mChilds.sortBySeq();
		} else if (UITYPE_FORM == uiType) {//处理Form
			// For a form channel that is not an XPSForm, mChilds is left as it was and may stay
			// null.
			if (this instanceof XPSForm) {
				((XPSForm)this).loadChilds();
			}
		    if(mChilds!=null)
		    	mChildCount = mChilds.size();
		} else if (canCache() || isLocalData()) {
			// A limit on stored articles, taken in seq order: page 2 with supportPages 20 loads the
			// first 40. Page 0 or below loads them all.
			int start = page > 0 ? page * supportPages : 0;
			mChilds = new XDataArray(32);
			XPSService.getInstance().getStore().loadDatas(XPSArticle.class, getDataId(), "description", start, mChilds);
			mChilds.sortBySeq();
		} else {
			mChilds = new XDataArray(8);
			XPSService.getInstance().getStore().loadDatas(XPSChannel.class, getDataId(), mChilds);
			removeSecretChilds();
			mChilds.sortBySeq();
		}		
	}

	@Override
	public synchronized XDataArray getChilds() {
		// A stale flag drops the list, so it is reloaded for the current update page and the child
		// count follows the new size.
		if (1 == (childFlags & 0x01)) {
			mChilds = null;
		}
		if ((mChilds == null)) {
			reloadChilds(getUpdatePage());
			mChildCount = mChilds != null ? mChilds.size() : 0;
		}
		return mChilds;
	}
	
	/**
	 * 读取指定类型的子数据（有可能获取不到）
	 */
	public XDataArray getChilds(int datatype) {
		getChilds();
		if ((mChilds != null) && (mChilds.size() > 0)) {
			XDataArray tmp = new XDataArray();
			for (IXData child : mChilds) {
				XPSData dataInfo = (XPSData)child;
				if (datatype == dataInfo.getDataTypeId()) 
					tmp.add(child);
			}
			return tmp.size() > 0 ? tmp : null;
		}
		return null;
	}
	
	@Override
	public int getChildCount() {
		if (mChilds != null) {
			//如果已获取过子结点数据，则直接以列表为准
			return mChilds.size();
		} else if (mChildCount > 0 && (1 != (childFlags & 0x01))) {
			//在子结点还未重新获取时（该类型数据），以childCount为准
			return mChildCount;
		} else {
			// With no list and no usable count, it loads the children only to count them and then
			// drops the list, so each such call loads again.
			getChilds();
			int ret = mChilds != null ? mChilds.size() : 0;
			mChilds = null;		//还原初始状态
			return ret;
		}
	}
	
	/**
	 * Falls back to RssDataSource when no class is registered for the source type or creating the
	 * instance fails; a failure is logged.
	 */
	public IXDataSource getDataSource() {
		if (dataSourceMap != null) {
			Class cls = (Class)dataSourceMap.get(sourceType);
			if (cls != null) {
				try {
					return (IXDataSource)cls.newInstance();
				} catch (Exception e) {
					XLog.getLog().error("XPSChannel.getDataSource error: ", e);
				}
			}
		}
		return new RssDataSource();
	}
	
	public int getUnreadCount() {
		return mUnreadCount;
	}
	
	public void setChildCount(int value) {
		mChildCount = value;
	}
	
	public void setUnreadCount(int value) {
		mUnreadCount = value;
	}
	
	public void setChilds(List list) {
		// Clearing the stale bit keeps getChilds from replacing the list given here.
		childFlags &= ~0x01;
		if (mChilds == null) {
			mChilds = new XDataArray();
			mChilds.addAll(list);
		} else {
			mChilds.clear();
			mChilds.addAll(list);
		}
	}
	
	public XUiSkin getSkin() {
		return XPSService.getInstance().getConfig().getUiSkin(uiSkin);
	}
	
	public XUiSkin getSkin(String containerName) {
		XUiSkin skin = XPSService.getInstance().getConfig().getUiSkin(uiSkin);
		// Returns null when the config has no skin for uiSkin.
		return skin != null ? skin.getContainer(containerName) : null;
	}
		
	/**
	 * 缓存图片及更新订阅用的URL
	 */
	public String getCacheUrl() {
		return new StringBuilder(256).append("file://")
		.append(XDataUtil.getDataCacheFdr(this))
		.append(XDataUtil.getDataCacheFileName(this))
		.append(File.separatorChar)
		.append("index.htm")
		.toString();
	}
	
	@Override
	public boolean canRefresh() {
		// A channel refreshes on its own when it can cache or has a non-empty banner link;
		// hasUpdateInTree does not descend below such channels.
		return canCache() || (bannerLink != null && bannerLink.length() > 0);
	}
	
	public boolean canCache() {
		// Needs a non-empty link; web-page channels also need the "cache" option in uiParams set
		// to true.
		return (link != null) && (link.length() > 0)
			&& (UITYPE_WEB != uiType || (uiParams != null && uiParams.getBoolean("cache")));
	}
	
	public boolean isLocalData() {
		return (SOURCE_TYPE_FAVORITES == sourceType) || (SOURCE_TYPE_BOOKCASE == sourceType)
					|| (SOURCE_TYPE_FORM == sourceType);
	}
	
	public boolean canEdit() {
		return (SOURCE_TYPE_FAVORITES == sourceType) || (SOURCE_TYPE_BOOKCASE == sourceType);
	}
	
	public void clearChilds() {
		// Resetting updateState makes the next hasUpdate work the answer out again.
		updateState = 0;
		mChilds = null;
	}
	
	@Override
	public XDataArray getDeleteChilds() {
		// A cacheable channel reloads every stored article (page 0) so all of them are returned
		// for deletion; other channels return whatever list is held, which may be null.
		if (canCache()) {
			reloadChilds(0);
		}
		return mChilds;
	}
	
	public boolean needUpdate() {
		// Checks run in order: the data process asks for an update; a channel that cannot refresh
		// says no; a non-caching one defers to its banner channel; a forced refresh; weibo once
		// fetched; a missing fetch or publish time. Otherwise the fetch must be older than the
		// publish time, e.g. fetched at 10:00 and published at 10:05 gives true.
		boolean ret = false;
		if ((getDataProcess() != null) && (getDataProcess().needUpdate()))
			ret = true;
		else if (!canRefresh())
			ret = false;
		else if (!canCache()) {
			XPSChannel posterChannel = getBannerChannel();
			ret = posterChannel != null ?  posterChannel.needUpdate() : false;
		} else if (UPDATE_FLAG_REFRESH == (getUpdateFlag() & UPDATE_FLAG_REFRESH)) //用户强制更新
			ret = true;
		else if ((SOURCE_TYPE_WEIBO == sourceType) && dataTime != null)	//微博栏目都为实时更新
			ret = true;
		else if ((dataTime == null) || (pubDate == null))
			ret = true;
		else	 //根据时间判断
			ret = dataTime.getTime() < pubDate.getTime();
		return ret;
	}
	
	public boolean hasUpdate() {
		// Zero means not yet computed. A channel that cannot refresh and needs no update itself
		// falls back on searching its subtree.
		if (0 == updateState) {
			if (!canRefresh()) {
				updateState = needUpdate() ? 1 : -1;
				if (-1 == updateState)
					updateState = hasUpdateInTree(getDataId()) ? 1 : -1;
			} else
				updateState = needUpdate() ? 1 : -1;
		}
		return 1 == updateState;
	}
	
	public XPSChannel getBannerChannel() {
		// Looks for a stored channel whose guid is this guid plus "_banner"; an id still equal to
		// ID_ALL after the load counts as not found.
		XPSChannel channel = new XPSChannel();
		channel.setDataId(ID_ALL);
		channel.guid = this.guid + "_banner";
		XPSService.getInstance().getStore().loadData(channel);
		return channel.getDataId() == ID_ALL ? null : channel; 
	}
    
    //此处读取Banner，但不下载（用通知方式进行后续处理）
    public XDataArray getBannerDatas() {
    	// Cached after the first lookup; while no banner channel exists it stays null and the
    	// lookup repeats.
    	if (mBannerDatas == null) {
    		XPSChannel channel = getBannerChannel();
    		if (channel != null) {
    			mBannerDatas = channel.getChilds();
    		}
    	}
    	return mBannerDatas;
    }
	
	public String getSearchKeyword() {
		return mSearchKeyword;
	}
	
	public void setSearchKeyword(String keyword) {
		mSearchKeyword = keyword;
	}
	
	@Override
	public void onUpdateFinish(int isOk) {
		// Marks the child list stale whatever isOk is, unless it holds temporary search results.
		if (!mChildIsTmp) 
			childFlags |= 0x01;
	}
	
	/** 更新已获取的子结点到最新状态 */
	public int updateChilds(List list) {
		// Reloads the stored children at page 0, merges the list into them by guid, and returns
		// the count updateByGuid reports; the counts change only when both lists exist.
		reloadChilds(0);
		int updateCount = 0;
		if ((list != null) && (mChilds != null)) {
				
			//处理更多获取
			if (getUpdatePage() > 1) {
				int size = (getUpdatePage() - 1) * supportPages;
				if (mChilds.size() < size) {
					mChilds.size();
				}
				XDataArray tmp = new XDataArray();
				tmp.addAll(mChilds);
				tmp.addAll(list);
				list = tmp;
			}
			updateCount = mChilds.updateByGuid(list);
			//计数未读条目
			int unreadCount = 0;
			// A child counts as unread when it is flagged new or modified and lacks the read flag.
			for (IXData child : mChilds) {
				if ((UPDATE_FLAG_MODIFY == child.getUpdateFlag() ||
						UPDATE_FLAG_NEW == child.getUpdateFlag()) &&
						!child.getDataFlag(DATA_FLAG_READED)) {
					unreadCount++;
				}
			}
			mChildCount = mChilds != null ? mChilds.size() : 0;
			mUnreadCount = unreadCount;
		}
		return updateCount;
	}
	
	/** 为数据库更新更新指定的内容信息 */
	@Override
	public int updateData(IXData other) {
		// A different or missing local lastDate copies the settings and clears the icon when the
		// other has a lastDate. A changed pubDate copies it and the seq, still as a modify. A
		// change in seq alone gives UPDATE_FLAG_SEQ, and anything else gives UPDATE_FLAG_NO.
		int ret = UPDATE_FLAG_MODIFY;
		XPSChannel otherChannel = (XPSChannel)other;
		if ((lastDate == null) || (!lastDate.equals(otherChannel.lastDate))) {
			equalData(otherChannel, true);
			if (otherChannel.lastDate != null) //需要更新数据而不仅仅是排序
				setIcon(null);
		} else if ((pubDate != otherChannel.pubDate) &&
				((pubDate == null) || (!pubDate.equals(otherChannel.pubDate)))) {
			pubDate = otherChannel.pubDate;
			setSeq(otherChannel.getSeq());
		} else if (getSeq() != otherChannel.getSeq()) {
			setSeq(otherChannel.getSeq());
			ret = UPDATE_FLAG_SEQ;
		} else {
			//不需要更新
			ret = UPDATE_FLAG_NO;
		}
		return ret;
	}
	
	@Override
	public int open(int method, XPSDataListener dl) {
		return open(method, 0, dl);
	}
	
	@Override
	public int open(int method, int page, XPSDataListener dl) {
		
		int ret = 1;
		// Method 0 becomes 1 when online and 2 when offline; 2 uses only local data and 3 forces a
		// refresh.
		if (0 == method) {
			method = XPSService.getInstance().isOnline() ? 1 : 2;
		}
		if (mOpened)
			close();

		updateState = 0; 	//点击时重新计数	
				
		mOpened = true;
		XPSStat.onDataBegin(this);
		
		// A paged channel opens at page 1 or later; an unpaged channel always uses page 0.
		if ((supportPages > 0) && (page <= 0))
			page = 1;
		else if (supportPages == 0)
			page = 0;
		setUpdatePage(page);
			
		if (3 == method) //强制更新
			setUpdateFlag(getUpdateFlag() | UPDATE_FLAG_REFRESH);
		// Local-data channels do not go through the refresh path, but a data process enables the
		// update path in any case.
		boolean hasLocal = (2 != method) && canRefresh();
		if (hasLocal && isLocalData()) {
			hasLocal = false;
		}
		if (!hasLocal) {
			hasLocal = getDataProcess() != null;
		}
		
		// Asks the service for data when forced, when an update is needed, or for a later page;
		// otherwise it uses local children and calls the listener at once with 0.
		if (hasLocal
				&& ((3 == method)
				|| needUpdate() || page > 1)) {
			
			if (UITYPE_GROUP_LIST == uiType) {
				// 标记需要子View的数据同步刷新
				setUpdateFlag(getUpdateFlag() | UPDATE_FLAG_ALL) ;
			}
			
			XPSService.getInstance().updateData(this, dl);
		} else {
			//处理首个类型为结点的数据
			getChilds();
			XDataArray tmpArray = getChilds(DATA_CHANNEL);
			if (tmpArray != null) {
				if (UITYPE_GROUP_LIST == uiType) {
					// Child channels of a group list are opened local-only with no listener, so
					// they fill from the store.
					for (IXData data : tmpArray) {
						XPSChannel child = (XPSChannel)data;
						child.open(2, null);
					}
					// 标记需要子View的数据同步刷新
					setUpdateFlag(getUpdateFlag()| UPDATE_FLAG_ALL);
				}
				// Icons are cached only when the method is not local-only.
				if (2 != method)
					XPSService.getInstance().getDataCacheThread().cacheDataIcons(tmpArray);
			}
			if (dl != null)
				dl.dataDidFinish(0);
		}
		
		return ret;
	}

	public void sortChilds() {
		if (mChilds != null) {
			mChilds.sortBySeq();
		}
	}
	
	@Override
	public void close() {
		// Called by open when the channel is already open; drops children, the update cache and
		// the page so the next open starts fresh.
		XPSStat.onDataEnd(this);
		mChilds = null;
		updateState = 0;
		setUpdatePage(0);
		mOpened = false;
	}
	
	/**
	 * 更新栏目的发布日期（用于判断是否需要重新获取）
	 */
	public int updatePubDate(XPSChannel otherChannel) {
		// Returns UPDATE_FLAG_NO for a null channel. Form and favorites channels keep their own
		// link, and a change in pubDate, link or bannerLink copies all three plus isSecret.
		int ret = UPDATE_FLAG_NO;
		if (otherChannel == null)
			return ret;
			
		String newLink = otherChannel.link;
		//线上数据无需更新下述两个属性（如果是本地表单数据则需要检查link）
		if ((CONTENT_TYPE_FORM == contentType) || (SOURCE_TYPE_FAVORITES == sourceType))
			newLink = link;
		
		if (((pubDate != otherChannel.pubDate) &&
				((pubDate == null) || (!pubDate.equals(otherChannel.pubDate)))) ||
				((link != newLink) &&
				((link == null) || (!link.equals(newLink)))) ||
				((bannerLink != otherChannel.bannerLink) &&
				((bannerLink == null) || (!bannerLink.equals(otherChannel.bannerLink))))) {
			pubDate = otherChannel.pubDate;
			link = newLink;
			bannerLink = otherChannel.bannerLink;
			isSecret = otherChannel.isSecret;
			ret = UPDATE_FLAG_MODIFY;
		} else if (otherChannel.isSecret != isSecret) {
			isSecret = otherChannel.isSecret;
			ret = UPDATE_FLAG_MODIFY;
		}
		return ret;
	}
}
