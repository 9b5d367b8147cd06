/*
 * Downloads icons for data items in the background, one at a time from the head of a shared queue,
 * and reports each result to the listeners registered for that item. Callers queue items through
 * cacheDataIcon(), which starts a worker running run() if none is alive. run() idles until items
 * arrive, downloads the head item's own icon and, for stored items, its media icons. It then
 * notifies that item's listeners through the Handler and drops it, and queued items equal to it
 * get the same icon and are dropped too. stopThread() ends the loop and cancels a download in
 * progress.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图标独立缓存下载后台线程<br>
 * 各种类型数据共有图标缓存字段，统一使用该线程管理缓存<br>
 * 要缓存的数据都存入pendingData中，每下载完成一个图标就从数组中删除<br>
 * 
 *
 */
public class XPSDataCacheThread implements Runnable
{
	/**
	 * Entries are matched to data by object identity; several may name the same data or the same
	 * listener, and they are removed once their data finishes or its listeners are replaced.
	 */
	private ArrayList listenerEntries = new ArrayList(8);
	/**
	 * Given to each ListenerEntry, so a weak listener reference is enqueued here once its listener
	 * has been collected.
	 */
	ReferenceQueue referenceQueue = new ReferenceQueue();
	
	/**
	 * Connection of the download in progress, or null between downloads; kept in a field so
	 * stopThread() can cancel it from another thread.
	 */
	XConnection connection;
    /**
     * Index 0 is the item run() is working on, and it stays queued until its listeners have been
     * notified.
     */
    XDataArray pendingData = new XDataArray(32);	// 要缓存图标的数据队列
	Handler handler = new CacheHandler(this);
	/**
	 * Null when no worker is running; cacheDataIcon() starts one and run() clears this field when
	 * it exits.
	 */
	Thread thread;									// 执行run()的后台线程
	/**
	 * Error of the latest failed download, cleared before each queued item and handed to its
	 * listeners, so null means no download for that item failed.
	 */
	XException lastException;

    /**
     * Set by stopThread() to end run(); run() resets it to false on start and sets it again when
     * it exits.
     */
    boolean stopped;


    /**
    * 通过 ListenerEntry 和 Handler 通知监听者下载完成
    */
    private void notifyListeners(XPSData data, XException e)
    {
        // Every entry for this exact object gets its own message, so a listener registered twice
        // is told twice; the listener itself is called later on the Handler's thread.
        for(int i = 0; i < listenerEntries.size(); ++i){
            ListenerEntry lsnrEntry = (ListenerEntry)listenerEntries.get(i);
            if(data == lsnrEntry.data){
                XDownloadListener listener = (XDownloadListener)lsnrEntry.listenerRef.get();
                // A null referent means the listener was already collected, and such an entry is
                // simply dropped below.
                if(listener != null){
                    if(listener.isListenerValid()){
                        Message handleMessage = handler.obtainMessage();
                        handleMessage.obj = new FinishNotification(this, listener, data, e);
                        handler.sendMessage(handleMessage);
                    }else{
                        XLog.getLog().debug("Cache data finish listener invalid.");
                    }
                }
            }
        }

        // Entries for the item are dropped whether or not their listener was called, so each
        // registration is reported at most once.
        removeListeners(data, null);
    }

    /**
    * 在notifyListeners()、cancelCacheListener()和setCacheListener()中被调用
    */
    private synchronized void removeListeners(Object data, XDownloadListener listener)
    {
        // Both passes walk backwards, so removing index i does not shift entries that are not yet
        // checked.
        if(data != null){
            for(int i = listenerEntries.size() - 1; i >= 0; --i){
                ListenerEntry entry = (ListenerEntry) listenerEntries.get(i);
                if (data == entry.data)
                    listenerEntries.remove(i);
            }
        }

        // Any removal by listener also drops entries whose listener has been collected.
        if(listener == null)
            return;
        for(int i = listenerEntries.size() - 1; i >= 0; --i){
            ListenerEntry entry = (ListenerEntry) listenerEntries.get(i);
            XDownloadListener lsnr = (XDownloadListener) entry.listenerRef.get();
            if(lsnr == null){
                listenerEntries.remove(i);
            }else{
                if(listener == lsnr)
                    listenerEntries.remove(i);
            }
        }
    }

