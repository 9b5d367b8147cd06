/*
 * Runs one update pass for a data item. updateData picks a routine by the item's class: a config
 * group, a channel tree, an article's cached images and media, a form (download or post), or a
 * bookcase search, and each returns 0 on success or a nonzero status code. Each network step makes
 * an XConnection and keeps it in the connection field while it runs, so stop() on another thread
 * can cancel it and set the cancelled flag that the loops poll. Results go into the shared store
 * from XPSService, into message on failure, and into usedNetwork and dataUpdated, which callers
 * read after the call. A set XPSDataThread is told when channel children or book results are
 * ready.
 */
package com.lorrazo.lib;

import android.graphics.Bitmap;
import android.net.Uri;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.info.XPSGroup;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.dataservice.XUrlCache;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.dataservice.XXmlParser.XDataHandler;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XHtmlParser;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XZip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * XPS数据更新处理类
 * 
 */
public class XPSDataProcessor{

	/**
	 * Optional listener told through notifyFinish when channel children or book search results are
	 * saved; null means no notification is sent.
	 */
	private XPSDataThread thread = null;
	/**
	 * Set by stop() and never cleared in this class, so later calls on the same instance that
	 * reach a cancel check also return 65538.
	 */
	private boolean cancelled = false;
	/**
	 * Connection of the network step in progress. It is set before a request and set back to null
	 * after it, so stop() cancels only work that is running.
	 */
	private XConnection connection = null;
	/**
	 * Raised whenever a connection reports that it really connected; stop() clears it again.
	 */
	private boolean usedNetwork = false;
	/**
	 * Reset at the start of updateData and raised by updateGroup when local channels or UI files
	 * were changed.
	 */
	private boolean dataUpdated = false;
	/**
	 * Data source of the channel load in progress, held so stop() can stop it; it is cleared after
	 * a successful store.
	 */
	private IXDataSource dataSource = null;
	/**
	 * Text of the last failure, taken from the connection or exception. It is not cleared on
	 * success, so it may hold an older error.
	 */
	private String message;

	/** 获取操作信息 */
	public String getMessage() {
		return message;
	}

	/**
	 * 当前更新操作是否发生了网络连接，用于检查提示
	 * @return boolean true：发生网络连接
	 */
	public boolean hasUsedNetwork() {
		return usedNetwork;
	}
	
	/** 检验数据是否更新了 */
	public boolean isDataUpdated() {
		return dataUpdated;
	}

	/** 设置通知线程句柄 */
	public void setThread(XPSDataThread value) {
		thread = value;
	}

	/** 停止当前更新操作 */
	public void stop() {
		// The flag is raised first so loops that poll cancelled still end when no connection is
		// live at this moment.
		cancelled = true;
		if (connection != null) {
			connection.cancel();
		}
		if (dataSource != null)	{
			dataSource.stop();
		}
		usedNetwork = false;
	}

