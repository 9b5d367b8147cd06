/*
 * Holds per-app configuration: app code and group, derived storage and cache paths, device and
 * locale details, an HTTP user agent and query parameters, user credentials and a parsed XW token,
 * plus a string map persisted to xconfig.ini through XFileStore. Paths and the user agent are
 * built on first request and cached. AppCode and Group must therefore be set through loadConfig
 * before paths are asked for, and loadDeviceInfo should run before getConnectionUserAgent so
 * AppVersion is filled. loadConfig and clear reset the path caches.
 */
package com.lorrazo.xlib.dataservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class XConfig {

	public final static String PREFIX_RELATIVE_PATH = ":/";

	/**
	 * Values are strings keyed by name; setConfig saves the whole map on every change.
	 */
	protected HashMap mConfigs = null;
	
	protected Context mContext = null;

	public String AppCode = null;
	public String Group = null;

	String privateStorePath = null;
	String cachePath = null;
	String cacheBaseUrl = null;
	protected boolean mCacheInCard = false;
	
	public String DeviceId = null;
	public String AppLang = null;
	public String AppVersion = null;
	public String CodeVersion = null;
	String connectionUserAgent = null;
	public String ConnectionAddOnsParams = null;
	
	String userName = null;
	String userPass = null;
	String basicAuth = null;
	String userToken = null;
	String xwToken = null;
	long xwTokenExpiredTime = 0;
	
	/**
	 * Set by setXWtoken when a token arrives with no user token; clear then keeps the credentials.
	 */
	boolean singleSignOn = false;

	public XConfig(Context context) {
		super();
		mContext = context;
		mConfigs = new HashMap(24);
	}
	
	
	public void clear() {
		Group = null;
		privateStorePath = null;
		cachePath = null;
		cacheBaseUrl = null;
		
		mConfigs.clear();

		// With single sign-on active, the user name, password and tokens survive clear.
		if (!singleSignOn) {
			this.userName = null;
			this.userPass = null;
			this.userToken = null;
			this.xwToken = null;
		}
	}

	/**
	 * AppLang is language and country joined by a dash and lowercased, e.g. en and US give en-us.
	 * A missing package falls back to version 1.0, and CodeVersion stays null when
	 * Res.string.code_version is 0.
	 */
	public void loadDeviceInfo() {
		XDevice.getInstance().loadDeviceInfo(mContext);

		// Get Device Id
		this.DeviceId = XDevice.getInstance().getDeviceId();
		
		// Get App Lang
		this.AppLang = new StringBuilder(8).append(Locale.getDefault().getLanguage()).append('-').append(Locale.getDefault().getCountry()).toString().toLowerCase();

		// Get App Version
		try {
			PackageInfo packageinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			this.AppVersion = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			this.AppVersion = "1.0";
			XLog.getLog().error("XConfig loadDeviceInfo get app version error: ", e);
		}
		if (Res.string.code_version != 0) {
			this.CodeVersion = mContext.getString(Res.string.code_version);
		} else {
			this.CodeVersion = null;
		}
	}

	/**
	 * Refreshes AppLang, then builds lang=...&screen_size=...&platform=...&appcode=... from
	 * AppLang, XDevice and AppCode.
	 */
	public void setConnectionAddOnsParams() {

		// Get App Lang
		this.AppLang = new StringBuilder(8).append(Locale.getDefault().getLanguage()).append('-').append(Locale.getDefault().getCountry()).toString().toLowerCase();
		
		StringBuilder str = new StringBuilder(256);
		
		str.append("lang=");
		str.append(this.AppLang);
		
		str.append("&screen_size=");
		str.append(XDevice.getInstance().getScreenSize());
		
		str.append("&platform=");
		str.append(XDevice.getInstance().getOsName());
		
		str.append("&appcode=");
		str.append(this.AppCode);
		
		this.ConnectionAddOnsParams = str.toString();
	}
	
	public String getConnectionUserAgent() {
		// Built once, including the wifi or wwan choice at that moment, as name/version
		// (os;osversion;screen;s;operator;network); resetConnectionUserAgent forces a rebuild.
		if (connectionUserAgent == null) {
			XDevice dev = XDevice.getInstance();
			StringBuilder strbUA = new StringBuilder(128);
			
			strbUA.append(dev.getDeviceName());
			strbUA.append('/');
			strbUA.append(this.AppVersion);
			
			strbUA.append(" (");
			
			strbUA.append(dev.getOsName());
			strbUA.append(';');
			strbUA.append(dev.getOsVersion());
			
			strbUA.append(';');
			strbUA.append(dev.getScreenSize());
			
			strbUA.append(";s;");
			strbUA.append(dev.getNetworkOperator());

			strbUA.append(';');
			if (dev.isWiFiAvailable()) {
				strbUA.append("wifi");
			} else {
				strbUA.append("wwan");
			}

			strbUA.append(')');

			connectionUserAgent = strbUA.toString();
		}
		
		return connectionUserAgent;
	}

	public void resetConnectionUserAgent() {
		this.connectionUserAgent = null;
	}
	
	public String getUserName() {
		return this.userName;
	}
	
	public void setUserName(String user) {
		this.userName = user;
		// Changing the name or password discards the cached basic auth so that setBasicAuth
		// recomputes it.
		basicAuth = null;
	}
	
	public String getUserPass() {
		return this.userPass;
	}
	
	public void setUserPass(String mPass) {
		this.userPass = mPass;
		basicAuth = null;
	}
	
	public String getUserToken() {
		return this.userToken;
	}
	
	public void setUserToken(String mToken) {
		// Clearing the XW token first also resets its expiry and turns single sign-on off.
		setXWtoken(null);
		this.userToken = mToken;
	}
	
	public String getXWtoken() {
		return this.xwToken;
	}

	public boolean isSingleSignOn() {
		return singleSignOn;
	}
	
	public boolean isXWtokenExpired() {
		// An expiry of 0 means none is known, so the token never counts as expired; otherwise it
		// expires once the current time reaches the stored millisecond value.
		return (xwTokenExpiredTime > 0 
				&& (xwTokenExpiredTime - System.currentTimeMillis()) < 1L);
	}
	
	public void setXWtoken(String mToken) {
		// Every call starts from an empty state; null or empty input leaves the token cleared.
		xwTokenExpiredTime = 0;
		xwToken = null;
		singleSignOn = false;

		if (mToken != null && mToken.length() > 0) {
			if (userToken == null || userToken.length() <= 0) {
				singleSignOn = true;
			}
			StringBuilder str = new StringBuilder(256);
			StringTokenizer strt = new StringTokenizer(mToken, "&");
			while (strt.hasMoreTokens()) {
				String attr = strt.nextToken();
				int idx = attr.lastIndexOf('=');
				// Pairs come from splitting on '&'; a pair without '=' or with nothing after its
				// last '=' is dropped.
				if (idx < 0 || idx + 1 >= attr.length()) {
					continue;
				}
				
				if (attr.startsWith("tokenexpired=")) {
					long tTokenExpiredTime = Long.parseLong(attr.substring(idx+1));
					if (tTokenExpiredTime > 0) {
						// tokenexpired carries seconds to live. The expiry is set 10 seconds early
						// and rewritten as an absolute XWtokenExpired in epoch seconds, e.g.
						// tokenexpired=3600 at time T ms gives T + 3,590,000 ms. A non-numeric
						// value throws NumberFormatException.
						xwTokenExpiredTime = (tTokenExpiredTime - 10) * 1000L + System.currentTimeMillis();
						if (str.length() > 0) {
							str.append("&");
						}
						str.append("XWtokenExpired=" + (xwTokenExpiredTime/1000));
					}
					
				} else if (attr.startsWith("XWtokenExpired=")) {
					// XWtokenExpired is already in absolute epoch seconds; it is converted to
					// milliseconds and kept as given.
					xwTokenExpiredTime = Long.parseLong(attr.substring(15)) * 1000L;
					if (str.length() > 0) {
						str.append("&");
					}
					str.append(attr);
					
				} else {
					if (str.length() > 0) {
						str.append("&");
					}
					str.append(attr);
					
					if (singleSignOn) {
						// In single sign-on mode the token supplies the user token and, through
						// setUserName, the user name.
						if (attr.startsWith("XWtoken=")) {
							userToken = attr.substring(8);
							
						} else if (attr.startsWith("login_Account=")) {
							setUserName(attr.substring(14));
						}
					}
				}
			}
			
			this.xwToken = str.toString();
			
			XLog.getLog().debug("XWtoken set, length: " + str.length());
		}
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public void setGroup(String group) {
		this.Group = group;
	}
	
	public String getGroup() {
		return Group;
	}
	
	public void load() {
		XFileStore store = new XFileStore("xconfig.ini");
		store.loadFromFile(mConfigs);
	}
	
	public void loadConfig(String appCode) {
		this.AppCode = appCode;
		this.Group = null;
		// The path caches are cleared so they are rebuilt for the new app code and group.
		privateStorePath = null;
		cachePath = null;
		cacheBaseUrl = null;

		load();		
	}

	public void loadConfig(String appCode, String group) {
		this.AppCode = appCode;
		this.Group = group;
		privateStorePath = null;
		cachePath = null;
		cacheBaseUrl = null;

		load();
	}

	public void saveConfig(String key, String value) {
		save(false);
	}
	
	public void save() {
		save(true);
	}
	
	public void save(boolean immediately) {
		XFileStore store = new XFileStore("xconfig.ini");
		store.saveToFile(mConfigs);
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public String getPrivateStorePath() {
		if (privateStorePath == null) {
			StringBuilder path = new StringBuilder(256);
			// Yields filesDir/AppCode/ or filesDir/AppCode/Group/, always with a trailing
			// separator.
			path.append(mContext.getFilesDir().getPath());
			path.append(File.separator);
			path.append(AppCode);
			path.append(File.separator);
			if (Group != null) {
				path.append(Group);
				path.append(File.separator);
			}

			privateStorePath = path.toString(); 
		}
		
		return privateStorePath;
	}
	
	public String getCacheBaseUrl(){
		if (cacheBaseUrl == null) {
			cacheBaseUrl = "file://" + getCachePath();
		}
		
		return cacheBaseUrl;
	}
	
	public String getCachePath() {
		if (cachePath == null) {
			StringBuilder path = new StringBuilder(256);

			File externStoragePath = Environment.getExternalStorageDirectory();
			XLog.getLog().info(Environment.getExternalStorageState());
			// With mounted external storage the cache sits under its lorrazo/AppCode folder and
			// mCacheInCard is true. Otherwise the app cache directory is used, without AppCode.
			// The group folder is added in both cases.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && externStoragePath != null 
					&& externStoragePath.exists()) {
				mCacheInCard = true;
				path.append(externStoragePath.getAbsolutePath());
				path.append(File.separator);
				path.append("lorrazo");
				path.append(File.separator);
				path.append(AppCode);
			} else {
				mCacheInCard = false;
				path.append(mContext.getCacheDir().getPath());
			}
			if (Group != null) {
				path.append(File.separator);
				path.append(Group);
			}

			File filePath = new File(path.toString());
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			// The separator is added after mkdirs, so callers get a path ready for appending file
			// names.
			path.append(File.separator);
			cachePath = path.toString();
			XLog.getLog().info("Cache in: " + cachePath);
		}
		
		return cachePath;
	}
	
	public String getCacheRelativePath(String path) {
		String privatePath = getPrivateStorePath();
		// Only a path under the private store path is shortened; any other path comes back
		// unchanged.
		if (path.startsWith(privatePath)) {
			path = path.substring(privatePath.length());
		}
		
		return path;
	}

	public int getIntConfig(String key, int defValue) {
		String value = (String) mConfigs.get(key);
		if (value != null && value.length() > 0) {
			// Missing or empty values give defValue; a non-numeric value throws
			// NumberFormatException.
			return Integer.parseInt(value);
		} 
		
		return defValue;
	}
	
	public String getStrConfig(String key) {
		return (String) mConfigs.get(key);
	}
	
	public boolean setConfig(String key, int value) {
		String sValue = String.valueOf(value);
		
		mConfigs.put(key, sValue);

		saveConfig(key, sValue);
		
		return true;
	}
	
	public boolean setConfig(String key, String value) {
		if (value == null) {
			mConfigs.remove(key);
		} else {
			mConfigs.put(key, value);
		}

		saveConfig(key, value);
		
		return true;
	}
	
	public String getBasicAuth() {
		return basicAuth;
	}
	
	public void setBasicAuth() {
		// Built once per name or password change as the user name, a colon and the MD5 digest of
		// the password, Base64-encoded behind "Basic ". Nothing is built without a user name.
		if (basicAuth == null && userName != null) {
			StringBuilder sb = new StringBuilder(128);
			sb.append(userName);
			sb.append(':');
			sb.append(XCoder.getInstance().getMD5(userPass));
			basicAuth = "Basic " + XCoder.getInstance().base64Encode(sb.toString());
		}
	}
	
}