    /**
     * 在run()中调用
     */
	private boolean downloadIcon(XPSData data )
	{
		// Returns false only when a download was tried and failed; a null item, or one whose icon
		// needs no download, counts as done.
		boolean downloaded;
		downloaded = true;
		if(data != null){
            XStore store = XPSService.getInstance().getStore();

            // The stored icon fields are loaded first, so needDownloadIcon() is judged on the
            // cached state.
            store.loadData(data, "icon");
            if(data.needDownloadIcon(true)){
                // Two cache paths: one for the file as downloaded and, under sequence number 2,
                // one for its resized copy.
                StringBuilder pathBuf = new StringBuilder(128);
                pathBuf.append(XDataUtil.getDataCacheFdr(data));
                pathBuf.append(XDataUtil.getDataCacheFileName(data, XDataUtil.CACHE_SEQ_ICON));
                pathBuf.append(".img");
                String iconFile1 = pathBuf.toString();
                pathBuf.delete(0, pathBuf.length());
                pathBuf.append(XDataUtil.getDataCacheFdr(data));
                pathBuf.append(XDataUtil.getDataCacheFileName(data, 2));
                pathBuf.append(".img");
                String iconFile2 = pathBuf.toString();
                String iconUrl = data.getIconUrl();
                // 图标地址可带 "n," 前缀，n 为缩放级别
                int zoomLevel = 0;
                // For example "2,<url>" gives zoom level 2 and the bare URL; this check needs the
                // URL to have at least two characters.
                if(',' == iconUrl.charAt(1)){
                    zoomLevel = Integer.parseInt(iconUrl.substring(0, 1));
                    iconUrl = iconUrl.substring(2);
                }
                XConnection con = new XConnection();
                // Published in the field so stopThread() can cancel this download.
                connection = con;
                XLog.getLog().debug("Cache data icon: " + data.guid);
                if(con.downloadFile(iconUrl, iconFile1)){
                    data.setIcon(iconFile1);
                    if(zoomLevel > 0){
                        // Level 3 gives 320, level 2 gives 120 and any other positive level 60,
                        // scaled by the screen width factor; level 2 at a factor of 1.5 gives 180
                        // pixels square.
                        int size = 60;
                        if(3 == zoomLevel)
                            size = 320;
                        else if(2 == zoomLevel)
                            size = 120;
                        int zoomSize = (int)(size * XUIUtil.getInstance().getWidthScalePx());
                        // If resizing fails, the item keeps the unresized file as its icon.
                        if(XUIUtil.getInstance().resizeImageTo(iconFile1, zoomSize, zoomSize, iconFile2))
                            data.setIcon(iconFile2);
                    }
                    // Saved after any successful download, resized or not; a failed download
                    // leaves the stored icon unchanged.
                    store.saveDataFields(data, "icon");
                }else{
                    downloaded = false;
                    lastException = new XException(con.result, con.message);
                }
                connection = null;
            }
        }		
		return downloaded;
	}
	
	/**
	 * Same download and zoom handling as downloadIcon(), but to a path chosen by the caller and
	 * without loading or saving the item through the store.
	 */
	private boolean downloadIconTo(XPSData data, String iconFile)
	{
		boolean downloaded;
		downloaded = true;
		if(data != null && data.needDownloadIcon(true)){
			String iconUrl = data.getIconUrl();
			// 图标地址可带 "n," 前缀，n 为缩放级别
			int zoomLevel = 0;
            if(',' == iconUrl.charAt(1)){
            	zoomLevel = Integer.parseInt(iconUrl.substring(0, 1));
            	iconUrl = iconUrl.substring(2);
            }
            XConnection con = connection = new XConnection();
            XLog.getLog().debug("Cache data icon: " + data.guid);
            if(con.downloadFile(iconUrl, iconFile)){
            	data.setIcon(iconFile);
	            if(zoomLevel > 0){
	            	int size = 60;
	            	if(3 == zoomLevel)
	            		size = 320;
	                else if(2 == zoomLevel)
	            		size = 120;
	            	int zoomSize = (int)(size * XUIUtil.getInstance().getWidthScalePx());
	            	// The resized copy is named by appending the zoom level, so "a.img" at level 2
	            	// becomes "a.img2".
	            	String tmpFile = iconFile + zoomLevel;
	            	if(XUIUtil.getInstance().resizeImageTo(iconFile, zoomSize, zoomSize, tmpFile))
	            		data.setIcon(tmpFile);	            			            	
	            }
            }else{
                downloaded = false;
                lastException = new XException(con.result, con.message);
            }
            connection = null;
    	}		
		return downloaded;
	}
	