	/**
	 * 更新频道
	 * @param channel XPSChannel
	 * @return int 状态代码
	 */
	private int updateChannel(XPSChannel channel) 
	{
		// Recursive: sub-channels and the banner channel run through this same method, and the
		// first nonzero result ends the whole update.
		int result = 0;
		final XConnection connect = new XConnection();
		connection = connect;

		// Works on a copy, so the caller's channel only gets the merged state through clone at the
		// end; the id and search keyword are set explicitly around the clone call.
		final XPSChannel pchannel = new XPSChannel();
		pchannel.setDataId(channel.getDataId());
		pchannel.clone(channel);
		pchannel.setSearchKeyword(channel.getSearchKeyword());

		// >update channels from sub-channel
		XDataArray childs = pchannel.getChilds(XPSData.DATA_CHANNEL);
		// Sub-channels are updated first, and only when all UPDATE_FLAG_ALL bits are set on the
		// parent; a refresh bit on the parent is ORed into each child before needUpdate is asked.
		if ((childs != null) && (childs.size() > 0)
				&& (IXData.UPDATE_FLAG_ALL == (pchannel.getUpdateFlag() & IXData.UPDATE_FLAG_ALL)))
		{
			for (IXData data : childs) {
				XPSChannel item = (XPSChannel) data;
				// pass the force-update flag down to the sub-channels
				if (IXData.UPDATE_FLAG_REFRESH == (pchannel.getUpdateFlag() & IXData.UPDATE_FLAG_REFRESH))	{
					item.setUpdateFlag(item.getUpdateFlag() | IXData.UPDATE_FLAG_REFRESH);
				}
				if (item.needUpdate()) {
					result = updateChannel(item);
					if (result != 0) {
						break;
					}
				}

				// Cancellation is checked after each child, so a stop during the last child still
				// gives 65538 even if that child ended with 0.
				if (this.cancelled)	{
					result = 65538;
					break;
				}
			}
		}

		if (result != 0) {
			connection = null;
			return result;
		}

		// 外部链接频道
		if (XPSChannel.UITYPE_WEB == pchannel.uiType)	{
			connection = null;
			return downloadWebPage(channel);
		}

		// 更新 channel banner
		if ((pchannel.getUpdatePage() < 2) && (pchannel.bannerLink != null)) {
			XPSChannel bPage = pchannel.getBannerChannel();
			if (bPage != null) {
				XLog.getLog().debug("Update Channel banner ...");
				bPage.setUpdateFlag(channel.getUpdateFlag());
				result = updateChannel(bPage);
				if (this.cancelled) result = 65538;
				if (result != 0) {
					connection = null;
					return result;
				}
			}
		}

		// >update content from link
		if (!pchannel.canCache()) {
			// ignore cache channel
			if (pchannel.pubDate == null) {
				// A channel that cannot be cached gets no content load. Only its timestamps are
				// refreshed, with dataTime falling back to now when no pubDate is known, and they
				// are stored and copied onto the caller's channel.
				pchannel.pubDate = new Date();
			}
			pchannel.dataTime = pchannel.pubDate;
			pchannel.updateTime = new Date();
			XStore store = XPSService.getInstance().getStore();
			store.saveDataFields(pchannel, "datatime,updatetime");

			channel.dataTime = pchannel.dataTime;
			channel.updateTime = pchannel.updateTime;

			XLog.getLog().debug("update channel skin: " + pchannel.guid);
			connection = null;
		} else {
			List<IXData> datas = null;
			try
			{
				// Sub-channel and banner updates above leave the field null; it is set again so
				// stop() can cancel this load.
				connection = connect;
				dataSource = channel.getDataSource();
				// A thrown XException supplies both the status code and the message. A null list
				// without an exception leaves result 0 and skips the store step below.
				datas = dataSource.loadData(pchannel, connect);
			}
			catch(XException ex) {
				result = ex.Code;
				message = ex.getMessage();
			}
			
			// save child data of channel
			if ((result == 0) && (datas != null)) 
			{
				XLog.getLog().debug("update channel store...");
				int idx = 1;
				// Sequence numbers continue across pages: page 0 starts at 1, page 1 at 0, and
				// page 3 with supportPages 20 starts at (3-1)*20 = 40.
				if (pchannel.getUpdatePage() > 0) {
					idx = (pchannel.getUpdatePage() - 1) * pchannel.supportPages;
				}
				for (Object data : datas) {
					XPSData item = (XPSData) data;
					item.setSeq(idx++);
					item.setParentId(pchannel.getDataId());
					// Items whose icon still needs a download get a null icon; cacheDataIcons
					// below is then given the stored children.
					if (item.needDownloadIcon()) {
						item.setIcon(null);
					}
				}
				pchannel.updateChilds(datas);
				
				// The data source hooks wrap the store: beforeStore runs after the children are
				// attached and before saving, afterStore after saving and sorting.
				dataSource.beforeStore(pchannel, connect);
				
				// save data into database
				XStore store = XPSService.getInstance().getStore();
				store.saveData(pchannel, XStore.FLAG_CHILDS);
				store.saveDataFields(pchannel, "childCount,unreadcount");
				pchannel.sortChilds();
				
				dataSource.afterStore(pchannel, connect);

				// notify update-data finished
				channel.clone(pchannel);
				channel.onUpdateFinish(1);
				if (thread != null) {
					thread.notifyFinish(channel, 1);
				}
				dataSource = null;
			}

			// cache icon, update channel
			if (result == 0) {
				XPSService.getInstance().getDataCacheThread().cacheDataIcons(pchannel.getChilds());

				if (pchannel.pubDate == null) {
					pchannel.pubDate = new Date();
				}
				pchannel.dataTime = pchannel.pubDate;
				pchannel.updateTime = new Date();
				XPSService.getInstance().getStore().saveDataFields(pchannel,
						"datatime,updatetime");

				XLog.getLog().debug("update channel OK.");
			} else {
				// On failure the page counter steps back by one, for example from 3 to 2; page 0
				// stays 0.
				if (pchannel.getUpdatePage() > 0) {
					pchannel.setUpdatePage(pchannel.getUpdatePage() - 1);
				}
			}

			// The refresh bit is cleared after every load of a cacheable channel, whether it
			// worked or not, so a forced refresh lasts one pass.
			pchannel.setUpdateFlag(pchannel.getUpdateFlag()
					& (~IXData.UPDATE_FLAG_REFRESH));

			// Copying back again passes the changed page and cleared flag to the caller's channel,
			// also after a failure.
			channel.clone(pchannel);

			connection = null;
		}
		return result;
	}

	/**
	 * 更新表单
	 * 
	 * @param form
	 *            XPSForm
	 * @return int 状态代码
	 */
	private int updateForm(XPSForm form) {
		XLog.getLog().debug("Update Form: " + form.title);
		// A secret form needs a stored user name; without one the method returns 65539 before any
		// network use.
		if (1 == form.isSecret) {
			String uname = XPSService.getInstance().getConfig().getUserName();
			if ((uname == null) || (uname.length() <= 0))
			{
				return 65539;
			}
		}
		
		int result;
		// A link shorter than five characters is rejected with 65540 and no request is made.
		if ((form.link == null) || (form.link.length() < 5)) 
		{
			XLog.getLog().error("Invaild url: " + form.link);
			return 65540;
		}

		XConnection connect = new XConnection();
		connection = connect;
		// The download goes to the form's cache folder under its cache file name plus .xml, and
		// loadChilds runs only after it succeeds.
		StringBuilder cpath = new StringBuilder(128);
		cpath.append(XDataUtil.getDataCacheFdr(form));
		cpath.append(XDataUtil.getDataCacheFileName(form));
		cpath.append(".xml");
		connection.downloadFile(form.link, cpath.toString());
		result = connection.result;

		if (connection.isConnected()) {
			usedNetwork = true;
		}
		// The background image below reuses the local connect after this field is cleared.
		connection = null;

		// update data store
		if (result == 0) {
			form.loadChilds();
			if (form.backgroundUrl != null) { // download background image
				connect.downloadFile(form.backgroundUrl, form.background);
			}

			if (form.pubDate == null) {
				form.pubDate = new Date();
			}
			// dataTime falls back to now when the form has no pubDate, and then only the
			// attributes are saved.
			form.dataTime = form.pubDate;
			XPSService.getInstance().getStore().saveData(form, XStore.FLAG_ATTRIBUTES);
		} else {
			message = connect.message;
		}

		return result;
	}

