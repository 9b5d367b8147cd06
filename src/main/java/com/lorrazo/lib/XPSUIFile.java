/*
 * Downloads and applies one UI file described by a props map. update fetches the file from its url
 * into the cache folder when lastdate differs from updatetime; useOffline reuses a copy already
 * there. Both record filename and set wait-apply. apply then unzips zip files, hands the file to
 * the handler chosen by guid and removes wait-apply once that succeeds. Paths built from props are
 * checked with isInCachePath before use.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class XPSUIFile {
	/**
	 * setProps keeps the caller's map itself, so the keys written here are visible to whoever
	 * holds it.
	 */
	HashMap props;
	/**
	 * Set by apply whenever wait-apply is present, even if applying then fails; setProps clears
	 * it.
	 */
	boolean applied;
	/**
	 * Existing channels keyed by guid; their publication dates are copied into the reloaded
	 * channels.
	 */
	HashMap sources;
	
	// whether the given path resolves to a location inside the cache folder
	private static boolean isInCachePath(String path)
	{
		String cachePath = XPSService.getInstance().getConfig().getCachePath();
		try {
			String base = new File(cachePath == null ? "" : cachePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as /data/cache2/x from passing for base
			// /data/cache, and /data/cache/../x canonicalizes to /data/x and fails.
			if (!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private int applyChannelConfig(String filename, XConnection con)
	{
		XLog.getLog().debug("Apply channel config...");
		
		// Stays at this initial value unless the config parses with at least one channel; it then
		// becomes 0, or saveData's result when something is saved.
		int ret = 65537;
		
		XPSChannel channel = new XPSChannel(0);
		XStore store = XPSService.getInstance().getStore();
		
		XPSXmlParser parser = new XPSXmlParser();
		
		XDataArray result = new XDataArray(16);
		FileInputStream in = null;
		try {
			in = new FileInputStream(filename);
		} catch (FileNotFoundException e) {
			// A missing file leaves in null, so parsing is skipped and the initial value is
			// returned.
			XLog.getLog().error("applyChannelConfig error: ", e);
		}
		
		ArrayList cusForms = new ArrayList(4);
		if (in != null && parser.parseConfig(in, result, cusForms) && result.size() > 0)
		{
			ret = 0;
			int seq = 1;
			ArrayList bannerChannels = new ArrayList(4);
			for (IXData d : result)
			{
				XPSChannel child = (XPSChannel)d;
				// Renumbered in list order; the same counter goes on for the custom forms added
				// below.
				child.setSeq(seq++);	// sequence
				if (child.needDownloadIcon())
				{
					child.setIcon(":...");
				}
				
				if (sources != null && child.guid != null)
				{
					XPSChannel s = (XPSChannel)sources.get(child.guid);
					if (s != null)
					{
						child.updatePubDate(s);
					}
				}
				
				// add banner channel as channel
				if (child.bannerLink != null && child.bannerLink.length() > 0)
				{
					XPSChannel c = new XPSChannel(IXData.TMP_DATA_ID);
					c.setParentId(XPSChannel.ID_BANNER);
					c.guid = d.getGuid() + "_banner";
					c.link = child.bannerLink;
					// Banners sort after every parsed entry: with 5 parsed channels the first
					// banner gets 6 and the next gets 7.
					c.setSeq(result.size() + 1 + bannerChannels.size());
					
					bannerChannels.add(c);
				}
			}
			
			if (bannerChannels.size() > 0)
			{
				result.addAll(bannerChannels);
				bannerChannels.clear();
			}
			
			for (Iterator itr = cusForms.iterator(); itr.hasNext();)
			{
				HashMap attrs = (HashMap)itr.next();
				XPSForm f = new XPSForm(null);
				f.setAttributes(attrs);
				f.setSeq(seq++);
				f.setParentId(XPSChannel.CUSTOM_FORM_ID);
				result.add(f);
			}
			
			XLog.getLog().debug("update config save channels... " + result.size());
			int c = channel.updateChilds(result);
			if (c > 0)
			{
				ret = store.saveData(channel, XStore.FLAG_CHILDS);
			}
			
			if (ret == 0)
			{
				XLog.getLog().debug("Save channels OK.");
			}
		}
		
		if (ret == 0)
		{
			XLog.getLog().debug("download channel icons ...");
			StringBuilder sb = new StringBuilder(128);
			for (IXData d : channel.getChilds())
			{
				XPSData cd = (XPSData)d;
				// Icons are downloaded only for top-level channels; a failed download leaves the
				// icon as it was and does not change ret.
				if (XPSChannel.ID_ROOT == cd.getParentId() && cd.needDownloadIcon())
				{
					sb.append(XDataUtil.getDataCacheFdr(cd));
					sb.append(XDataUtil.getDataCacheFileName(cd));
					sb.append(".img");
					if (con.downloadFile(cd.getIconUrl(), sb.toString()))
					{
						cd.setIcon(sb.toString());
						store.saveDataFields(cd, "icon");
					}
					sb.delete(0, sb.length());
				}
			}
			
			XLog.getLog().debug("Apply channel config OK.");
		}
		
		return ret;
	}

	private int applyTemplate(String filename, XConnection con)
	{
		return 0;
	}
	
	private int applySkin(String filename, XConnection con)
	{
		String name = (String)props.get("name");
		// For the start-file entry, an existing file becomes the config's start file, and a zip
		// points it at the folder apply unzipped it into (cache path plus guid). Returns 0 even
		// when the file is missing.
		if (name != null && name.equalsIgnoreCase("skin-startfile"))
		{
			// apply start file
			File f = new File(filename);
			if (f.exists())
			{
				// check zip file
				if (filename.endsWith(".zip"))
					filename = XPSService.getInstance().getConfig().getCachePath() + props.get("guid");
				XPSService.getInstance().getConfig().setStartFile(filename);
			}
			return 0;
		}
		
		// Otherwise a skin.xml in the cache folder is moved to skin/skin.xml there, replacing any
		// earlier one; the result is 0 whatever renameTo reports.
		String path = XPSService.getInstance().getConfig().getCachePath() + "skin.xml";
		File fd = new File(path);
		if (fd.exists())
		{
			StringBuilder sb = new StringBuilder(256);

			sb.append(XPSService.getInstance().getConfig().getCachePath());
			sb.append("skin");
			sb.append(File.separatorChar);
			sb.append("skin.xml");
			File n = new File(sb.toString());
			if (n.exists())
				n.delete();
			n.getParentFile().mkdirs();
			fd.renameTo(n);
		}
		return 0;
	}
	
	public int apply(XConnection con)
	{
		// Without wait-apply nothing is pending, and applied is left unchanged.
		if (props.get("wait-apply") == null)
			return 0;
		
		applied = true;

		int rc = 0;
		String id = (String)props.get("guid");
		// Without a guid the file counts as applied, but wait-apply stays set.
		if (id == null)
			return rc;
		
		String filename = XPSService.getInstance().getConfig().getCachePath();
		filename += props.get("filename");
		// Both the downloaded file and the folder a zip would be unzipped into must lie inside the
		// cache folder.
		if (!isInCachePath(filename) || !isInCachePath(XPSService.getInstance().getConfig().getCachePath() + id))
		{
			XLog.getLog().error("ui-file invalid filename:" + props.toString());
			return 65537;
		}
		// The zip is unzipped to cache path plus guid before dispatch; the handlers still receive
		// the zip's own path.
		if (filename.endsWith(".zip"))
		{
			// unzip file
			XZip.unzipFileTo(filename, XPSService.getInstance().getConfig().getCachePath() + id);
		}
		
		if (id.equals("channel"))
		{
			rc = applyChannelConfig(filename, con);
		}
		else if (id.equals("template"))
		{
			rc = applyTemplate(filename, con);
		}
		else if (id.equals("skin"))
		{
			rc = applySkin(filename, con);
		}
		
		// wait-apply is kept on failure, so a later apply tries this file again.
		if (rc == 0)
		{
			props.remove("wait-apply");
			XPSService.getInstance().getConfig().saveUIFiles();
		}
		
		return rc;
	}
	
	public HashMap getProps() {
		return props;
	}

	public boolean isApplied() {
		return applied;
	}

	public void setProps(HashMap props) {
		this.applied = false;
		this.props = props;
	}

	public void setSources(HashMap sources) {
		this.sources = sources;
	}

	public int update(XConnection con)
	{
		int rc = 0;
		
		String lastDate = (String)props.get("lastdate");
		String updateTime = (String)props.get("updatetime");
		
		if (lastDate == null)
		{
			XLog.getLog().error("ui-file no lastdate:" + props.toString());
			rc = 65537;
			return rc;
		}
		
		// A lastdate equal to the recorded updatetime means this version is already downloaded.
		if (updateTime != null && updateTime.equals(lastDate))
			return rc;
		
		String url = (String)props.get("url");
		if (url == null || url.length() < 5)
		{
			XLog.getLog().error("ui-file no url:" + props.toString());
			rc = 65540;
			return rc;
		}
		
		StringBuilder sb = new StringBuilder(256);
		
		sb.append(XPSService.getInstance().getConfig().getCachePath());
		String filename = (String)props.get("name");
		sb.append(filename);
		
		if (filename.indexOf('.') <= 0)
		{
			int p = url.lastIndexOf('.');
			if (p > 0 && url.length() - p < 5)
			{
				sb.append(url.substring(p).toLowerCase());
			}
			else
			{
				sb.append(".xml");
			}
		}
		
		if (!isInCachePath(sb.toString()))
		{
			XLog.getLog().error("ui-file invalid name:" + props.toString());
			rc = 65540;
			return rc;
		}
		
		if (con.downloadFile(url, sb.toString()))
		{
			// Recording lastdate as updatetime makes the next update with the same lastdate return
			// early; filename keeps only the part after the last separator.
			props.put("updatetime", lastDate);
			
			int p = sb.lastIndexOf(File.separator);
			filename = sb.substring(p + 1);
			props.put("filename", filename);
			props.put("wait-apply", "1");
			
			XPSService.getInstance().getConfig().saveUIFiles();
			rc = 0;
		}
		else
		{
			// On a failed download, props are left unchanged and the connection's result code is
			// returned.
			rc = con.result;
		}
		
		return rc;
	}

	/**
	 * Merges the new values in, keeping keys such as updatetime and wait-apply unless values
	 * replaces them.
	 */
	public void updateProps(HashMap values)
	{
		if (this.props == null)
			this.props = values;
		else
			this.props.putAll(values);
	}

	
	/**
	 * Marks a cached copy, found by the same path rule as update, for apply without downloading;
	 * returns false when no usable copy exists.
	 */
	public boolean useOffline()
	{
		boolean ret = false;
		String url = (String)props.get("url");
		if (url == null || url.length() < 5)
		{
			XLog.getLog().error("ui-file no url:" + props.toString());
			return false;
		}
		
		StringBuilder sb = new StringBuilder(256);
		
		sb.append(XPSService.getInstance().getConfig().getCachePath());
		String filename = (String)props.get("name");
		sb.append(filename);
		
		if (filename.indexOf('.') <= 0)
		{
			int p = url.lastIndexOf('.');
			if (p > 0 && url.length() - p < 5)
			{
				sb.append(url.substring(p).toLowerCase());
			}
			else
			{
				sb.append(".xml");
			}
		}
		
		filename = sb.toString();
		if (!isInCachePath(filename))
		{
			XLog.getLog().error("ui-file invalid name:" + props.toString());
			return false;
		}
		File f = new File(filename);
		if (!f.exists())
		{
			if (filename.endsWith(".zip"))
			{
				// an unzipped folder is enough
				if (new File(XPSService.getInstance().getConfig().getCachePath() + props.get("guid")).exists())
				{
					// The suffix is cut so that filename names the folder: "skin.zip" becomes
					// "skin", which apply then uses without unzipping again.
					filename = filename.substring(0, filename.length() - 4);
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		
		// The cached copy is taken as current, so updatetime is set to lastdate just as a download
		// would set it.
		props.put("updatetime", props.get("lastdate"));
		int p = sb.lastIndexOf(File.separator);
		filename = filename.substring(p + 1);
		props.put("filename", filename);
		props.put("wait-apply", "1");
		ret = true;
		
		return ret;
	}
	
}
