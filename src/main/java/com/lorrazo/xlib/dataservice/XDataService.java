/*
 * Keeps one shared service, reachable through getInstance, holding the app context, an XConfig
 * built in init and an XStore created on first use. The shared instance is set by the first init
 * call. init must run before getConfig, installOfflineData or clearCache, because they read
 * mContext and mConfig directly. installOfflineData and clearCache both work on the config's cache
 * path.
 */
package com.lorrazo.xlib.dataservice;

import android.content.Context;
import android.content.res.AssetManager;

import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Holds the context, config and store of the app. A subclass sets mInstance and may replace
 * mConfig with its own config.
 */
public class XDataService {
	/**
	 * Stays null until some init call runs. Init calls on later instances leave it pointing at the
	 * first one.
	 */
	protected static XDataService mInstance = null;

	protected Context mContext = null;
	protected XConfig mConfig = null;
	protected XStore mStore = null;
	private boolean online = false;

	public static XDataService getInstance() {
		return mInstance;
	}

	public void init(Context context) {
		if (mInstance == null) {
			mInstance = this;
		}
		mContext = context;
		XDevice.getInstance().init(context);
		mConfig = new XConfig(context);
	}

	public Context getContext() {
		return mContext;
	}

	public XConfig getConfig() {
		return mConfig;
	}

	/**
	 * Synchronized so that two first callers cannot each create a store.
	 */
	public synchronized XStore getStore() {
		if (mStore == null) {
			mStore = new XStore();
		}
		return mStore;
	}

	/**
	 * Copies the files shipped in assets/offline/ (e.g. index.xml and the ui files it names) into
	 * the cache path. True if any file was installed.
	 */
	public boolean installOfflineData() {
		boolean ret = false;
		try {
			AssetManager assets = mContext.getAssets();
			String cachePath = getConfig().getCachePath();
			byte[] buffer = new byte[4096];
			for (String name : assets.list("offline")) {
				InputStream in = assets.open("offline/" + name);
				// The name is appended to the cache path with no separator added, and an existing
				// file of that name is overwritten.
				FileOutputStream out = new FileOutputStream(cachePath + name);
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				// Set after each copied file, so an exception part way through still returns true
				// if earlier files were copied.
				ret = true;
			}
		} catch (Exception e) {
			XLog.getLog().error("XDataService.installOfflineData error: ", e);
		}
		return ret;
	}

	/**
	 * Deletes everything in the cache path.
	 */
	public void clearCache() {
		XDataUtil.deleteFolder(new File(getConfig().getCachePath()), false);
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