	/**
	 * 更新配置
	 * 
	 * @param group
	 *            XPSGroup
	 * @return int 状态代码
	 */
	private int updateGroup(XPSGroup group) {
		// Downloads the remote config, checks it, applies the UI files, and then matches the
		// locally stored channels under the channel built with id 0 against the channels listed in
		// the config.
		XConnection connect = new XConnection();
		connection = connect;
		// get config content
		XStore store;
		boolean haschanged = false;
		XPSConfig config;
		byte[] xmlcontent;
		String cfgLink;

		// >load config message
		config = XPSService.getInstance().getConfig();
		cfgLink = config.getStrConfig("url-conf");
		XLog.getLog().debug("update config from: " + cfgLink);

		// -load cache
		XUrlCache urlCache = new XUrlCache();
		// The url cache supplies validators for a conditional GET. Only an update flag exactly
		// equal to UPDATE_FLAG_REFRESH drops timeout and etag; this is an equality test, not the
		// bit tests used in updateChannel.
		urlCache.getCache(cfgLink, "config:");
		if (IXData.UPDATE_FLAG_REFRESH == group.getUpdateFlag()) {
			urlCache.timeout = null; // force load
			urlCache.etag = null;
		}
		// When doGet gives null content with result 0, parsing and channel matching are skipped,
		// but the UI files of the current config are still checked.
		xmlcontent = connect.doGet(cfgLink, urlCache);
		int result = connect.result;
		if (connect.isConnected())
		{
			usedNetwork = true;
		}
		if (result != 0)
		{
			message = connect.message;
			connection = null;
			return result;
		}

		store = XPSService.getInstance().getStore();
		config = XPSService.getInstance().getConfig();
		XLog.getLog().debug("update config store config...");

		XDataArray channels = null;
		if (xmlcontent != null) {
			XLog.getLog().debug("xml lenght: " + xmlcontent.length);

			// parse config xml
			XPSXmlParser xmlparser = new XPSXmlParser();
			HashMap<String, String> configs = new HashMap<String, String>(16);
			channels = new XDataArray(16);
			// A parse failure or a config with no channels gives 65537. The raw reply is then
			// written to debug_conf.xml in the cache path, and write errors are ignored.
			if (!xmlparser
					.parseConfig(new ByteArrayInputStream(xmlcontent), configs,
							channels)
					|| (channels.size() <= 0)) {
				result = 65537;
				message = "Config xml invalid!";
				XLog.getLog().error(message);

				// @note 为了调试，保存提示数据
				try {
					FileOutputStream fos;
					fos = new FileOutputStream(config.getCachePath()
							+ "debug_conf.xml");
					fos.write(xmlcontent);
					fos.flush();
					fos.close();
				} catch (Throwable e) {
				}
			} else {
				// The group name is read before setConfigs, so a config that switches group can be
				// detected and the old name restored.
				String grpName = config.getGroup();

				// >load&store config & check group
				configs.put("update-time", XDataUtil.getInstance().dateToString(new Date()));
				// The new values, with an update-time stamp added, go into the live config before
				// the group check; config.save and the url cache save run only when every check
				// passes.
				config.setConfigs(configs);
				if (!grpName.equalsIgnoreCase(config.getGroup())) {
					result = 65537;
					message = "Group mismatching.";
					XLog.getLog().error("group error: " + config.getGroup());
					config.setGroup(grpName);
				} else if (config.needUpgradeApp()) {
					// needUpgradeApp gives 65541; the statistics settings are set only in the
					// final branch.
					result = 65541;
				} else {
					XPSStat.setUrl(config
							.getStrConfig("url-statistics"));
					XPSStat.setSignKey(grpName);
					XPSStat.setSignPass(config.getStrConfig("passcode"));

					// 保存配置及配置文件缓存
					config.save();
					// save config-cache
					urlCache.save("config:");
				}
			}
		}

		// parse data source
		// >load groups from remote
		HashMap<String, XPSChannel> dataSrc = null; // guid -> channel
		// Builds a guid map of the remote channels. A channel with a bannerLink also adds a
		// temporary banner channel under its guid plus _banner, parented to ID_BANNER. Entries
		// without a guid are dropped.
		if ((result == 0) && (channels != null)
				&& (channels.size() > 0)) 
		{
			dataSrc = new HashMap<String, XPSChannel>(channels.size());
			for (IXData data : channels) {
				if (data.getGuid() != null) {
					XPSChannel channel = (XPSChannel) data;
					dataSrc.put(data.getGuid(), channel);
					if ((channel.bannerLink != null) && (channel.bannerLink.length() > 0)) {
						XPSChannel bchannel = new XPSChannel(IXData.TMP_DATA_ID);
						bchannel.setParentId(XPSChannel.ID_BANNER);
						bchannel.guid = data.getGuid() + "_banner";
						bchannel.link = channel.bannerLink;
						bchannel.pubDate = channel.pubDate;
						dataSrc.put(bchannel.getGuid(), bchannel);
					}
				}
			}
		}
		
		// check ui files
		if ((result == 0) && (config.getUIFiles() != null)) 
		{
			// Two passes over the same list: every UI file is updated first, and the files are
			// applied only if all updates succeed. The first failure stops a pass and copies the
			// connection message.
			XPSUIFile uiFile = new XPSUIFile();
			for (HashMap<String,String> item : config.getUIFiles()) {
				XLog.getLog().debug("uifile: " + item.toString());
				uiFile.setProps(item);
				result = uiFile.update(connect);
				
				if (result != 0) {
					message = connect.message;
					break;
				}
			}

			if (result == 0) {
				// apply ui files, convert str to src
				uiFile.setSources(dataSrc);
				// Sources are set once before applying. haschanged records whether any apply took
				// effect, and that triggers reloadUIConfig.
				haschanged = false;
				for (HashMap<String, String> item : config.getUIFiles()) {
					uiFile.setProps(item);
					result = uiFile.apply(connect);
					if (result != 0) {
						message = connect.message;
						break;
					}
					if (uiFile.isApplied()) {
						haschanged = true;
					}
				}
			}
			
			if (haschanged)
			{
				// reload ui config after all ui-config files applied
				XPSService.getInstance().getConfig().reloadUIConfig();
			}

			XLog.getLog().debug("update config OK.");
		}

		// update data source
		if ((result == 0) && (dataSrc != null)
				&& (dataSrc.size() > 0)) 
		{
			// >load channel from lite-database
			XPSChannel xgroup = new XPSChannel(0);
			// The children of the channel built with id 0 are the local top-level channels, and
			// each is matched against the remote map by guid.
			if (xgroup.getChilds().size() > 0) 
			{
				// >update & store config group channels
				for (IXData data : xgroup.getChilds())
				{ // update with src
					if (data.getGuid() == null) continue;

					XPSChannel destch = (XPSChannel) data;
					XPSChannel item = dataSrc.get(data.getGuid());

					// update channel pubdate
					if (item != null) { // channel in source, update
						// A channel found remotely is made visible again. A nonzero updatePubDate
						// result becomes its update flag and counts as a change.
						item.isSecret = 0;
						int udtFlag = destch.updatePubDate(item);
						if (udtFlag != 0) {
							data.setUpdateFlag(udtFlag);
							haschanged = true;
						}
					} else
					{
						// channel not in source, mark as hidden
						if (XPSChannel.CUSTOM_FORM_ID != destch.getParentId())
						{
							// Channels missing from the remote config are hidden, not deleted.
							// Children of CUSTOM_FORM_ID, the guid setting and channels already
							// secret are left alone, and form channels keep their link.
							if (!"setting".equals(data.getGuid()) && ((1 != destch.isSecret)))
							{
								destch.isSecret = 1;
								destch.pubDate = null;
								if (XPSChannel.CONTENT_TYPE_FORM != destch.contentType)
								{
									destch.link = null;
								}
								destch.bannerLink = null;
								destch.setUpdateFlag(IXData.UPDATE_FLAG_MODIFY);
								haschanged = true;
							}
						}
					}
				}
				// save modify
				store.saveData(xgroup, XStore.FLAG_CHILDS);
			}
		}

		// dataUpdated is only ever raised here, never lowered; updateData resets it at the start
		// of each call.
		if (haschanged) {
			dataUpdated = haschanged;
		}
		connection = null;
		return result;
	}

