/*
 * Models a feed article and persists its state through the shared service's store. Opening an
 * article loads its description, either reports the cached copy or requests an update, and marks
 * it read, which also adjusts the parent channel's unread count. Media lists are kept as JSON
 * arrays in mediaProps, keyed by media type. Content images are parsed lazily from the HTML
 * description and re-parsed after an update finishes. Favorites are separate copies stored under
 * the favorites channel and matched by guid.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XHtmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XPSArticle extends XPSData {
	private static final long serialVersionUID = -5968200957760468693L;
	public String description;
	public String author;
	public String updateId;
	public String mediaLink;
	public JsonPropSet mediaProps;
	/**
	 * Cached images parsed from the description; rebuilt by getContentMedias when null or when bit
	 * 1 of contentFlags is set.
	 */
	private XDataArray contentMedias;
	/**
	 * Bit 1 is set by onUpdateFinish and means contentMedias is stale; close resets it to 0.
	 */
	private int contentFlags=0;
	
	public XPSArticle(){
		super();
	}
	
	public XPSArticle(int id){
		super();
		setDataId(id);
	}
	
	@Override
	public String getParentGuid() {
		String parentGuid;
		// A positive parent id means the parent is a channel whose guid is loaded from the store;
		// otherwise the inherited value is used.
		if(getParentId()>0){
			XPSChannel ch=new XPSChannel(getParentId());
			XStore store=XPSService.getInstance().getStore();
			store.loadData(ch, "guid");
			parentGuid=ch.getGuid();
		}else{
			parentGuid=super.getParentGuid();
		}
		return parentGuid;
	}
	
	public String getDescription(){
		if(description==null){
			// Lazily fetched, because close clears the description.
			XPSService.getInstance().getStore().loadData(this, "description");
		}
		return description;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	public boolean isUnread(){
		return !getDataFlag(DATA_FLAG_READED);
	}
	
	public void setUnread(boolean val){
		// Only acts when the requested state differs from the current one: the READED flag equals
		// val exactly when the article is read and should become unread, or is unread and should
		// become read.
		if(val==getDataFlag(DATA_FLAG_READED)){
			setDataFlag(DATA_FLAG_READED, !val);
			XPSChannel ch=new XPSChannel();
			ch.setDataId(getParentId());
			XStore store=XPSService.getInstance().getStore();
			// Loads the channel's unread count, adjusts it by one, and saves it alongside this
			// article's flags, so the counter stays in step with the flag.
			store.loadData(ch, "unreadcount");
			if(val){
				ch.mUnreadCount++;
			}else{
				ch.mUnreadCount--;
			}
			store.saveDataFields(ch, "unreadcount");
			store.saveDataFields(this, "dataflags");
		}
	}
	
	@Override
	public void setAttributes(HashMap attrs){
		super.setAttributes(attrs);
		// The guid falls back to the link when it is missing, or when it is empty and a link
		// exists.
		if(guid==null||(guid.length()<=0&&null!=link)){
			guid=link;
		}
		if(attrs.containsKey("listpicurl")){
			mIconUrl=(String) attrs.get("listpicurl");
			// Clears the cached icon so the new list picture URL takes effect.
			mIcon=null;
		}
		if(null!=extProps){
			if(extProps.hasAttribute("banner")){
				ArrayList<HashMap> banners=extProps.getHashMapArray("banner");
				ArrayList<XPSMedia> medias=new ArrayList<XPSMedia>();
				// Banner entries become media with sequence numbers starting at 100. Because s is
				// incremented before the guid is built, the first banner gets seq 100 and guid
				// equal to the article guid followed by 101.
				int s=100;
				for(HashMap banner:banners){
					XPSMedia m=new XPSMedia();
					m.setSeq(s++);
					m.title=(String) banner.get("title");
					m.setIconUrl((String) banner.get("url"));
					m.setUrl((String) banner.get("link"));
					m.guid=guid+s;
					medias.add(m);
				}
				setMedias(XPSMedia.DL_TYPE_BANNER, medias);
				// The raw banner attribute is dropped after conversion, so a later call does not
				// convert it again.
				extProps.setAttribute("banner", null);
			}
		}
	}
	
	@Override
	public void getAttributes(HashMap attrs){
		super.getAttributes(attrs);
	}
	
	@Override
	public void setMedias(int type, List data) {
		// Each media list is stored as a JSON array under the decimal string of its type; a null
		// or empty list clears that key.
		if(mediaProps==null){
			mediaProps=new JsonPropSet(new JSONObject());
		}
		if(data!=null&&data.size()>0){
			JSONArray ja=new JSONArray();
			Iterator<XPSMedia> iterator = data.iterator();
			while (iterator.hasNext()) {
				XPSMedia md = iterator.next();
				try {
					JSONObject json=new JSONObject();
					json.put("seq", md.getSeq());
					json.put("title", md.getTitle());
					json.put("guid", md.getGuid());
					json.put("iconurl", md.getIconUrl());
					json.put("icon", md.getIcon());
					json.put("link", md.getUrl());
					json.put("path", md.getFile());
					ja.put(json);
				} catch (Exception e) {
				}
			}
			mediaProps.setAttribute(String.valueOf(type), ja);
		}else{
			mediaProps.setAttribute(String.valueOf(type), null);
		}
	}
	
	@Override
	public XDataArray getMedias(int type){
		XDataArray r=null;
		String key=String.valueOf(type);
		// Rebuilds XPSMedia objects from the stored JSON. Any item that needs an icon download but
		// has no icon is given a cache file path plus a ":..." suffix, and the list is then
		// written back so the assigned paths persist.
		if(mediaProps!=null&&mediaProps.hasAttribute(key)){
			ArrayList<HashMap> us=mediaProps.getHashMapArray(key);
			int size=us.size();
			r=new XDataArray(size);
			boolean isChg=false;
			StringBuilder sb=new StringBuilder(128);
			for(int n=0;n<size;n++){
				HashMap d=us.get(n);
				XPSMedia u=new XPSMedia();
				u.setAttributes(d);
				r.add(u);
				if (u.needDownloadIcon()&&(u.getIcon()==null||u.getIcon().length()<=0)) {
					isChg=true;
					sb.append(XDataUtil.getDataCacheFdr(this));
					sb.append(XDataUtil.getDataCacheFileName(this, u.getSeq()));
					sb.append(".img");
					sb.append(":...");
					u.setIcon(sb.toString());
					sb.delete(0,sb.length());
				}
			}
			if(isChg){
				setMedias(type, r);
			}
		}
		return r;
	}
	
	@Override
	public void onUpdateFinish(int result){
		super.onUpdateFinish(result);
		contentFlags|=1;
	}
	
	public XDataArray getContentMedias() {
		// Re-parses when nothing is cached yet or when an update has finished since the last
		// parse, clearing the stale bit first.
		if(contentMedias==null||(1==(contentFlags&1))){
			contentFlags&=~1;
			contentMedias=null;
			XHtmlParser ht = new XHtmlParser();
			ht.parseHtml(getDescription());
			List us = ht.imageUrls;
			List ds = ht.imageAlts;
			if (us != null && us.size()>0) {
				int size = us.size();
				contentMedias = new XDataArray(size);
				for (int i = 0; i < size; i++) {
					XPSMedia m = new XPSMedia();
					m.title = (String) ds.get(i);
					String iconUrl=(String) us.get(i);
					// URLs with a scheme, meaning ':' after the first character, are skipped;
					// relative paths not starting with '/' are resolved against the cache path. If
					// every URL is skipped, the result is an empty array rather than the fallback.
					if(iconUrl==null||iconUrl.indexOf(':')>0){
						continue;
					}
					if(!iconUrl.startsWith("/")){
						iconUrl=XPSService.getInstance().getConfig().getCachePath()+iconUrl;
					}
					m.setIcon(iconUrl);
					contentMedias.add(m);
				}
			}
			// With no images in the description, the article's own title and icon become the
			// single entry.
			if(contentMedias==null){
				contentMedias=new XDataArray(1);
				XPSMedia m=new XPSMedia();
				m.title=this.title;
				m.setIcon(this.getIcon());
				contentMedias.add(m);
			}
		}
		return contentMedias;
	}
	
	public void analyzeDesc(IXData source){
		XHtmlParser ht=new XHtmlParser();
		// Only fills an icon URL when none exists. It picks the first image URL containing a
		// scheme and prefixes it with the channel's icon type and a comma when the source is a
		// channel.
		if(getIconUrl()==null||getIconUrl().length()<=0){
			ht.parseHtml(description);
			List<String> us=ht.imageUrls;
			if(us!=null&&us.size()>0){
				for(String url:us){
					if(url!=null&&url.length()>0&&url.indexOf(':')>0){
						if(source!=null&&source instanceof XPSChannel){
							setIconUrl(((XPSChannel)source).iconType+","+url);
						}else{
							setIconUrl(url);
						}
						break;
					}
				}
			}
		}
		if(summary==null||summary.length()<=0){
			// The summary is derived from the description's plain text with a limit of 256.
			summary=ht.getPlainText(description, 256);
		}
	}
	
	@Override
	public int open(int pri,XPSDataListener listener) {
		// Reopening first closes the previous session so statistics and cached state are reset.
		if(mOpened){
			close();
		}
		mOpened=true;
		if(description==null){
			XPSService.getInstance().getStore().loadData(this, "description");
		}
		// A cached article reports 0 to the listener at once unless pri is 3. Otherwise the
		// listener gets 1, the cached flag is cleared and a service update is started.
		if(getDataFlag(DATA_FLAG_CACHED)&&3!=pri){
			if(listener!=null){
				listener.dataDidFinish(0);
			}
		}else{
			if(listener!=null){
				listener.dataDidFinish(1);
			}
			setDataFlag(DATA_FLAG_CACHED, false);
			XPSService.getInstance().updateData(this, listener);
		}
		if(this.isUnread()){
			this.setUnread(false);
		}
		if(checkMediasDownloaded()){
			XPSService.getInstance().getStore().saveDataFields(this, "mediaprops");
		}
		XPSStat.onDataBegin(this);
		return 1;
	}

	@Override
	public void close() {
		contentFlags=0;
		mOpened=false;
		// Dropping the description forces getDescription and open to reload it from the store.
		description=null;
		XPSStat.onDataEnd(this);
	}

	@Override
	public int updateData(IXData data) {
		if(data!=null){
			XPSArticle da=(XPSArticle) data;
			// Full field copy happens when the update id changed or isModified reports a change;
			// otherwise only a sequence difference is synced, reported as UPDATE_FLAG_SEQ.
			if((updateId!=null&&!updateId.equals(da.updateId))||isModified(da)){
				super.equalData(da, true);
				description=da.description;
				author=da.author;
				mediaLink=da.mediaLink;
				mediaProps=da.mediaProps;
				pubDate=da.pubDate;
				updateId=da.updateId;
				return UPDATE_FLAG_MODIFY;
			}else if(getSeq()!=da.getSeq()){
				setSeq(da.getSeq());
				return UPDATE_FLAG_SEQ;
			}
		}
		return UPDATE_FLAG_NO;
	}
	
	public boolean addToFavorite(){
		int fid=XPSService.getInstance().getFavoritesChannelId();
		if(fid<=0){
			return false;
		}
		XStore store=XPSService.getInstance().getStore();
		// Looks up an existing favorite copy by favorites channel and guid and deletes it, so
		// re-adding replaces the copy instead of duplicating it.
		XPSArticle a=new XPSArticle(0);
		a.setParentId(fid);
		a.guid=guid;
		store.loadData(a);
		if(a.getDataId()>0){
			XPSService.getInstance().getStore().deleteData(a);
		}
		a.updateData(this);
		a.setParentId(fid);
		a.setDataId(TMP_DATA_ID);
		a.setIcon(null);
		store.saveData(a,XStore.FLAG_NEW);
		StringBuilder sb=new StringBuilder(256);
		// A local icon, meaning a path starting with '/', is copied into the favorite's own cache
		// file with index 1.
		if(this.mIcon!=null&&this.mIcon.length()>0&&'/'==mIcon.charAt(0)){
			sb.append(XDataUtil.getDataCacheFdr(a));
			sb.append(XDataUtil.getDataCacheFileName(a, 1));
			sb.append(".img");
			a.setIcon(sb.toString());
			XStore.copyFile(mIcon,a.mIcon);
		}
		if(this.description!=null&&this.description.length()>0){
			XHtmlParser ht = new XHtmlParser();
			ht.parseHtml(a.description);
			List us = ht.imageUrls;
			if (us != null && us.size()>0) {
				sb.delete(0, sb.length());
				StringBuilder ss=new StringBuilder(a.description);
				String prefPath=XPSService.getInstance().getConfig().getCachePath();
				// cache file indexes for content images start at 10
				int i=10;
				for(Object item:us){
					String url=(String)item;
					// Relative image URLs are copied into the favorite's cache files, and every
					// found occurrence in the copied description is rewritten to the new relative
					// cache path.
					if(url!=null&&url.length()>0&&url.indexOf(':')<0){
						sb.append(XDataUtil.getDataCacheFdr(a));
						sb.append(XDataUtil.getDataCacheFileName(a, i));
						sb.append(".img");
						if(XStore.copyFile(prefPath+url, sb.toString())){
							String url2=XDataUtil.getRelativeCachePath(sb.toString());
							while(true){
								int pos=ss.indexOf(url);
								if(pos<=0){
									break;
								}else{
									ss.replace(pos, pos+url.length(), url2);
								}
							}
						}
						sb.delete(0, sb.length());
					}
					i++;
				}
				a.description=ss.toString();
			}
		}
		// Larger data ids give smaller seq values, for example id 5 gives 2147483642.
		a.setSeq(Integer.MAX_VALUE-a.getDataId());
		store.saveDataFields(a, "seq,icon,description");
		return true;
	}
	
	public boolean removeFavorite(){
		int fid=XPSService.getInstance().getFavoritesChannelId();
		if(fid<=0){
			return false;
		}
		XPSArticle a=new XPSArticle(0);
		a.setParentId(fid);
		a.guid=guid;
		XPSService.getInstance().getStore().loadData(a);
		if(a.getDataId()>0){
			XPSService.getInstance().getStore().deleteData(a);
			return true;
		}
		return false;
	}
	
	public boolean remove(){
		// The store returns 0 on success.
		return XPSService.getInstance().getStore().deleteData(this)==0;
	}
	
	public boolean isFavorite(){
		int fid=XPSService.getInstance().getFavoritesChannelId();
		if(fid>0){
			XPSArticle a=new XPSArticle(0);
			a.setParentId(fid);
			a.guid=guid;
			XPSService.getInstance().getStore().loadData(a);
			if(a.getDataId()>0){
				return true;
			}
		}
		return false;
	}
}