	/**
	 * Returns true when there is nothing to fetch, and otherwise only if at least one media icon
	 * was downloaded; a failed media records lastException and the rest are still tried.
	 */
	private boolean downloadMediaIcons(XPSData data)
	{
        int cnt;
        boolean cached;
        cached = true;
        if(data == null)
            return cached;
        List medias = data.getMedias(XPSMedia.DL_TYPE_ICON);
        if(medias != null && medias.size() > 0){
            XStore store = XPSService.getInstance().getStore();
            // Media properties are reloaded from the store and the list is fetched again, so the
            // downloads work on the stored media entries.
            store.loadData(data, "mediaprops");
            medias = data.getMedias(XPSMedia.DL_TYPE_ICON);
            if(medias != null && medias.size() > 0){
            	cnt = 0;
                StringBuilder pathBuf = new StringBuilder(128);
                XConnection con = connection = new XConnection();
                XLog.getLog().debug("Cache data icon medias: " + data.guid);
                Iterator mediaIter = medias.iterator();
                // Media icon files are numbered from 5 up, after the data's own icon files 1 and
                // 2. Each media takes the number of its place in the list, cached or not.
                int mediaIdx = XDataUtil.CACHE_SEQ_ICON_MEDIA;
                while(mediaIter.hasNext()){
                	XPSMedia media = (XPSMedia)mediaIter.next();
                	boolean needDownload = media.needDownloadIcon(true);
                    if(needDownload){
                        pathBuf.append(XDataUtil.getDataCacheFdr(data));
                        pathBuf.append(XDataUtil.getDataCacheFileName(data, mediaIdx));
                        pathBuf.append(".img");
                        String iconFile = pathBuf.toString();
                        pathBuf.delete(0, pathBuf.length());
                        if(con.downloadFile(media.getIconUrl(), iconFile)){
                            media.setIcon(iconFile);
                            ++cnt;
                        }else{
                            lastException = new XException(con.result, con.message);
                        }
                    }
                    mediaIdx++;
                }
                // The store is written only when at least one media icon changed.
                if(cnt > 0){
                    data.setMedias(XPSMedia.DL_TYPE_ICON, medias);
                    store.saveDataFields(data, "mediaprops");
                }
                connection = null;
                cached = cnt > 0;
            }
        }
        return cached;		
	}
	
	/**
	 * Runs with the finished item already off the queue. Every queued item equal to it takes its
	 * icon, is reported to its own listeners with the same error, and is removed. Walking from the
	 * end keeps a removal from shifting the indices still to visit.
	 */
	private void updateQueuedIcons(XPSData data)
	{
		int i;
		i = pendingData.size() - 1;
        do{
            if(i < 0)
                return;
            XPSData queued = (XPSData)pendingData.get(i);
            if(data.isEqualData(queued)){
            	
                queued.setIcon(data.getIcon());
                notifyListeners(queued, lastException);
                pendingData.remove(i);
            }
            i--;
        }while(true);		
	}
	
	/*
	 * 共有数据图标缓存，异步下载缓存，在run线程中执行
	 */
	public synchronized void cacheDataIcon(XPSData data, XDownloadListener dataListener)
	{
		// With a listener, the item is placed ahead of the first queued item nobody waits on,
		// while indices 0 and 1 keep their places: for [A, B, C, D] where only C has a listener, a
		// new E gives [A, B, C, E, D].
		int i;
		if(dataListener != null){
			ListenerEntry listenerEntry = new ListenerEntry(this, data, dataListener);
			listenerEntries.add(listenerEntry);
			for(i = 2; i < pendingData.size(); i++){
				XPSData pendData = (XPSData)pendingData.get(i);
				if(pendData == null){
					break;
				}
				// If this same object is already queued from index 2 on, only the listener is
				// added and the item is not queued again.
				if(pendData == data){
					data = null;
					break;
				}
				boolean hasListener = false;
				if(listenerEntries.size() > 0){
					Iterator iter = listenerEntries.iterator();
                    do{
                        if(!iter.hasNext())
                            break;
                        ListenerEntry entry = (ListenerEntry)iter.next();
                        if(pendData == entry.data){
                            hasListener = true;
                            break;
                        }
                    }while(true);
				}
				if(hasListener)
					continue;
				if(i < pendingData.size()){
					pendingData.add(i, data);
					data = null;
				}
				break;
			}
			// Appended when no listener-less item was found from index 2 on, or when the queue
			// held fewer than three items.
			if(data != null)
				pendingData.add(data);
		}else{
			// Without a listener the item always goes to the end, even if it is already queued.
			pendingData.add(data);
		}
		
		// The worker is created lazily, and again after an earlier run() has exited and cleared
		// this field.
		if(thread == null){
			thread = new Thread(this, "XPSDataCacheThread");
			thread.start();
		}	
	}
	