	/**
	 * 解析保存文章引用的图片资源
	 * 
	 * @param html
	 *            String
	 * @param connect
	 *            XConnection
	 * @param cacheFdr
	 *            String
	 * @param baseUrl
	 *            String
	 * @return String 解析后的html内容
	 */
	private String replaceHtmlImages(String html, XConnection connect,
			String cacheFdr, String baseUrl) {
		// Rewrites each image reference to a local file idx.img in cacheFdr, resolving relative
		// links against baseUrl. idx moves on for every link except null or empty ones, so a link
		// that is not resolved still uses up a number.
		XHtmlParser parser = new XHtmlParser();
		parser.parseHtml(html);
		if ((parser.imageUrls != null) && (parser.imageUrls.size() > 0)) {
			URI base = null;
			if (baseUrl != null) {
				base = URI.create(baseUrl);
			}
			int idx = 0;
			StringBuilder htmlStrBuilder = new StringBuilder(html);
			String cpath, ipath;
			int pos;
			for (String imglink : parser.imageUrls) {
				if ((imglink == null) || (imglink.length() <= 0)) {
					continue;
				}

				ipath = imglink;
				// A link without a colon counts as relative. Without a base url or a resolved URI
				// it is left untouched.
				if (imglink.indexOf(':') < 0) { // relative path
					if (base != null) {
						URI ur = base.resolve(imglink);
						if (ur != null) {
							ipath = ur.toString();
						} else {
							ipath = null;
						}
					} else {
						ipath = null;
					}
				}
				if (ipath == null) {
					++idx;
					continue;
				}

				// With no connection the link is replaced by an empty string; a failed download
				// leaves the link as it is.
				cpath = "";
				if (connect != null) {
					cpath = idx + ".img";
					if (!connect.downloadFile(ipath.replaceAll("&amp;", "&"),
							cacheFdr + cpath)) {
						cpath = null;
					}
					if (connect.isConnected()) {
						usedNetwork = true;
					}
				}
				if (cpath != null) {
					// Every occurrence of the link is replaced, since one image url may appear
					// several times in the page.
					while ((pos = htmlStrBuilder.indexOf(imglink)) > 0) {
						htmlStrBuilder.replace(pos, pos + imglink.length(),
								cpath);
					}
				}

				++idx;
			} // end: for (String imglink : parser.imageUrls)

			html = htmlStrBuilder.toString();
		}

		return html;
	}

