/*
 * Manages service configuration on top of XConfig. It seeds values from the bundled
 * XPS_default.xml asset, overlays per-install settings from xps.ini in the app files directory,
 * and merges maps passed to setConfigs. initGlobal must run first: it clears state, loads the
 * defaults, notes whether they fixed a group, then loads xps.ini and reapplies that group. UI file
 * metadata lives in uiFiles, which is lazily read from and written to uifiles.xml under the cache
 * path, while parsed skin data is cached in uiSkin until reloadUIConfig drops it.
 */
package com.lorrazo.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 服务配置管理
 */
public class XPSConfig extends XConfig
{
	/**
	 * Values stored under "download-image"; DOWNLOAD_ANY is what getDownloadImage returns when
	 * nothing is stored.
	 */
	public final static int DOWNLOAD_ANY = 0;
	public final static int DOWNLOAD_WIFI = 1;
	public final static int DOWNLOAD_NO = 2;
	/**
	 * List of per-file property maps; null until getUIFiles reads the cache file or mergeUIFiles
	 * rebuilds it.
	 */
	private ArrayList uiFiles;
	/**
	 * Filled from the comma-separated "accountlist" in xps.ini; stays null if that key was never
	 * loaded.
	 */
	private ArrayList accountList;
	private String lastUser;
	private XUiSkin uiSkin;
	private boolean autoLogin;
	/**
	 * Makes initGlobal load only once until clear resets it.
	 */
	private boolean globalInitialized;
	/**
	 * True when the default asset supplied a non-empty group; that group then wins over xps.ini
	 * and needInputGroup returns false.
	 */
	private boolean groupCustom = false;

	public XPSConfig(Context context)
	{
		super(context);
	}

	protected boolean isEmpty()
	{
		// A config holding only "group" still counts as empty, so a group by itself is not treated
		// as loaded configuration.
		return mConfigs.isEmpty() || (1 == mConfigs.size() && mConfigs.containsKey("group"));
	}

	private boolean isCodeVersionOutdated()
	{
		// Compares dot-separated numeric parts of CodeVersion with "codeversion" from left to
		// right. Local 1.2 against remote 1.2.1 gives true because the local side runs out of
		// parts. Local 1.3 against 1.2.9 stops at 3 > 2 and gives false. Missing or empty values
		// give false.
		String upgradable = getStrConfig("codeversion");
		if (CodeVersion != null && upgradable != null && CodeVersion.length() > 0 && upgradable.length() > 0)
		{
			String[] localVer = CodeVersion.split("\\.");
			String[] remoteVer = upgradable.split("\\.");

			for (int i = 0, local, remote; i < remoteVer.length; ++i)
			{
				if (localVer.length <= i)
				{
					return true;
				}

				local = Integer.valueOf(localVer[i]);
				remote = Integer.valueOf(remoteVer[i]);
				if (local < remote)
				{
					return true;
				}
				else if (local > remote)
				{
					// The first local part that is greater decides that local is newer, so later
					// parts are not looked at.
					break;
				}
			}
		}

		return false;
	}

	private boolean isAppVersionOutdated()
	{
		// Same part-by-part rule as isCodeVersionOutdated, applied to AppVersion and the "version"
		// value.
		String upgradable = getStrConfig("version");
		if (AppVersion != null && upgradable != null && AppVersion.length() > 0 && upgradable.length() > 0)
		{
			String[] localVer = AppVersion.split("\\.");
			String[] remoteVer = upgradable.split("\\.");

			for (int i = 0, local, remote; i < remoteVer.length; ++i)
			{
				if (localVer.length <= i)
				{
					return true;
				}

				local = Integer.valueOf(localVer[i]);
				remote = Integer.valueOf(remoteVer[i]);
				if (local < remote)
				{
					return true;
				}
				else if (local > remote)
				{
					break;
				}
			}
		}

		return false;
	}

	@Override
	public void clear()
	{
		super.clear();
		// Resetting the flag lets the next initGlobal reload defaults and settings.
		globalInitialized = false;
	}
	
