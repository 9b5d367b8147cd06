/*
 * Describes a media item that can be downloaded to a local file and can point at a live stream. A
 * static registry maps URL scheme tags to live schemes; it starts with "rtsp" and grows through
 * registerLiveScheme. getLiveScheme, isMedia and isVideo read that registry together with file
 * extensions. download resolves path and either notifies the listener at once or queues the item
 * with XPSDownloader. The downloadFail and downloadFinish callbacks move downloadFlag from 0 to -1
 * or 1.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSMediaCacheMgr;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XFileType;

import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * 多媒体节点
 */

public class XPSMedia extends XPSData implements XPSDownloadable {
    private static final long serialVersionUID = 1L;
    public static final int DL_TYPE_ICON = 1;
    public static final int DL_TYPE_BANNER = 2;
    public static final int DL_TYPE_CONTENT = 3;

    /**
     * Created on first use by either getLiveScheme or registerLiveScheme, each seeding it with
     * "rtsp".
     */
    private static HashMap liveSchemes = null;
    public static String getLiveScheme(String url) {
        if (liveSchemes == null) {
            liveSchemes = new HashMap(4);
            liveSchemes.put("rtsp", "rtsp");
        }
        if (url == null || url.length() < 4) return null;
        
        int iC = url.indexOf("://");
        if (iC > 0) url = url.substring(0, iC);
        
        return (String) liveSchemes.get(url.toLowerCase());
    }
    
    /**
     * The extension keeps its dot, for example "v.MP4" gives ".mp4". A URL with no dot, or whose
     * extension has no known media type, counts as media only when it has a registered live
     * scheme.
     */
    public static boolean isMedia(String url) {
        String ext;
        int iC = url.lastIndexOf('.');
        if (iC > 0) {
            ext = url.substring(iC).toLowerCase();
        } else if (iC == 0) {
            ext = url.toLowerCase();
        } else {
            return getLiveScheme(url) != null;
        }

        String mediaType = XFileType.getInstance().getMediaType(ext);
        if (mediaType == null) return getLiveScheme(url) != null;
        
        return true;
    }
    
    /**
     * Returns true for a known "video" extension, or for an unknown or missing extension when the
     * URL has a live scheme; null gives false.
     */
    public static boolean isVideo(String url) {
        boolean re = true;
        if (url == null) return false;
        
        String ext;
        int iC = url.lastIndexOf('.');
        if (iC > 0) {
            ext = url.substring(iC).toLowerCase();
        } else if (iC == 0) {
            ext = url.toLowerCase();
        } else {
            return getLiveScheme(url) != null;
        }

        String mediaType = XFileType.getInstance().getMediaType(ext);
        if (mediaType == null) {
            re = (getLiveScheme(url) != null);
        } else if (!"video".equals(mediaType)) {
            re = false;
        }
        return re;
    }
    
    public static void registerLiveScheme(String tag, String scheme) {
        if (liveSchemes == null) {
            liveSchemes = new HashMap(4);
            liveSchemes.put("rtsp", "rtsp");
        }
        
        int iC = tag.indexOf("://");
        if (iC > 0) tag = tag.substring(0, iC);
        
        liveSchemes.put(tag.toLowerCase(), scheme);
    }    
    
    /**
     * 下载后文件位置
     */
    public String path;
    /**
     * 下载状态
     */
    private int downloadFlag = 0;
    private XPSDownloadListener downloadListener;

    /**
     * 下载大小
     */
    private int downloadSize;

    private boolean live = false;

    /**
     * Derives path from the data's cache folder and the file name for index, plus ".img". Returns
     * true when that file already exists, otherwise the result of downloading link to it within
     * this call.
     */
    public boolean cacheBy(XPSData data, int index) {
        StringBuilder sb = new StringBuilder(128);

        // 下载的数据缓存目录
        sb.append(XDataUtil.getDataCacheFdr(data));

        sb.append(XDataUtil.getDataCacheFileName(data, index));
        sb.append(".img");
        path = sb.toString();
        sb.delete(0, sb.length());

        return (new File(path).exists() || new XConnection().downloadFile(link, path));
    }

    /**
     * A null path is asked of the media cache manager. A path not starting with the file separator
     * is treated as relative to the cache directory.
     */
    public void download() {
        if (path == null) {
            path = XPSMediaCacheMgr.getInstance().getMediaPath(link);
        } else {
            if (File.separatorChar != path.charAt(0))
                path = XPSService.getInstance().getConfig().getCachePath() + path;
        }

        // An existing file is reported to the listener at once without changing downloadFlag;
        // otherwise the item is queued for background download.
        if (new File(path).exists()) {
            if (downloadListener != null) downloadListener.downloadFinish(this);
        } else
            XPSDownloader.getInstance().addTask(this);
    }

    @Override
    public void downloadFail(XException e) {
        downloadFlag = -1;
    }

    @Override
    public void downloadFinish() {
        downloadFlag = 1;
    }

    @Override
    public String getFile() {
        return path;
    }

    @Override
    public int getDownloadFlag() {
        return this.downloadFlag;
    }

    @Override
    public XPSDownloadListener getDownloadListener() {
        return downloadListener;
    }

    @Override
    public int getDownloadSize() {
        return this.downloadSize;
    }

    /**
     * Rewrites the scheme of a registered live link and keeps the rest from "://" on; any other
     * link is returned unchanged.
     */
    @Override
    public String getUrl() {
        if (link != null) {
            String scheme = getLiveScheme(link);
            if (scheme != null) {
                int iC = link.indexOf("://");
                if (iC > 0) {
                    return scheme + link.substring(iC);
                }
            }
        }
        return link;
    }

    public boolean isLive() {
        return live || getLiveScheme(link) != null;
    }

    @Override
    public void setDownloadListener(XPSDownloadListener lis) {
        this.downloadListener = lis;
    }

    @Override
    public void setDownloadSize(int size) {
        this.downloadSize = size;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setUrl(String url) {
        live = false;
        if (url == null || url.indexOf('|') <= 0) {
            this.link = url;
        } else {
            this.link = "";
            StringTokenizer st = new StringTokenizer(url, "|");
            while (st.hasMoreTokens()) {
                url = st.nextToken();
                if (url.toLowerCase().startsWith("android=")) {
                    this.link = url.substring(8);
                    break;
                }
            }
        }
    }
}