	/**
	 * 下载文章引用的多媒体文件，缩略图文件
	 * 
	 * @param connect
	 *            XConnection 下载用的连接对象
	 * @param data
	 *            XPSData
	 * @return boolean false：没有下载到任何文件
	 */
	private boolean cacheMedias(XConnection connect, XPSData data) {
		// Returns true when there is nothing to do (null data, not an article, or no content
		// medias); otherwise it returns true only if at least one file was downloaded.
		boolean result = true;

		if (data == null) {
			return result;
		}
		if (!(data instanceof XPSArticle)) {
			return result;
		}
		XStore store = XPSService.getInstance().getStore();
		// mediaprops is read from the store here and written back only after at least one
		// successful download.
		store.loadData(data, "mediaprops");
		
		// cache medias
		List<XPSMedia> medias = (List) data.getMedias(XPSMedia.DL_TYPE_CONTENT);
		if ((medias != null) && (medias.size() > 0)) {
			// File names start at index 150, and every media advances the index, so each keeps the
			// file of its place in the list.
			int idx = XDataUtil.CACHE_SEQ_CONTENT_MEDIA, cnt = 0;
			XLog.getLog().debug("Cache data content medias: " + data.guid);
			StringBuilder cpath = new StringBuilder(128);
			for (XPSMedia media : medias) {
				if (!media.needDownloadIcon(true))
				{// local already
					++idx;
					continue;
				}
				String lpath;
				lpath = media.getIcon();
				// An icon that is missing, or has no ':...' after position 0, is downloaded to the
				// data's cache file for idx. Otherwise the last four characters are cut off to get
				// a local path, which is used as is if that file exists.
				if ((lpath == null) || (lpath.indexOf(":...") <= 0)) {
					cpath.append(XDataUtil.getDataCacheFdr(data));
					cpath.append(XDataUtil.getDataCacheFileName(data, idx));
					cpath.append(".img");
					lpath = cpath.toString();
					// The builder is emptied after each use so the next path starts fresh.
					cpath.delete(0, cpath.length());
				} else {
					lpath = lpath.substring(0, lpath.length() - 4);
					File lf = new File(lpath);
					if (lf.exists()) {
						media.setIcon(lpath);
						++idx;
						continue;
					}
				}
				// A failed download leaves the icon unchanged and still advances idx.
				if (connect.downloadFile(media.getIconUrl(), lpath)) {
					++cnt;
					media.setIcon(lpath);
				}
				++idx;
			}
			if (cnt > 0) {
				data.setMedias(XPSMedia.DL_TYPE_CONTENT, medias); // media/music should already cached
				store.saveDataFields(data, "mediaprops");
			}
			result = (cnt > 0);
		}

		return result;
	}

	/**
	 * 从指定网址url中下载网页（或zip包）到本地缓存供展现用
	 * 
	 * @param channel
	 *            XPSChannel
	 * @return int 状态代码
	 */
	private int downloadWebPage(XPSChannel channel) {
		XLog.getLog().debug("downloadWebPage: " + channel.title);
		// Same user and link checks as updateForm, giving 65539 and 65540.
		if (1 == channel.isSecret) {
			String uname = XPSService.getInstance().getConfig().getUserName();
			if ((uname == null) || (uname.length() <= 0)) {
				return 65539;
			}
		}
		
		int result;
		if ((channel.link == null) || (channel.link.length() < 5)) 
		{
			XLog.getLog().error("Invaild url: " + channel.link);
			return 65540;
		}

		// Each web channel gets its own cache directory; File.mkdir makes only the last level.
		StringBuilder htmlPath = new StringBuilder(128);
		htmlPath.append(XDataUtil.getDataCacheFdr(channel));
		htmlPath.append(XDataUtil.getDataCacheFileName(channel));
		File htmlDir = new File(htmlPath.toString());
		if (!htmlDir.exists()) {
			htmlDir.mkdir();
		}
		htmlPath.append(File.separatorChar);

		String ext, linkPath;
		boolean isZip = false;
		linkPath = channel.link;
		// The type comes from the last four characters of the link, in any case. A link ending in
		// .ZIP is saved as index.zip and unpacked, and anything else as index.htm. The length
		// check above keeps this substring in range.
		ext = linkPath.substring(linkPath.length() - 4);
		isZip = ".zip".equalsIgnoreCase(ext);

		XConnection connect = new XConnection();
		connection = connect;
		String localPath = htmlPath.toString() + (isZip ? "index.zip" : "index.htm");
		connect.downloadFile(channel.link, localPath);
		result = connect.result;
		if (connect.isConnected()) {
			usedNetwork = true;
		}
		if (result == 0) {
			if (isZip) {
				// The archive is unpacked only when every entry resolves inside htmlDir. Otherwise
				// it stays packed and result is still 0.
				if (zipEntriesInside(localPath, htmlDir)) {
					XZip.unzipFileTo(localPath, htmlDir.getAbsolutePath());
				} else {
					XLog.getLog().error("Invalid zip entry path: " + channel.link);
				}
			} else {
				StringBuilder strBuilder = new StringBuilder(4096);
				StringBuilder htmlBuilder = new StringBuilder(4096);
				FileReader fileReader = null;
				try {
					// FileReader uses the platform default charset, while the rewritten page is
					// written back as UTF-8. Read errors are ignored, so a failing read keeps
					// whatever was read so far.
					fileReader = new FileReader(localPath);

					char[] buff = new char[1024];
					int len;
					while ((len = fileReader.read(buff)) > 0) {
						strBuilder.append(buff, 0, len);
					}
				} catch (Exception e) {
				} finally {
					if (fileReader != null) {
						try {
							fileReader.close();
						} catch (IOException e1) {
						}
					}
				}

				String contentStr = strBuilder.toString();
				// Images are fetched with the same connection into the page's directory, and
				// relative links are resolved against the channel link.
				contentStr = replaceHtmlImages(contentStr, connect,
						htmlPath.toString(), channel.link);

				htmlBuilder.append(contentStr);

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(localPath);
					fos.write(htmlBuilder.toString().getBytes("UTF-8"));
				} catch (Exception e) {
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
			}
			// Only the success path sets dataTime and saves the channel attributes.
			if (channel.pubDate == null) {
				channel.pubDate = new Date();
			}
			channel.dataTime = channel.pubDate;
			XPSService.getInstance().getStore().saveData(channel, XStore.FLAG_ATTRIBUTES);
		}
		else
		{
			message = connect.message;
		}
		connection = null;

		return result;
	}