	public boolean setConfigs(HashMap cfg)
	{
		if (cfg != null)
		{
			XLog.getLog().debug("set configs size: " + cfg.size());
			ArrayList remoteUIFiles = null;

			// Each value is copied into mConfigs as a String, except "ui-files", which is held for
			// merging, and "group", which goes through setGroup. A non-String value under any
			// other key throws ClassCastException.
			for (String name : (Set<String>) cfg.keySet())
			{
				Object value = cfg.get(name);
				if ("ui-files".equals(name))
				{
					remoteUIFiles = (ArrayList) value;
					continue;
				}
				else if ("group".equals(name))
				{
					setGroup((String) value);
				}
				else
				{
					mConfigs.put(name, (String) value);
				}
			}

			if (remoteUIFiles != null)
			{
				// mergeUIFiles empties the list it is given, so the caller's "ui-files" list is
				// cleared.
				mergeUIFiles(remoteUIFiles);
			}

			// getStartType defaults to -1, so a missing or non-positive starttype also discards
			// any startfile.
			if (getStartType() <= 0)
			{
				// 无效配置,清除
				mConfigs.remove("startfile");
			}
			
			return true;
		}
		return false;
	}

	/**
	 * 判断是否需要手动输入groupid
	 */
	public boolean needInputGroup()
	{
		// Input is needed only when the group is not fixed by defaults and either no group is set
		// or auto-login is off.
		if (!groupCustom)
		{
			String group = getGroup();
			if (group == null || group.length() <= 0 || !isAutoLogin())
			{
				return true;
			}
		}

		return false;
	}

	public boolean initGlobal()
	{
		if (!globalInitialized)
		{
			// 清除所有配置
			clear();
			globalInitialized = true;
			// Starts from false so auto-login stays off unless xps.ini sets autologin.
			autoLogin = false;

			// 加载默认配置
			XPSXmlParser parser = new XPSXmlParser();
			AssetManager am = mContext.getAssets();
			try
			{
				HashMap cfg = new HashMap(8);
				parser.parseConfig(am.open("XPS_default.xml"), cfg, null);
				setConfigs(cfg);
			}
			catch (IOException e)
			{
				XLog.getLog().error("XPS_default.xml error: ", e);
				// globalInitialized is already true here, so later calls return true without
				// retrying the asset.
				return false;
			}

			// Captured before loadSettings, because loadSettings may replace the group from
			// xps.ini.
			String group = getGroup();
			if (group != null && group.length() > 0)
			{
				groupCustom = true;
			}

			// 加载自定义设置
			loadSettings();

			// 默认配置中的groupid不被自定义设置覆盖
			if (groupCustom)
			{
				setGroup(group);
			}
		}

		return true;
	}

