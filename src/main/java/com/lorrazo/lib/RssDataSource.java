/*
 * Turns a channel into a request URL built from its link plus optional keyword and paging
 * parameters, then fetches it through the given connection with a URL cache. The returned XML
 * "item" elements are parsed into advert or article objects according to the channel's source
 * type. The cache made in loadData is kept in a field so that afterStore can save it under the
 * channel guid, so loadData has to run first for anything to be saved. beforeStore analyzes the
 * descriptions of new or changed articles in RSS channels, and afterStore sorts the children and
 * fetches icons for channels of other source types.
 */
package com.lorrazo.lib;

import android.net.Uri;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XUrlCache;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.util.List;

public class RssDataSource implements IXDataSource {
	XUrlCache urlCache = null;
	public void stop() {
	}

	public List loadData (XPSData data, XConnection netConn)
		throws XException {
		XPSChannel chanel = (XPSChannel)data;
		StringBuilder channelIdBuf = new StringBuilder(256);
		channelIdBuf.append(chanel.link);
		if (chanel.getSearchKeyword() != null &&
			chanel.getSearchKeyword().length() > 0) {
			// When the link already ends with '=', the encoded keyword is appended directly as
			// that parameter's value. Otherwise a keyword parameter is added, with '&' if a '?'
			// appears after index 0 and with '?' if not. For link "feed?id=5" and keyword "ab"
			// this yields "feed?id=5&keyword=ab".
			if ('=' != channelIdBuf.charAt(channelIdBuf.length() - 1)) {
				if (channelIdBuf.indexOf("?") > 0)
					channelIdBuf.append("&keyword=");
				else
					channelIdBuf.append("?keyword=");
			}
			channelIdBuf.append(Uri.encode(chanel.getSearchKeyword()));
		}
		if (chanel.getUpdatePage() > 0) {
			if (channelIdBuf.indexOf("?") > 0)
				channelIdBuf.append("&curpage=" + chanel.getUpdatePage());
			else
				channelIdBuf.append("?curpage=" + chanel.getUpdatePage());
			// Paging always adds lastid, using 0 when no page id is set, so page 2 with no id
			// appends "&curpage=2&lastid=0" after an existing query.
			channelIdBuf.append("&lastid=");
			if (chanel.getUpdatePageId() == null)
				channelIdBuf.append("0");
			else
				channelIdBuf.append(chanel.getUpdatePageId());
		}
		String outText = channelIdBuf.toString();
		XLog.getLog().debug("update channel from: " + outText);
		List someDatas = null;
		XXmlParser parser = null;
		String cacheFdr = chanel.guid;
		XUrlCache urlCache = new XUrlCache();
		// The field holds the cache of the latest call so that afterStore can save it.
		this.urlCache = urlCache;
		urlCache.getCache(outText, cacheFdr);
		// When the refresh bit is set in the channel's update flag, the cache timeout is cleared
		// before the request.
		if (IXData.UPDATE_FLAG_REFRESH == (chanel.getUpdateFlag() & IXData.UPDATE_FLAG_REFRESH)) {
			urlCache.timeout = null;
		}
		byte[] xmlBuf = netConn.doGet(outText, urlCache);
		// A zero result with a null body skips parsing and returns null without an exception.
		if (netConn.result == 0 && xmlBuf != null) {
			parser = new XXmlParser();
			boolean bret = false;
			XXmlParser.XDataHandler handler;
			if (XPSChannel.SOURCE_TYPE_ADVERT == chanel.sourceType) { // 广告
				handler = new XXmlParser.XDataHandler(1, "item", XPSAdvert.class);
				bret = parser.parseDatas(new ByteArrayInputStream(xmlBuf), handler);
			} else{
				handler = new XXmlParser.XDataHandler(1, "item", XPSArticle.class);
				bret = parser.parseDatas(new ByteArrayInputStream(xmlBuf), handler);
			}
			if (bret)
				someDatas = handler.getDatas();
			if (!bret) {
				// A parse failure is reported with code 65537 rather than returning an empty list.
				throw new XException(65537, "Rss xml invalid.");
			}
		}else {
			if (netConn.result != 0 && netConn.result != 0)
				throw new XException(netConn.result, netConn.message);
		}
		return someDatas;
	}
	
	/** 存储后处理。 */
	public void afterStore(XPSData data, XConnection netConn) {
		XPSChannel channel = (XPSChannel)data;
		// 保存Url Cache
		if (null!=this.urlCache) {
			urlCache.save(channel.guid);
		}
		// 按自定义排序
		channel.sortChilds();
		
		if (XPSChannel.SOURCE_TYPE_RSS!=channel.sourceType) {
			// 下载icon
			this.downloadIcons(netConn, channel.getChilds());
		}
	}
	
	
	/** 存储前预处理。 */
	public void beforeStore(XPSData data, XConnection netConn) {
		XPSChannel channel = (XPSChannel)data;
		if (XPSChannel.SOURCE_TYPE_RSS == channel.sourceType) {
			XLog.getLog().debug("rss analyze desc ...");
			XDataArray artList = channel.getChilds(XPSData.DATA_ARTICLE);
			if (artList != null && artList.size() > 0) {
				// Only children flagged as new or modified get the cut-image flag and description
				// analysis, and each one is cast to XPSArticle.
				for (IXData aTemp : (Iterable<IXData>)artList) {
					// 只处理更新标志为1或3的数据
					if (IXData.UPDATE_FLAG_NEW == aTemp.getUpdateFlag() ||
						IXData.UPDATE_FLAG_MODIFY == aTemp.getUpdateFlag()) {
						aTemp.setDataFlag(IXData.DATA_FLAG_CUT_IMAGE, true);
						((XPSArticle)aTemp).analyzeDesc(channel);
					}
				}
			}
		}
	}

	/** 加载图片 */
	private void downloadIcons(XConnection netConn, List icons) {
		if (null!=icons && icons.size()>0) {
			for (Object itemTemp : icons) {
				XPSData item = (XPSData)itemTemp;
				if (item.needDownloadIcon()) {
					StringBuilder iconFile = new StringBuilder(128);
					iconFile.append(XDataUtil.getDataCacheFdr(item));
					iconFile.append(XDataUtil.getDataCacheFileName(item));
					iconFile.append(".img");
					if (netConn.downloadFile(item.getIconUrl(), iconFile.toString())) {
						item.setIcon(iconFile.toString());
						XPSService.getInstance().getStore().saveDataFields(item, "icon");
					}
				}
				// The loop stops after the first item whose icon is non-empty and does not end
				// with ":...", so later items get no download.
				if (!(null==item.getIcon() || 0==item.getIcon().length() || item.getIcon().endsWith(":...")))
					break; // 已有有效icon时结束本次下载
			}
		}
	}
}