    public void cacheDataIcons(List datas)
    {
        cacheDataIcons(datas, null);
    }
    /**
     * Items that need no icon download are skipped, and every other item is registered with the
     * same listener.
     */
    public void cacheDataIcons(List datas, XDownloadListener dataListener)
    {
        for(int i = 0; i < datas.size(); i++){
        	XPSData data = (XPSData)datas.get(i);
        	if(data.needDownloadIcon(true))
        		cacheDataIcon(data, dataListener);
        }
    }

    /**
     * Drops every entry for this listener, and any with a collected listener, but leaves their
     * items queued.
     */
    public void cancelCacheListener(XDownloadListener dataListener)
    {
        removeListeners(null, dataListener);
    }


    public void run()
    {
        XLog.getLog().debug("XPSDataCacheThread run...");
        // Clears an earlier stop request, so a new worker runs until stopThread() is called again.
        stopped = false;
        do{
            if(stopped)
                break;
            // The idle wait polls every 200 ms, so a stop request or a new item is seen within
            // about one interval.
            if(pendingData.size() <= 0){
            	do{
                    if(stopped)
                        break;
                    try{
                        Thread.sleep(200L);
                    }
                    catch(InterruptedException interruptedexception) { }
                    if(stopped || pendingData.size() > 0)
                        break;
                }while(true);
            }
            
        	// Error state is kept per item, so one item's failure is not reported with the next.
        	if(lastException != null)
        		lastException = null;
            if(stopped)
                break;
            XPSData data = (XPSData)pendingData.get(0);
            // Items without a positive id are not read from the store, and their icon goes to a
            // file path rather than the item's cache folder.
            if(data.getDataId() <= 0) {
            	String icon = data.getIcon();
            	// An icon with the four-character marker ":..." names its target path by dropping
            	// the last four characters, so "/x/a.img:..." gives "/x/a.img", which is used
            	// directly if the file exists and otherwise downloaded to.
            	if(icon != null && icon.indexOf(":...") > 0) {
                    String iconFile = icon.substring(0, icon.length() - 4);
                    if((new File(iconFile)).exists())
                        data.setIcon(iconFile);
                     else
                    	 downloadIconTo(data, iconFile);
            	}else {
                    // Otherwise the media cache is asked for a local copy of the icon URL, and the
                    // download goes to the path it gives for that URL.
                    XPSMediaCacheMgr media = XPSMediaCacheMgr.getInstance();
                    String iconLocal = media.getMediaFile(data.getIconUrl());
                    if(iconLocal != null)
                    	data.setIcon(iconLocal);
                    else {
                    	iconLocal = media.getMediaPath(data.getIconUrl());
                    	downloadIconTo(data, iconLocal);
                    }
            	}
                
             }else {
	            // Stored items get their own icon and then their media icons; the media result is
	            // not checked, and a failure in either step leaves lastException set for the
	            // listeners.
	            if(!downloadIcon(data))
	                XLog.getLog().info("Cache data icon failed!");
	            downloadMediaIcons(data);
        	}
            // Listeners are notified before the item leaves index 0, so cacheDataIcon() cannot
            // insert in front of it meanwhile. The lists are changed only under this object's lock,
            // as cacheDataIcon() runs on other threads.
            synchronized(this){
                notifyListeners(data, lastException);
                pendingData.remove(0);
                if(pendingData.size() > 0)
                    updateQueuedIcons(data);
            }
        }while(true);
        XLog.getLog().debug("XPSDataCacheThread stop.");
        // Clearing thread lets the next cacheDataIcon() start a fresh worker.
        stopped = true;
        thread = null;
    }

    /**
     * Replaces all listeners of this item with the given one, or only removes them when it is
     * null; the queue is not touched.
     */
    public synchronized void setCacheListener(XPSData data, XDownloadListener dataListener)
    {
        removeListeners(data, null);
        if(dataListener != null){
            ListenerEntry entry = new ListenerEntry(this, data, dataListener);
            listenerEntries.add(entry);
        }
    }

    /**
     * The item in progress is still finished and its listeners notified before run() sees the
     * flag.
     */
    public void stopThread()
    {
        XLog.getLog().info("XPSDataCacheThread.stopThread...");
        stopped = true;
        if(connection != null)
            connection.cancel();
    }

    /**
     * False before any worker has run and while one runs; true after stopThread() or once run()
     * has exited.
     */
    public boolean isStop()
    {
    	return stopped;

    } 	
	
}