	/**
	 * 检查zip包内所有条目的解压路径都位于目标目录之内
	 */
	private static boolean zipEntriesInside(String zipPath, File dir) {
		// Canonical paths resolve .. segments and links, so an entry like ../x.txt ends outside
		// base and fails. The prefix with a trailing separator keeps a sibling such as base2 from
		// passing as base. Any I/O error counts as a failure.
		ZipFile zip = null;
		try {
			String base = dir.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			zip = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String path = new File(dir, entries.nextElement().getName()).getCanonicalPath();
				// The directory itself is allowed, for an entry whose name resolves to base.
				if (!path.equals(base) && !path.startsWith(prefix)) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 提交表单数据
	 * 
	 * @param form
	 *            XPSForm
	 * @return int 状态代码
	 */
	public int postForm(XPSForm form) {
		// Serialises the form fields into an xps post document and posts it. It keeps any returned
		// user token, then handles the reply as items for the bound channel or as an html page,
		// depending on rdataType.
		XLog.getLog().debug("Post Form: " + form.action);
		form.saveRemember();

		StringBuilder strPost = new StringBuilder(256);

		// make post content to string
		byte[] content = null;
		// Each field is built in strPost and written to the byte stream, so the builder stays
		// small.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
		try {
			bos.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><post>"
					.getBytes("UTF-8"));

			List<IXData> childs = form.getChilds();
			if ((childs != null) && (childs.size() > 0)) {
				for (IXData obj : childs) {
					XPSFormField field = (XPSFormField) obj;
					// Fields without a name are skipped. Plain values are XML-escaped. Encoded
					// fields get encode and name attributes, and their value goes in unescaped; an
					// encoded field with a null value becomes an empty element.
					if ((field.name != null) && (field.name.length() > 0)) {
						strPost.append('<');
						strPost.append(field.name);
						if (field.isEncode()) {
							if (field.getEncodeValue() != null) {
								strPost.append(" encode=\"");
								strPost.append(field.getEncodeType());
								strPost.append("\" name=\"");
								strPost.append(field.getEncodeName());
								strPost.append("\">");

								// the encoded value may be very long, write it directly
								String fval = field.getEncodeValue();
								if (fval != null) {
									// A value over 1024 characters goes straight to the stream
									// after the pending opening tag instead of into the builder.
									if (fval.length() > 1024) {
										bos.write(strPost.toString()
												.getBytes("UTF-8"));
										bos.write(fval.getBytes("UTF-8"));
										strPost.delete(0, strPost.length());
									} else {
										strPost.append(fval);
									}
								}
							} else {
								strPost.append('>');
							}
						} else {
							strPost.append('>');
							String val = field.getValue();
							if (val != null && val.length() > 0) {
								strPost.append(XCoder.getInstance()
										.encodeXml(val));
							}
						}
						strPost.append("</");
						strPost.append(field.name);
						strPost.append('>');
						bos.write(strPost.toString().getBytes("UTF-8"));
						strPost.delete(0, strPost.length());
					}
				}
			}

			bos.write("</post></xps>".getBytes("UTF-8"));
			bos.flush();
			bos.close();
			content = bos.toByteArray();
		} catch (Throwable e) {
			// Any failure while building the body returns 65544 before a connection is made.
			XLog.getLog().error("XPSDataThread.postForm", e);
			message  = e.toString();
			return 65544;
		}

		// In debug builds the body is also written to postform.xml in the cache path.
		if (XLog.getLog().isDebuggable()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(XPSService.getInstance().getConfig().getCachePath()
						+ "postform.xml");
				fos.write(content);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				XLog.getLog().error("XPSDataProcessor post form debug file error: ", e);
			}
		}

		XConnection connect = new XConnection();
		connection = connect;
		// An empty form url falls back to the url-post config. Otherwise a commentUrl is appended
		// as a URL-encoded link parameter, using & when a ? appears after position 0, so
		// .../post?a=1 becomes .../post?a=1&link=...
		String postUrl = form.url;
		if ((postUrl == null) || (postUrl.length() <= 0)) {
			postUrl = XPSService.getInstance().getConfig().getStrConfig("url-post");
		} else if (form.commentUrl != null && form.commentUrl.length() > 0) {
				try {
					if (postUrl.indexOf('?') > 0) {
						postUrl += "&link=" + URLEncoder.encode(form.commentUrl, "UTF-8");
					} else {
						postUrl += "?link=" + URLEncoder.encode(form.commentUrl, "UTF-8");
					}
				} catch (Exception e) {
					XLog.getLog().error("get form url error:" + e);
				}
		}

		byte[] xmlcontent = connect.doPost(postUrl, form.action, content);
		// Cleared right after doPost, so stop() can no longer reach this connection.
		connection = null;
		int result = connect.result;
		if (connect.isConnected()) {
			usedNetwork = true;
		}

		// parse data
		if (result == 0) {
			// >get userToken
			HashMap<String, String> resHeads = connect.getResponseHeaders();
			String userToken = null, xwtoken = null;
			if (resHeads != null) {
				userToken = resHeads.get("XPS-Usertoken");
			}
			// XWtoken is stored only together with a nonempty user token, and is stored as null if
			// its header is absent.
			if (userToken != null && userToken.length() > 0) {
				XLog.getLog().debug("User Token received.");
				XPSService.getInstance().getConfig().setUserToken(userToken);
				xwtoken = resHeads.get("XWtoken");
				XPSService.getInstance().getConfig().setXWtoken(xwtoken);
			}

			// rdataType 2 parses item elements as XPSArticle children of the bound channel. 7
			// saves the raw reply as the form's htm cache file and records that path in
			// formResult. Other values ignore the reply body.
			if (2 == form.rdataType) { // xml result
				// Without a bound channel the xml reply is dropped and 0 is returned.
				if (form.bindTo == null) {
					return result;
				}
				final XPSChannel channel = form.bindTo;

				// parse result
				XXmlParser parser = new XXmlParser();
				XDataHandler dataHandler = new XDataHandler(
						1, "item", XPSArticle.class);
				if (parser.parseDatas(new ByteArrayInputStream(xmlcontent),
						dataHandler)) 
				{
					ArrayList<IXData> nodes = dataHandler.getDatas();
					// save data to database
					int idx = 1;
					XLog.getLog().debug("Save form result...");
					// Sequence numbers start at 1, and as in updateChannel, icons that still need
					// a download are nulled before storing.
					for (IXData data : nodes) {
						XPSData item = (XPSData) data;
						item.setSeq(idx++);
						item.setParentId(channel.getDataId());
						if (item.needDownloadIcon()) {
							item.setIcon(null);
						}
					}
					channel.updateChilds(nodes);
					
					// save data into database
					XPSService.getInstance().getStore().saveData(channel, XStore.FLAG_CHILDS);
					
					// notify update-data finished
					channel.onUpdateFinish(1);
					
					// cacheicon
					XPSService.getInstance().getDataCacheThread().cacheDataIcons(channel.getChilds());
				} else {
					// An unreadable reply turns a successful post into 65537.
					result = 65537;
					message = "Form result xml invaild!";
				}

			} else if (7 == form.rdataType) { // html result
				StringBuilder strBuilder = new StringBuilder(128);
				strBuilder.append(XDataUtil.getDataCacheFdr(form));
				strBuilder.append(XDataUtil.getDataCacheFileName(form));
				strBuilder.append(".htm");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(strBuilder.toString());
					fos.write(xmlcontent);
					fos.flush();
					fos.close();
				} catch (Exception e) {
					XLog.getLog().error("Post form save html error:", e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
				
				form.formResult = strBuilder.toString();
			}
		}
		else
		{
			message = connect.message;
		}
		
		return result;
	}

	/**
	 * 更新文章
	 * 
	 * @param article
	 *            XPSArticle
	 * @return int 状态代码
	 */
	public int updateArticle(XPSArticle article) {
		// Caches an article's media files and body images and then marks it cached, so a second
		// call returns 0 at once.
		XLog.getLog().debug("Update Article: " + article.getParentId() + "/" + article.guid);

		if (article.getDataFlag(IXData.DATA_FLAG_CACHED)) { // already cached
			return 0;
		}

		XConnection connect = new XConnection();
		connection = connect;
		// Media files are fetched whatever the image download setting is, and the result is
		// ignored.
		cacheMedias(connect, article);
		connection = null;

		String text;
		text = article.description;
		// The description is loaded from the store only when it is not already in memory.
		if (text == null) {
			XStore store = XPSService.getInstance().getStore();
			store.loadData(article, "description");
			text = article.description;
		}
		XHtmlParser hp = new XHtmlParser();
		hp.parseHtml(text);
		ArrayList<String> links = hp.imageUrls;
		String lpath, imgStr, ipath;
		int pos = 0, result = 0;
		XStore store = XPSService.getInstance().getStore();

		if ((links != null) && (links.size() > 0)) {
			// cache image
			int indx = XDataUtil.CACHE_SEQ_CONTENT;
			int scrWidth = 0;
			// The download setting decides image fetching: any network, Wi-Fi only, or none.
			// connection was cleared above, so it is non-null here only when the setting allows a
			// download. With connect nulled, absolute links are rewritten to an empty string.
			int downloadMode = XPSService.getInstance().getConfig().getDownloadImage();
			if (downloadMode == XPSConfig.DOWNLOAD_ANY) {
				connection = connect;
			} else if (XPSConfig.DOWNLOAD_WIFI == downloadMode) {
				if (XDevice.getInstance().isWiFiAvailable()) {
					connection = connect;
				}
			}
			if (connection == null) {
				connect = null;
			}

			StringBuilder cpath = new StringBuilder(128);
			StringBuilder htmlStr = new StringBuilder(text);
			// With DATA_FLAG_CUT_IMAGE set, scrWidth is the screen width, and downloaded images
			// wider than that are resized to it.
			if (article.getDataFlag(IXData.DATA_FLAG_CUT_IMAGE)) {
				scrWidth = XDevice.getInstance().getScreenWidth();
			}
			for (String url : links) {
				if (this.cancelled) {
					result = 65538;
					break;
				}

				if ((url == null) || (url.length() <= 0)) {
					++indx;
					continue;
				}
				ipath = url;
				// Only links with a colon after position 0 are handled. Relative links stay as
				// they are but still take an index.
				if (url.indexOf(':') > 0) { // absolute url
					if (connect != null) {
						cpath.append(XDataUtil.getDataCacheFdr(article));
						cpath.append(XDataUtil.getDataCacheFileName(article, indx));
						cpath.append(".img");
						lpath = null;
						if (connect.downloadFile(
								ipath.replaceAll("&amp;", "&"), cpath.toString())) {
							lpath = XDataUtil
									.getRelativeCachePath(cpath.toString());
						}
						if (connect.isConnected()) {
							usedNetwork = true;
						}
					} else {
						lpath = "";
					}
					if (lpath != null) {
						imgStr = null;
						if ((connect != null) && (scrWidth > 0)) {
							Bitmap img = XBitmapPool.getInstance().loadBitmap(cpath.toString());
							if (img != null) {
								if (img.getWidth() > scrWidth) {
									XUIUtil.getInstance().resizeImageTo(img, scrWidth, 0, cpath.toString());
								}
								// A bitmap wider than 310 pixels makes the whole img tag get
								// replaced by one with width=310, for example a 640-wide image on
								// a 480-wide screen.
								if (img.getWidth() > 310) {
									imgStr = "<img src='" + lpath + "' width=310 />";
								}
								// The bitmap was loaded only for measuring and resizing, so it is
								// recycled here.
								if (!img.isRecycled()) {
									img.recycle();
								}
							}
						}
						if (imgStr == null) {
							while ((pos = htmlStr.indexOf(url)) >= 0) {
								htmlStr.replace(pos, pos + url.length(), lpath);
							}
						}
						else
						{
							// Pattern.quote makes dots and question marks in the url match
							// literally. The pattern runs from <img to the closing > around that
							// url.
							String reg="<img[^<.]*"+Pattern.quote(url)+"[^>.]*>";
							text=htmlStr.toString();
							htmlStr.delete(0, htmlStr.length());
							htmlStr.append(text.replaceAll(reg, imgStr));
						}
					}
					// The builder is reset after each absolute link, whether or not its download
					// worked.
					cpath.delete(0, cpath.length());
				}
				++indx;
			}

			// The rewritten html is saved even after a cancel, but the cached flag is set only
			// when result is 0, so a later call tries again.
			connection = null;
			article.description = htmlStr.toString();
			store.saveDataFields(article, "description");
		}

		if (result == 0) {
			article.setDataFlag(IXData.DATA_FLAG_CACHED, true);
			store.saveDataFields(article, "dataflags");
		}

		return result;
	}

	/**
	 * 更新数据
	 * 
	 * @param data XPSData
	 * @return int 状态代码
	 */
	public int updateData(XPSData data) {
		int result;
		// Reset for each call; callers read it afterwards, along with hasUsedNetwork.
		dataUpdated = false;
		
		// Dispatch uses exact class equality, so subclasses of the first four types are accepted
		// only when they are XPSBookcase instances.
		if (data.getClass() == XPSGroup.class) {
			result = updateGroup((XPSGroup) data);
		} else if (data.getClass() == XPSChannel.class) {
			result = updateChannel((XPSChannel) data);
		} else if (data.getClass() == XPSArticle.class) {
			result = updateArticle((XPSArticle) data);
		} else if (data.getClass() == XPSForm.class) {
			// toPost is cleared before posting, so the next update of this form downloads it
			// instead of posting again.
			if (((XPSForm) data).toPost) {
				((XPSForm) data).toPost = false;
				result = postForm((XPSForm) data);
			} else {
				result = updateForm((XPSForm) data);
			}
		} else if (XPSBookcase.class.isInstance(data)){
			result = searchBooks((XPSBookcase) data);
		} else {
			// An unknown type is logged and counted as success, so onUpdateFinish(0) still runs.
			XLog.getLog().error(
					"XPSDataThread update data type invaild: "
							+ data.getClass().getName());
			result = 0;
		}

		if (result == 0) {
			data.onUpdateFinish(0);
		}

		return result;
	}
	
	/**
	 * Downloads search results for the bookcase keyword into booksearch.xml in the cache path and
	 * parses them into temporary book entries, numbered from 1 and parented to the bookcase. It
	 * then tells the thread and queues their icons.
	 */
	public int searchBooks(XPSBookcase bookcase)
	{
		StringBuilder htmlPath = new StringBuilder(256);
		htmlPath.append(XPSService.getInstance().getConfig().getCachePath());
		htmlPath.append("booksearch.xml");
		
		StringBuilder linkPath = new StringBuilder(256);
		linkPath.append(XPSBookcase.URL_SHUCANG);
		// The keyword is encoded with Uri.encode and appended to the URL_SHUCANG prefix.
		linkPath.append(Uri.encode(bookcase.getSearchKeyword()));

		FileInputStream inStream = null;
		XConnection connect = new XConnection();
		connection = connect;
		// Searches get a 60 second timeout and their own user agent.
		connect.setTimeout(60000);
		connect.setUserAgent("Acme Reader");
		String localPath = (htmlPath.toString());
		
		int result = 0;
		// Parse errors are swallowed: the bookcase then keeps its earlier result, yet the method
		// returns 0 and still sends the notice.
		if (connect.downloadFile(linkPath.toString(), localPath)) {
			try {
				inStream = new FileInputStream(localPath);
				XPSOPDSParser xmlParser = new XPSOPDSParser();
				List<XPSBook> books = xmlParser.parse(inStream);
				if (books != null) {
					int idx = 1;
					for (XPSBook book : books) {
						book.setSeq(idx++);
						book.setDataId(IXData.TMP_DATA_ID);
						book.setParentId(bookcase.getDataId());
					}
				}
				
				bookcase.setSearchResult(books);
			} catch (Exception e) {
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (Exception e) {
					}
				}
			}
			
			if (thread != null) {
				thread.notifyFinish(bookcase, 1);
			}

			// cacheicon
			XPSService.getInstance().getDataCacheThread().cacheDataIcons(bookcase.getChilds());
		}
		else
		{
			// A failed download returns the connection's code and message.
			result = connect.result;
			message = connect.message;
		}
		connection = null;
		
		return result;
	}
}