	/**
	 * 包含ui文件列表的相关信息
	 */
	public ArrayList<HashMap> getUIFiles()
	{
		// Reads the list once with ObjectInputStream. A missing file or a failed read returns null
		// and leaves uiFiles null, so the next call tries again.
		if (uiFiles == null)
		{
			String filename = getCachePath() + "uifiles.xml";
			FileInputStream input = null;
			try
			{
				File file = new File(filename);
				if (!file.exists())
				{
					return uiFiles;
				}
				input = new FileInputStream(file);
				ObjectInputStream objInput = new ObjectInputStream(input);
				uiFiles = (ArrayList) objInput.readObject();
				objInput.close();
				input.close();
				input = null;
			}
			catch (Exception e)
			{
				XLog.getLog().error("getUIFiles error:", e);
			}
			finally
			{
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		return uiFiles;
	}

	public void saveUIFiles()
	{
		// Writes uiFiles, even when it is null, with ObjectOutputStream; failures are only logged.
		String filename = getCachePath() + "uifiles.xml";
		FileOutputStream output = null;
		try
		{
			output = new FileOutputStream(filename);
			ObjectOutputStream objOutput = new ObjectOutputStream(output);
			objOutput.writeObject(uiFiles);
			objOutput.flush();
			objOutput.close();
			output.close();
			output = null;
		}
		catch (Exception e)
		{
			XLog.getLog().error("saveUIFiles error:", e);
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public String getUiTemplateFilePath(String deviceName, String templateName, int minu)
	{
		// Prefers a versioned file, then the plain one. Device "pad", template "list" and minu 3
		// try template/pad-list.3.ui, then template/pad-list.ui, and return null if neither
		// exists. When both names are equal the "-list" part is left out.
		String filepath = null;
		StringBuilder filename = new StringBuilder(256);
		filename.append(getCachePath());
		filename.append("template");
		filename.append(File.separator);
		filename.append(deviceName);
		if (!deviceName.equals(templateName))
		{
			filename.append('-');
			filename.append(templateName);
		}
		// Taken before the version suffix is appended, so it is the unversioned fallback path.
		filepath = filename + ".ui";
		filename.append("." + minu);
		filename.append(".ui");
		File file = new File(filename.toString());
		if (!file.exists())
		{
			file = new File(filepath);
			filepath = file.exists() ? filepath : null;
		}
		else
		{
			filepath = filename.toString();
		}

		return filepath;
	}

	/**
	 * 获取皮肤内容
	 */
	public XUiSkin getUiSkin(String name)
	{
		if (name == null)
		{
			return null;
		}

		// 填充背景图片
		if (uiSkin == null)
		{
			String dir = getCachePath() + "skin/";
			String filename = dir + "skin.xml";
			HashMap skin = new HashMap(16);
			new XPSXmlParser().parseSkin(filename, skin);
			uiSkin = new XUiSkin(skin);
			dir = getCachePath() + "skin/";
			HashMap item;
			Object img;
			ArrayList parents = new ArrayList(32);
			parents.addAll(skin.values());
			while (parents.size() > 0)
			{
				item = (HashMap) parents.get(parents.size() - 1);
				parents.remove(parents.size() - 1);
				for (String key : (Set<String>) item.keySet())
				{
					img = item.get(key);
					if (img != null)
					{
						if (img instanceof String)
						{
							if (((String) img).startsWith("images/"))
							{
								item.put(key, dir + img);
							}
						}
						else if (img instanceof HashMap)
						{
							parents.add(img);
						}
					}
				}
			}
			XLog.getLog().debug("ui skin: " + uiSkin);
		}

		return uiSkin.getContainer(name);
	}

	/**
	 * 是否有新版本程序
	 */
	public boolean hasUpgrade()
	{
		// Any non-zero upgradetype together with an older app version offers an upgrade.
		return (getIntConfig("upgradetype", 0) != 0) && isAppVersionOutdated();
	}

	/**
	 * 是否强制升级(不想升级,也要升级)
	 */
	public boolean needUpgradeApp()
	{
		// An outdated code version forces an upgrade whatever upgradetype is; otherwise an upgrade
		// is forced only for upgradetype 2 with an outdated app version.
		return isCodeVersionOutdated() || (2 == getIntConfig("upgradetype", 0) && isAppVersionOutdated())
		;
	}

	/**
	 * 启动状态
	 * <=0或null(不处理)
	 */
	public int getStartType()
	{
		return getIntConfig("starttype", -1);
	}

	/**
	 * 需要定位的文件名
	 */
	public String getStartFile()
	{
		return getStrConfig("startfile");
	}

	public void setStartFile(String file)
	{
		setConfig("startfile", file);
	}

	/**
	 * Drops the parsed skin, so the next getUiSkin reads the applied skin files again.
	 */
	public void reloadUIConfig()
	{
		uiSkin = null;
	}

	/**
	 * 合并原有信息和新的ui配置文件
	 * @param remoteUIFiles 远程下来的ui文件列表
	 */
	private void mergeUIFiles(ArrayList remoteUIFiles)
	{
		if (remoteUIFiles != null)
		{
			// Existing entries are indexed by "name" as XPSUIFile objects; if a name repeats, the
			// later entry wins.
			HashMap localUIFile = null;
			ArrayList localUIFiles = getUIFiles();
			if (localUIFiles != null && localUIFiles.size() > 0)
			{
				// 加载原来的ui文件信息
				localUIFile = new HashMap(localUIFiles.size());
				XPSUIFile item;
				for (HashMap map : (ArrayList<HashMap>) localUIFiles)
				{
					item = new XPSUIFile();
					item.setProps(map);
					localUIFile.put((String) map.get("name"), item);
				}
			}

			// 重新组织新的ui文件列表
			uiFiles = null;
			if (remoteUIFiles != null)
			{
				uiFiles = new ArrayList(remoteUIFiles.size());
				XPSUIFile oldUIFile;
				String key;
				// The result follows the remote order. Known names get the remote props applied
				// through updateProps, and new names are added as given. Local entries missing
				// from the remote list are dropped. Nothing is saved here; saveUIFiles persists
				// the result.
				for (HashMap remoteUIFile : (ArrayList<HashMap>) remoteUIFiles)
				{
					key = (String) remoteUIFile.get("name");
					if (localUIFile != null && localUIFile.containsKey(key))
					{
						oldUIFile = (XPSUIFile) localUIFile.get(key);
						oldUIFile.updateProps(remoteUIFile);
						uiFiles.add(oldUIFile.getProps());
					}
					else
					{
						uiFiles.add(remoteUIFile);
					}
				}

				remoteUIFiles.clear();
			}

			if (localUIFile != null)
			{
				localUIFile.clear();
			}
		}
		return;
	}

	/**
	 * 取得APPID
	 */
	public String getAppId()
	{
		String appid = getStrConfig("appid");
		// An appid of length 0 or 1 counts as missing, and the group is used instead.
		if (appid == null || appid.length() <= 1)
		{
			appid = getGroup();
		}
		return appid;
	}

	/**
	 * 登录方式
	 */
	public int getLoginType()
	{
		return getIntConfig("logintype", 0);
	}

	/**
	 * 登录表单
	 */
	public String getLoginForm()
	{
		return getStrConfig("loginform");
	}

	/**
	 * 设置当前城市
	 */
	public void setCity(String city)
	{
		setConfig("city", city);
	}

	/**
	 * 取得当前城市
	 */
	public String getCity()
	{
		return getStrConfig("city");
	}

	/**
	 * 设置图片下载模式
	 * @param value 下载模式
	 */
	public void setDownloadImage(int value)
	{
		setConfig("download-image", value);
	}

	/**
	 * 取得图片下载模式
	 */
	public int getDownloadImage()
	{
		return getIntConfig("download-image", DOWNLOAD_ANY);
	}

	/**
	 * 服务器上配置的升级文件路径
	 */
	public String getUpgradeUrl()
	{
		return (String) mConfigs.get("url-upgrade");
	}

	/**
	 * 服务器上配置的关于我们文件路径
	 */
	public String getAboutusUrl()
	{
		return (String) mConfigs.get("url-aboutus");
	}

	/**
	 * 服务器上配置的关于XPS文件路径
	 */
	public String getAboutxpsUrl()
	{
		return (String) mConfigs.get("url-aboutxps");
	}

	/**
	 * 服务器上配置的注册文件路径
	 */
	public String getApplyUrl()
	{
		return (String) mConfigs.get("url-apply");
	}

	/**
	 * 字体大小
	 */
	public int getFontSize()
	{
		return getIntConfig("fontsize", 17);
	}

	public void setFontSize(int size)
	{
		setConfig("fontsize", size);
	}

	/**
	 * 取得时间排序
	 */
	public boolean getSortByTime()
	{
		String sort = (String) mConfigs.get("sort-by-time");
		// An absent value means true; any stored value other than exactly "true" means false.
		return sort == null || sort.equals("true") ? true : false;
	}

	/**
	 * 设置时间排序
	 */
	public void setSortByTime(boolean time)
	{
		if (time)
		{
			setConfig("sort-by-time", "true");
		}
		else
		{
			setConfig("sort-by-time", "false");
		}
	}

	/**
	 * 升级提示文件
	 */
	public String getUpgradePrompt()
	{
		return getStrConfig("upgradeprompt");
	}

	/**
	 * 是否启动时同步远程数据
	 */
	public boolean isSyncOnStartup()
	{
		String sync = (String) mConfigs.get("sync-on-startup");
		// Same rule as getSortByTime: absent or "true" enables sync.
		return sync == null || sync.equals("true") ? true : false;
	}

	/**
	 * 设置启动时是否同步远程数据
	 */
	public void setSyncOnStartup(boolean is)
	{
		if (is)
		{
			setConfig("sync-on-startup", "true");
		}
		else
		{
			setConfig("sync-on-startup", "false");
		}
	}

	/**
	 * 设置自动登录
	 */
	public void setAutoLogin(boolean auto)
	{
		autoLogin = auto;
		// Persists at once, and saveSettings keeps the password only while autoLogin is true.
		saveSettings();
	}

	public boolean isAutoLogin()
	{
		return autoLogin;
	}

	/**
	 * 是否用户自定义的groupid
	 */
	public boolean isGroupCustom()
	{
		return groupCustom;
	}

	/**
	 * 加载自定义xps设置
	 */
	private void loadSettings()
	{
		StringBuilder filename = new StringBuilder(256);
		filename.append(mContext.getFilesDir().getPath());
		filename.append(File.separator);
		filename.append("xps.ini");
		Properties config = new Properties();

		try
		{
			// Any exception, including a missing xps.ini, is ignored, so whatever values were
			// already set stay in place. Each key is applied only if it is present.
			config.load(new FileInputStream(filename.toString()));
			if (config.size() > 0)
			{
				if (config.containsKey("group"))
				{
					setGroup(config.getProperty("group"));
				}
				if (config.containsKey("autologin"))
				{
					String auto = config.getProperty("autologin");
					autoLogin = "true".equalsIgnoreCase(auto) ? true : false;
				}
				if (config.containsKey("accountlist"))
				{
					// StringTokenizer skips empty tokens, so ",a,,b" gives [a, b].
					StringTokenizer token = new StringTokenizer(config.getProperty("accountlist"), ","); 
					int count = token.countTokens();
					accountList = new ArrayList(count);
					while (token.hasMoreTokens())
					{
						accountList.add(token.nextToken());
					}
				}
				if (config.containsKey("username"))
				{
					setUserName(config.getProperty("username"));
				}
				if (config.containsKey("userpass"))
				{
					// The stored password is decrypted with the device-and-app id as key, the same
					// key that saveSettings uses to encrypt it.
					setUserPass(XCoder.getInstance().decrypt(XDevice.getInstance().getDeviceIdWithApp(), config.getProperty("userpass")));
				}
				if (config.containsKey("lastuser"))
				{
					lastUser = config.getProperty("lastuser");
				}
			}
		}
		catch (Exception e)
		{
			// 忽略
		}
		return;
	}

	/**
	 * 保存自定义的xps设置
	 */
	private void saveSettings()
	{
		StringBuilder builder = new StringBuilder(256);
		Properties config = new Properties();
		FileOutputStream output = null;
		if (getGroup() != null)
		{
			config.setProperty("group", getGroup());
		}

		config.setProperty("autologin", String.valueOf(autoLogin));

		String appid;
		// The current account goes first in accountlist: the user name when the group is custom,
		// otherwise the group. Appid "u2" with list [u1, u2, u3] is saved as "u2,u1,u3". Only the
		// file gets this order; accountList in memory is unchanged.
		if (groupCustom)
		{
			appid = getUserName();
		}
		else
		{
			appid = getGroup();
		}

		if (appid != null)
		{
			builder.append(appid);
		}
		if (accountList != null)
		{
			for (int i = 0; i < accountList.size(); ++i)
			{
				if (!accountList.get(i).equals(appid))
				{
					if (builder.length() > 0)
					{
						builder.append(',');
					}
					builder.append(accountList.get(i));
				}
			}
		}
		config.setProperty("accountlist", builder.toString());
		if (lastUser != null)
		{
			config.setProperty("lastuser", lastUser);
		}
		if (getUserName() != null)
		{
			config.setProperty("username", getUserName());
		}
		// The builder is cleared so it can be reused for the file path.
		builder.delete(0, builder.length());
		// Properties are rebuilt from scratch and the file is truncated, so with auto-login off or
		// an empty password no userpass line remains in xps.ini.
		if (autoLogin)
		{
			String pass = getUserPass();
			if (pass != null && pass.length() > 0)
			{
				pass = XCoder.getInstance().encrypt(XDevice.getInstance().getDeviceIdWithApp(), getUserPass());
			}
			else
			{
				pass = null;
			}
			if (pass != null)
			{
				config.setProperty("userpass", pass);
			}
		}
		builder.append(mContext.getFilesDir().getPath());
		builder.append(File.separator);
		builder.append("xps.ini");
		try
		{
			output = new FileOutputStream(builder.toString());
			config.store(output, null);
			output.flush();
		}
		catch (Exception e)
		{
			XLog.getLog().error("XPSConfig.saveValues", e);
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
					output = null;
				}
				catch (IOException e)
				{
				}
			}
		}
		return;
	}

	/**
	 * 是否已经换了用户
	 */
	public boolean isUserChanged()
	{
		String user = getUserName();
		// Empty strings count as no user; the lastUser field itself is rewritten to null. The
		// result is true when exactly one side is null or the two names differ, and false when
		// both are null.
		if (user != null && user.length() <= 0)
		{
			user = null;
		}
		if (lastUser != null && lastUser.length() <= 0)
		{
			lastUser = null;
		}

		return user != lastUser && (user == null || lastUser == null || !user.equals(lastUser)) ? true : false;
	}

	/**
	 * 保存最后一次登陆的用户
	 */
	public void setLastUser(String user)
	{
		// An empty name is stored as null, matching the way isUserChanged compares.
		if (user != null && user.length() <= 0)
		{
			lastUser = null;
		}
		else
		{
			lastUser = user;
		}
		saveSettings();
	}

	/**
	 * 获取帐号列表
	 */
	public ArrayList getAccountList()
	{
		// Returns the live list, or null when xps.ini had no accountlist.
		return accountList;
	}
}
