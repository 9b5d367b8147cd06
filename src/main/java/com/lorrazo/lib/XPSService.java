/*
 * A singleton data service that opens an on-device store for the configured group, creating its
 * four tables when the store is missing, and lazily caches the root channels, advert, home and
 * setting channels and custom forms read from it. init(context) must run before open(); open()
 * ends any earlier session with closeService(true), opens the store, creates the data and cache
 * worker threads and starts statistics, and close() tears all of that down and also closes the log
 * file. Content updates are queued on the data thread, and syncConfig decides whether a refresh is
 * queued at all. Cached fields set to null by close, reloadData or syncConfig are rebuilt by the
 * next getter call.
 */
package com.lorrazo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSGroup;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class XPSService extends XDataService {

	/** Listener of the service itself; no member is needed yet. */
	public interface ServiceListener {
	}

	/** Same calls as XPSDataListener, for wrappers of one. */
	public interface DataCallback extends XPSDataListener {
	}

	private static XPSService instance = null;
	XPSConfig config;
	private BroadcastReceiver appReceiver;
	
	/**
	 * Null means "not loaded yet"; getTopChannels fills it and the other getters rely on that side
	 * effect.
	 */
	ArrayList topChannels;
	private XPSAdvert advert;
	private XPSChannel homeChannel;
	private XPSChannel settingChannel;
	private XDataArray forms;

	private XPSDataThread dataThread;
	private XPSDataCacheThread dataCacheThread;
	private boolean opened = false;
	
	private boolean firstUse; // 数据库新建时为true
	private Intent homeIntent = null;
	private int favoritesChannelId;
	private XAttributeSet tmpAttributes;

	/**
	 * Shared default listener, built with this service.
	 */
	XPSService.ServiceListener defaultListener = new DefaultServiceListener(this);
	
	/**
	 * Rebuilds the whole form list: every channel stored under CUSTOM_FORM_ID is wrapped in an
	 * XPSForm, replacing any earlier list; the temporary array is emptied once the forms are
	 * built.
	 */
	private void loadForms() {
		this.forms = new XDataArray();
		
		XDataArray items = new XDataArray();
		this.getStore().loadDatas(XPSChannel.class, XPSChannel.CUSTOM_FORM_ID, items);
		for (IXData i : (Iterable<IXData>) items) {
			this.forms.add(new XPSForm((XPSChannel)i));
		}
		items.clear();
	}

	
	/**
	 * Resets firstUse, reloads the global and group config and points the store at the private
	 * path before any existence check, so each check below sees the current group's store.
	 */
	private void openStore(Context context, String group) {
		this.firstUse = false;
		this.config.initGlobal();
		this.config.loadConfig(context.getResources().getString(Res.string.app_code), group);
		this.getStore().init(this.config.getPrivateStorePath());
		
		// A missing store first gets its cache cleared and the offline package installed; the next
		// check runs on whatever that install leaves behind.
		if(!this.getStore().exists()) {
			//save xml to data store
			this.clearCache();
			this.installOfflineData();
		}
		// If the store exists but opening it with 11 returns 0x10005, both the store and the cache
		// are cleared, so the following check can rebuild the tables.
		if(this.getStore().exists() 
				&& 0x10005 == this.getStore().open(11)) {
			//data changed, clear;
			this.getStore().clear();
			this.clearCache();
		}
		// Only a store that is still missing reaches here, which is when firstUse becomes true and
		// the tables are created.
		if(!this.getStore().exists()) {
			this.firstUse = true;
			ArrayList sqlList = new ArrayList(2);
			sqlList.add("CREATE TABLE xpschannel (dataid INTEGER PRIMARY KEY, parentid INTEGER, "
					+ "dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, "
					+ "icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, "

					+ "uitype INTEGER, uiskin TEXT, uitemplate TEXT, uiparams TEXT, "
					+ "sourcetype INTEGER, contenttype INTEGER, icontype INTEGER, forbidenter INTEGER, "
					+ "bannerlink TEXT, commenturl TEXT, "
					
					+ "issecret INTEGER, supportpages INTEGER, iswithsearch INTEGER, interval INTEGER, "
					+ "area INTEGER, childcount INTEGER, unreadcount INTEGER, "
					+ "lastdate TEXT, datatime TEXT, updatetime TEXT, contentview TEXT)");
			sqlList.add("CREATE TABLE xpsarticle (dataid INTEGER PRIMARY KEY, parentid INTEGER, "
					+ "dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, "
					+ "icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, "
					+ "description TEXT,author TEXT, medialink TEXT, updateid TEXT, mediaprops TEXT)");
			sqlList.add("CREATE TABLE xpsadvert (dataid INTEGER PRIMARY KEY, parentid INTEGER, "
					+ "dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, "
					+ "icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, "
					+ "type INTEGER)");
			sqlList.add("CREATE TABLE xpsbook (dataid INTEGER PRIMARY KEY, parentid INTEGER, "
					+ "dataflags INTEGER, seq INTEGER, guid TEXT, title TEXT, summary TEXT, "
					+ "icon TEXT, iconurl TEXT, link TEXT, pubdate TEXT, extprops TEXT, innerprops TEXT, "
					+ "path TEXT, updatetime TEXT, format TEXT, isziped INTEGER, file TEXT, downloadflag INTEGER, sourceflag INTEGER)");
			this.getStore().create(11, sqlList);
		}
		// Opened again after the create branch, so the service ends with the store open on every
		// path.
		this.getStore().open(11);
	}
	
	/**
	 * 取消全部异步操作，关闭打开的文件
	 * @param bOnlyStop 仅更换用户或重新启动时true
	 */
	private void closeService(boolean bOnlyStop) {
		// open() passes true when it restarts a running session; close() passes false, which also
		// closes the log file.
		XLog.getLog().debug("XPSService close..." + bOnlyStop);
		this.opened = false;

		// Dropping the caches means the next getter calls reload them from the store.
		this.topChannels = null;
		this.forms = null;
		this.advert = null;
		this.homeChannel = null;
		this.settingChannel = null;
		this.favoritesChannelId = 0;
		this.tmpAttributes = null;
		
		// stopUpdate also sets both worker threads to null, so the next open() builds fresh ones.
		this.stopUpdate();
		XPSDownloader.getInstance().stopThread();
		XPSMediaCacheMgr.getInstance().reset();

		
		XPSStat.onDataAllEnd();
		XPSStat.onAppEnd(this.getContext());
		
		if(this.mStore != null) {
			this.mStore.close();
		}
		if(this.config != null) {
			this.config.clear();
		}
		
		if(!bOnlyStop) {
			XLog.getLog().closeFile();
		}
	}
	
	/**
	 * Clears the datatime field in the store through a blank channel, then clears the same field
	 * on the cached top channels so the in-memory objects agree; syncConfig (on a user change) and
	 * userLogout call it.
	 */
	private void clearDataTimes() {
		XPSChannel channel = new XPSChannel();
		channel.dataTime = null;
		this.getStore().updateDataFields(channel, "datatime", null);
		if (this.topChannels != null) {
			for (Iterator iterator = this.topChannels.iterator(); iterator.hasNext();) {
				channel = (XPSChannel) iterator.next();
				if (channel != null) {
					channel.dataTime = null;
				}
			}
		}
	}
	
	/**
	 * 单例
	 * @return
	 */
	public static XPSService getServiceInstance() {
		if (XPSService.instance == null) {
			instance = new XPSService();
			// Also stored in the inherited mInstance, so base-class lookups return this same
			// object.
			mInstance = instance;
		}
		return instance;
	}

	public static XPSService getInstance() {
		return getServiceInstance();
	}
	
	/*
	 * 获取文件缓存
	 */
	public void cacheDataIcon(final XPSData object, XDownloadListener listener) {
		// A null object, or a null or empty list below, is ignored and nothing is queued.
		if(object != null)
			this.getDataCacheThread().cacheDataIcon(object, listener);
	}
	
	public void cacheDataIcons(final List objects, XDownloadListener listener) {
		if(objects != null && objects.size() > 0)
			this.getDataCacheThread().cacheDataIcons(objects, listener);
	}

	/*
	 * 取消获取文件缓存
	 */
	public void cancelCacheListener(XDownloadListener listener) {
		// Does nothing while no cache thread exists, i.e. before open() or after close().
		if(this.dataCacheThread != null)
			this.dataCacheThread.cancelCacheListener(listener);
	}
	
	/**
	 * 关闭服务
	 */
	public void close() {
		this.closeService(false);
	}

	public XPSAdvert getAdvert() {
		// advert is only set as a side effect of getTopChannels; if the root has no advert channel
		// it stays null.
		if (this.advert == null) {
			this.getTopChannels();
		}
		return this.advert;
	}
	
	public BroadcastReceiver getAppReceiver() {
		return this.appReceiver;
	}
	public void setAppReceiver(BroadcastReceiver receiver) {
		this.appReceiver = receiver;
	}
	
	@Override
	public XPSConfig getConfig() {
		return this.config;
	}
	
	/**
	 * 通过guid获取数据对象，目前只支持频道
	 */
	public XPSData getData(int type, String guid) {
		XPSData data = null;
		// Only channels are looked up; the channel is loaded by guid, and a data id still 0
		// afterwards means no match, so null is returned.
		if (XPSData.DATA_CHANNEL == type) {
			data = new XPSChannel(0);
			data.guid = guid;
			this.getStore().loadData(data);
			if(data.getDataId() != 0)
				return data;
		}
		return null;
	}
	
	public synchronized XPSDataCacheThread getDataCacheThread() {
		return this.dataCacheThread;
	}

	public int getFavoritesChannelId() {
		// 0 means not looked up yet; the id of the channel whose sourcetype is the favorites type
		// is loaded, and if none exists it stays 0 and the query runs again next call.
		if (this.favoritesChannelId == 0) {
			XPSChannel channel = new XPSChannel(0);
			XPSService svr = XPSService.getServiceInstance();
			svr.getStore().loadData(
				channel, 
				"dataid",
				"sourcetype=" + XPSChannel.SOURCE_TYPE_FAVORITES);
			this.favoritesChannelId = channel.getDataId();
		}
		return this.favoritesChannelId;
	}
	
	/**
	 * 返回指定区域的表单对象
	 * @param area 见XPSForm
	 * @return
	 */
	public XPSForm getForm(int area) {
		// Returns the first loaded form whose area matches, or null when none does.
		XPSForm ret = null;
		if (this.forms == null) {
			this.loadForms();
		}
		XPSForm temp;
		for (Iterator it = this.forms.iterator(); it.hasNext(); ) {
			temp = (XPSForm) it.next();
			if (area == temp.area) {
				ret = temp;
				break;
			}
		}
		return ret;
	}
	
	public XPSForm getForm(String guid) {
		// A null guid returns null without loading the forms.
		if (guid != null) {
			if (this.forms == null) {
				this.loadForms();
			}
			for (Iterator it = this.forms.iterator(); it.hasNext(); ) {
				XPSForm channel = (XPSForm) it.next();
				if (guid.equals(channel.guid)) {
					return channel;
				}
			}
		}
		return null;
	}
	
	public List getForms(int area) {
		List ret = null;
		if (this.forms == null) {
			this.loadForms();
		}
		ArrayList temp = new ArrayList(2);
		for (Iterator it = this.forms.iterator(); it.hasNext(); ) {
			XPSForm form = (XPSForm) it.next();
			if (area == form.area) {
				temp.add(form);
			}
		}
		// Returns null, not an empty list, when no form has that area.
		if (temp.size() > 0) {
			ret = temp;
		}
		return ret;
	}
	
	/**
	 * 返回guid为home的频道对象
	 * @return
	 */
	public XPSChannel getHomeChannel() {
		if (this.homeChannel == null) {
			this.getTopChannels();
		}
		return this.homeChannel;
	}
	
	public Intent getHomeIntent() {
		return this.homeIntent;
	}
	public void setHomeIntent(Intent intent) {
		this.homeIntent = intent;
	}
	
	/**
	 * 返回设置页频道对象
	 * @return
	 */
	public XPSChannel getSettingChannel() {
		if (this.settingChannel == null) {
			this.getTopChannels();
		}
		return this.settingChannel;
	}
	
	public XAttributeSet getTmpAttributes() {
		return this.tmpAttributes;
	}
	
	public List getTopChannels() {
		// An empty root returns null without caching anything, so each later call queries the
		// store again.
		if (this.topChannels == null) {
			XDataArray items = new XDataArray(8);
			this.getStore().loadDatas(XPSChannel.class, XPSChannel.ID_ROOT, items);
			if (items.size() > 0) {
				// Sorted by seq so topChannels keeps display order.
				items.sortBySeq();
			} else {
				return null;
			}
			XPSChannel item;
			// Each root item lands in at most one role: an advert-type channel becomes the advert
			// (the last one wins), guid "home" becomes homeChannel, a setting-type channel becomes
			// settingChannel, and any other item is listed only when isSecret is 0. Example: root
			// [advert, home, news(secret 0), hidden(secret 1), settings] with settingButtonPlace 0
			// gives topChannels [news, settings].
			this.homeChannel = null;
			this.topChannels = new ArrayList(8);
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				item = (XPSChannel) iterator.next();
				if (XPSChannel.SOURCE_TYPE_ADVERT == item.sourceType) {
					//广告
					this.advert = new XPSAdvert();
					this.advert.setChannel(item);
					
				} else if ("home".equals(item.getGuid())) {
					//首页
					this.homeChannel = item;
					
				} else if (XPSChannel.UITYPE_SETTING == item.uiType) {
					//设置页
					this.settingChannel = item;
					
					XUiSkin skin = this.getConfig().getUiSkin("Global/CommonProperty");
					// A missing skin counts as place 0, so the setting channel is also listed in
					// the channel bar.
					if (skin == null || skin.getInt("settingButtonPlace", 0) == 0) {
						//设置按钮放在频道栏中
						this.topChannels.add(item);
					}
				} else if (item.isSecret == 0) {
					this.topChannels.add(item);
				}
			}
		}
		return this.topChannels;
	}
	
	/**
	 * 初始化模块
	 */
	@Override
	public void init(Context context) {
		super.init(context);
		
		// The same config object is shared with the base class through mConfig.
		this.config = new XPSConfig(context);
		this.mConfig = this.config;
		
		this.config.loadDeviceInfo();
		this.config.initGlobal();
	}
	
	/**
	 * 重新读取系统默认的全局配置
	 */
	public void initToLogin() {
		// Reloads the default global settings and then the config for the group currently set.
		this.config.initGlobal();
		this.config.loadConfig(
				this.getContext().getResources().getString(Res.string.app_code),
				this.config.getGroup());
	}
	
	@Override
	public boolean installOfflineData() {
		// Runs only after the base install succeeds, and returns the base result whatever happens
		// with index.xml below.
		boolean result = super.installOfflineData();
		if (result) {
			//安装本地配置文件
			XPSXmlParser parser = new XPSXmlParser();
			HashMap props = new HashMap(16);
			FileInputStream fis = null;
			try {
				// A missing index.xml leaves fis null, which skips parsing and closing.
				fis = new FileInputStream(this.getConfig().getCachePath() + "index.xml");
			} catch (FileNotFoundException e) { }
			if (fis != null && parser.parseConfig(fis, props, null)) {
				//整体更新
				this.getConfig().setConfigs(props);
				ArrayList list = this.getConfig().getUIFiles();
				
				// One XPSUIFile is reused: each UI file's props are set on it and switched to the
				// offline copy, and the list is saved once after the loop.
				XPSUIFile uiFile = new XPSUIFile();
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					HashMap fileProps = (HashMap) iterator.next();
					uiFile.setProps(fileProps);
					uiFile.useOffline();
				}
				this.getConfig().saveUIFiles();
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) { }
			}
		}
		return result;
	}
	
	public boolean isFirstUse() {
		return this.firstUse;
	}
	
	public boolean isOpened() {
		return this.opened;
	}
	
	public void open() {
		XLog.getLog().debug("XPSService open ...");
		// The group is read before closeService, which clears the config.
		String strGroup = this.getConfig().getGroup();
		if (this.opened) {
			this.closeService(true);
		}
		this.opened = true;
		this.tmpAttributes = new XAttributeSet(8);
		this.openStore(this.getContext(), strGroup);
		// After closeService both threads are null, so each open gets new workers.
		if (this.dataThread == null) {
			this.dataThread = new XPSDataThread();
		}
		if (this.dataCacheThread == null) {
			this.dataCacheThread = new XPSDataCacheThread();
		}
		
		// Statistics are started with the group as signing key and values from the freshly loaded
		// config.
		XPSStat.onAppBegin(this.getContext());
		XPSStat.setUrl(this.getConfig().getStrConfig("url-statistics"));
		XPSStat.setSignKey(strGroup);
		XPSStat.setSignPass(this.getConfig().getStrConfig("passcode"));
		XPSStat.setAppDesc(this.getConfig().getCity());
		
		XPSMediaCacheMgr.getInstance().clear();
		
	}
	
	public int postForm(XPSChannel channel, XPSDataListener listener) {
		((XPSForm)channel).toPost = true;
		dataThread.updateData(channel, listener);
		return 0;
	}
	
	/**
	 * Drops every cache and rebuilds the top channels at once; forms and the favorites id reload
	 * on their next access.
	 */
	public void reloadData() {
		this.homeChannel = null;
		this.settingChannel = null;
		this.advert = null;
		this.forms = null;
		this.topChannels = null;
		this.favoritesChannelId = 0;
		this.getTopChannels();
		this.config.reloadUIConfig();
	}
	
	public void stopUpdate() {
		if (dataThread != null) {
			this.dataThread.stopThread();
			this.dataThread = null;
		}
		if (this.dataCacheThread != null) {
			this.dataCacheThread.stopThread();
			this.dataCacheThread = null;
		}
	}
	
	/**
	 * Chooses whether to queue a refresh. A changed user forces 3; 1 becomes 2 when sync on
	 * startup is off; 2 becomes 3 when the store has no root channels. Example: flag 1, sync on
	 * startup off, channels present gives 2, so the service goes offline and the listener gets
	 * dataDidFinish(0) at once.
	 */
	public void syncConfig(int updateFlag, XPSDataListener listener) {
		if (this.forms != null) {
			this.forms = null;
		}
		if (this.getConfig().isUserChanged()) {
			this.clearDataTimes();
			updateFlag = 3;
		}
		if (1 == updateFlag && !this.getConfig().isSyncOnStartup()) {
			//启动隐藏机制
			updateFlag = 2;
		}
		if (2 == updateFlag && null == this.getTopChannels()) {
			//没有频道的情况下，强制更新
			updateFlag = 3;
		}
		// A missing store also forces the refresh branch whatever the flag.
		if (1 == updateFlag || 3 == updateFlag || !this.getStore().exists()) {
			
			// With a data thread, a refresh of the whole group is queued and the current user is
			// recorded as the last user; without one the listener gets a failure, yet the service
			// is still marked online.
			if (this.dataThread != null) {
				XPSGroup group = new XPSGroup();
				group.setUpdateFlag(IXData.UPDATE_FLAG_REFRESH);
				this.dataThread.updateData(group, listener);
				this.getConfig().setLastUser(this.getConfig().getUserName());
			} else {
				listener.dataDidFail(new XException(77824, "Init failed!"));
			}
			this.setOnline(true);
			
		} else {
			this.setOnline(false);
			listener.dataDidFinish(0);
		}
		
		// Only when online are pending book downloads handed to the downloader, which is told to
		// wait before starting.
		if (this.isOnline()) {
			List downloads = XPSBook.getDownloads();
			if (downloads != null && downloads.size() > 0) {
				XPSDownloader.getInstance().setWaitStart(true);
				XPSDownloader.getInstance().addTasks(downloads);
			}
		}
	}
	
	public void update(boolean isForce) {
		XPSGroup group = new XPSGroup();
		// Without isForce the group keeps its default update flag; the result goes to a
		// ConfigUpdateListener built with this service.
		if (isForce) {
			group.setUpdateFlag(IXData.UPDATE_FLAG_REFRESH);
		}
		ConfigUpdateListener l = new ConfigUpdateListener(this);
		this.dataThread.updateData(group, l);
	}
	
	public int updateData(XPSData data, XPSDataListener listener) {
		dataThread.updateData(data, listener);
		return 0;
	}
	
	public void userLogout(boolean isClear) {
		// Clears the stored token, password, last user and auto-login, then clears the channel
		// data times.
		this.config.setUserToken(null);
		this.config.setUserPass(null);
		this.config.setLastUser(null);
		this.config.setAutoLogin(false);
		this.clearDataTimes();
	}

}
