/*
 * Shows the app's settings screen as a preference list. It copies values from the service config
 * into the default shared preferences and writes user changes back to the config through the
 * change listener. onCreate themes the window, seeds the preferences, inflates the XML, then adds
 * login, share and form categories depending on config. An ActivityDelegate handles the page, nav
 * bar, dialogs and keys. Clicks on the about, form, share and redirect entries open web channels,
 * forms or system chooser intents, and any config change makes finish broadcast a config-updated
 * action when the page closes.
 */
package com.lorrazo.xps.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareSession;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.XmlRes;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.base.NavBarHost;
import com.lorrazo.xps.util.ExternalOpener;
import com.lorrazo.xps.preference.LoginPreference;
import com.lorrazo.xps.preference.XPreference;
import com.lorrazo.xps.preference.XPreferenceCategory;

import java.net.URISyntaxException;
import java.util.List;

public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, NavBarHost {

	/**
	 * Set only in the branch of onCreate where the service is opened, so callers that can run
	 * before then check it for null.
	 */
	ActivityDelegate impl;

	/**
	 * Remembers the previous key so onKeyDown can detect the same key pressed twice in a row.
	 */
	int lastKeyCode = 0;

	/**
	 * Kept only when the share config has a non-messaging channel; share_ preference clicks read
	 * sessions from it.
	 */
	ShareManager shareManager = null;

	/**
	 * When true, finish sends the config-updated local broadcast; set by preference changes,
	 * relogin logout and openTargetOrRedirect.
	 */
	boolean configUpdated = false;

	/**
	 * Filled from the setting skin only when its URL is longer than one character; null means the
	 * redirect entry was removed.
	 */
	String loginRedirectUrl = null;

	/**
	 * Maps the list's current value to its display entry by index, for example values {"0","1"}
	 * with entries {"Small","Large"} and value "1" give "Large". Returns null for a non-list
	 * preference, for a null preference, when no value matches, or when anything throws (such as a
	 * null current value), so callers keep their existing summary.
	 */
	private static CharSequence getListPreferenceLabel(
			Preference _listPref) {
		try {
			if (_listPref instanceof ListPreference) {
				String value = ((ListPreference) _listPref).getValue();
				CharSequence label = null;
				CharSequence[] entrys = ((ListPreference) _listPref)
						.getEntries();
				CharSequence[] values = ((ListPreference) _listPref)
						.getEntryValues();

				for (int i = 0; i < values.length; i++) {
					if (value.equals((String) values[i])) {
						label = (String) entrys[i];
						break;
					}
				}

				return label;
			}
		} catch (Exception e) {

		}
		return null;
	}

	// Turns off auto login and goes back to the launch screen, asking the other screens to close.
	static void returnToLaunch(SettingActivity activity) {
		XPSService.getInstance().getConfig().setAutoLogin(false);
		Intent intent = new Intent(activity, Launch.class);
		// CLEAR_TOP brings an existing Launch in the task to the front and closes the activities
		// stacked above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		XLog.getLog().debug("Send close broadcast...");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("com.lorrazo.xps.TO_CLOSE"));
		// Cleared so the finish call below does not also send the config-updated broadcast.
		activity.configUpdated = false;
		activity.finish();
	}

	/**
	 * Appends the package versionName when the app_version string is empty or has no dot after its
	 * first character. If build_tag is set, it is added in parentheses: a resolved version V with
	 * tag "b" gives "V(b)".
	 */
	private String getVersionSummary() {
		StringBuffer strbuf;

		String version = getResources().getString(StringIds.app_version);
		// indexOf returning 0 counts as incomplete too, so a string that starts with a dot still
		// gets the package version appended.
		if (null == version || version.length() <= 0 || version.indexOf('.') <= 0) {
			try {
				PackageInfo packinfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				if (null != packinfo && null != packinfo.versionName) {
					if (null != version)
						version += packinfo.versionName;
					else
						version = packinfo.versionName;
				}

			} catch (PackageManager.NameNotFoundException e) {

			}
		}

		String buildTag = getResources().getString(StringIds.build_tag);
		if (null == buildTag || buildTag.length() <= 0)
			return version;
		strbuf = new StringBuffer(32);
		strbuf.append(version);
		strbuf.append('(');
		strbuf.append(buildTag);
		strbuf.append(')');
		return strbuf.toString();
	}

	/**
	 * The about_han and about_ent entries share one role. When about_han exists, it shows the
	 * version and about_ent shows the config group. When about_han has been removed (custom
	 * group), about_ent takes the about title and the version instead.
	 */
	private void updateSummaries() {
		Preference pref;

		pref = this.findPreference("about_han");
		if (null != pref) {
			pref.setSummary(getVersionSummary());
			pref = this.findPreference("about_ent");
			if (null != pref) {
				pref.setSummary(XPSService.getInstance().getConfig().getGroup());
			}
		} else {
			pref = this.findPreference("about_ent");
			if (null != pref) {
				pref.setTitle(getResources().getString(StringIds.about_prefix) + getResources().getString(StringIds.app_label));
				pref.setSummary(getVersionSummary());
			}
		}

		pref = this.findPreference("about_device");
		if (null != pref) {
			pref.setSummary(XDevice.getInstance().getDeviceId());
		}

		pref = this.findPreference("img_download");
		CharSequence summary = getListPreferenceLabel(pref);
		if (null != summary)
			pref.setSummary(summary);

		pref = this.findPreference("font_size");
		CharSequence summary2 = getListPreferenceLabel(pref);
		if (null != summary2) {
			pref.setSummary(summary2);
		}
	}

	/**
	 * Only acts when a non-empty user token exists. A x_target extra takes precedence over the
	 * login redirect URL, and configUpdated is set even when nothing is opened.
	 */
	public final void openTargetOrRedirect() {
		configUpdated = true;
		String usrtoken = XPSService.getInstance().getConfig().getUserToken();
		if (usrtoken != null && usrtoken.length() > 0) {
			if (getIntent().hasExtra("x_target")) {
				// x_target is a String, as push and XPSDataIntent send it: an intent URI or a URL.
				try {
					Intent jumptarget = Intent.parseUri(getIntent().getStringExtra("x_target"), 0);
					ExternalOpener.openIntent(this, jumptarget);
				} catch (URISyntaxException e) {
					XLog.getLog().error("x_target error: ", e);
				}
			} else {
				if (null != loginRedirectUrl) {
					XPSChannel chan = new XPSChannel();
					chan.uiType = XPSChannel.UITYPE_WEB;
					chan.link = loginRedirectUrl;
					XPSDataIntent intent = new XPSDataIntent(this, chan);
					intent.openForResult(this);
				}
			}
		}
	}

	public final void showTitledDialog(String message) {
		impl.showTitledDialog(message);
	}

	/**
	 * impl can be null here because onCreate calls finish before creating it when the service is
	 * not opened.
	 */
	public void finish() {
		if (null != impl)
			impl.finishPage();

		super.finish();
		// The broadcast goes out after super.finish, and only if something marked the config as
		// changed.
		if (configUpdated) {
			Intent intent = new Intent(Res.ACTION_CONFIG_UPDATED);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	@Override
	public ActivityDelegate getImpl() {
		return impl;
	}

	public void onCreate(Bundle savedInstanceState) {
		boolean complete = XPSService.getInstance().isOpened();
		XUiSkin settingSkin = null;

		// The theme must be applied before super.onCreate and before any view exists. Skin theme 1
		// selects the dark theme and any other value the light one. Without a skin, the manifest
		// theme stays.
		if (complete) {
			settingSkin = XPSService.getInstance().getConfig()
					.getUiSkin("Global/SettingProperty");
			if (null != settingSkin) {				
				int theme = settingSkin.getInt("theme");
				if (1 == theme)
					this.setTheme(android.R.style.Theme_Black_NoTitleBar);
				else
					this.setTheme(android.R.style.Theme_Light_NoTitleBar);
			}
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);		
		this
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);		
		// Without an opened service, the page hands off to Launch and closes without building any
		// preferences.
		if (!complete) {
			XLog.getLog().error("Service not opened!");			
			super.startActivity(new Intent(this, Launch.class));
			this.finish();
		} else {
			setContentView(LayoutRes.setting);
			XPSConfig config = XPSService.getInstance().getConfig();
			// Config values are written and committed before the XML is inflated, so the
			// preferences show the config's current values. The listener is registered only
			// afterwards, so these writes do not come back through onSharedPreferenceChanged.
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("login_groupnames", config.getGroup());
			edit.putString("img_download",
					String.valueOf(config.getDownloadImage()));
			edit.putString("font_size",
					String.valueOf(config.getFontSize()));
			edit.putBoolean("login_auto", config.isAutoLogin());
			edit.putBoolean("sych_start", config.isSyncOnStartup());
			edit.commit();		
			addPreferencesFromResource(XmlRes.setting);		
			impl = new ActivityDelegate(this, null);
			impl.initPage();
			impl.initNavBar();
			// A custom group shows an empty title. Login type 2 below overrides this with the
			// setting title.
			if (XPSService.getInstance().getConfig().isGroupCustom())
				impl.getNavBar().setTitle(null,
						0);
			else
				impl.getNavBar().setTitle(
						getResources().getString(
								StringIds.setting_title),
						0);

			impl	.getNavBar().setListener(new NavBarListener(this));
			// A logged-in user gets the Logout button.
			if (config.getUserToken() != null && config.getUserToken().length() > 0)
				impl.getNavBar().setButton(getResources().getString(StringIds.logout), 0);
			
			// Assumes the first top-level preference is the about category. Removing about_han
			// here, before updateSummaries runs, makes about_ent take the about title and version.
			if (XPSService.getInstance().getConfig().isGroupCustom()) {
				XPreferenceCategory category = (XPreferenceCategory) getPreferenceScreen()
						.getPreference(0);
				Preference entPref = category
						.findPreference("about_han");
				if (null != entPref) {
					category.removePreference(entPref);
				}
			}
						
			preferences.registerOnSharedPreferenceChangeListener(this);			
			updateSummaries();
			// Login type 1 adds a login category at order 0, so it sorts ahead of the form (4) and
			// share (5) categories. Its LoginPreference is keyed by the config's login form.
			if (1 == XPSService.getInstance().getConfig()
					.getLoginType()) {				
				XPreferenceCategory logingroup = new XPreferenceCategory(this,
						null);
				logingroup.setOrder(0);
				logingroup.setTitle(StringIds.login_category_title);
				getPreferenceScreen().addPreference(logingroup);				
				LoginPreference loginPref = new LoginPreference(this);
				loginPref.setKey(XPSService.getInstance().getConfig()
						.getLoginForm());
				logingroup.addPreference(loginPref);
			} else if (2 == XPSService.getInstance()
					.getConfig().getLoginType()) {				
				impl.getNavBar().setTitle(
						getResources().getString(
								StringIds.setting_title),
						0);
			}
			ShareManager manager = new ShareManager();
			manager.loadConfig(this);
			if (manager.hasNonMessagingChannel() == true) {
				this.shareManager = manager;
				List<Integer> plist = manager.getEnabledIds();
				XPreferenceCategory caty = new XPreferenceCategory(this,
						null);
				caty.setOrder(5);
				caty.setTitle(StringIds.share_category_title);
				getPreferenceScreen().addPreference(caty);
				// SMS and email are skipped here because they have fixed about_share_ entries.
				// Each other channel's key is "share_" plus its string resource id, and that id is
				// also its title; onPreferenceTreeClick parses the id back from the key.
				for (Integer pc : plist) {					
					if (StringIds.share_sms != pc.intValue()
							&& StringIds.share_email != pc.intValue()) {
						XPreference p = new XPreference(this, null);
						p.setKey("share_" + pc);
						p.setTitle(pc.intValue());
						ShareSession ses = manager.getSession(this, pc.intValue());
						if (null != ses && true == ses.isBound()) {
							p.setSummary(StringIds.share_bound);
						}
						else {
							p.setSummary(StringIds.share_unbound);
						}
						caty.addPreference(p);
					}
				}
			}

			// The forms of the user-setting area are listed as form_<guid>.
			List forms = XPSService.getInstance().getForms(XPSForm.TYPE_USER_SETTING);
			if (null != forms) {
				XPreferenceCategory formgroup = new XPreferenceCategory(this, null);
				formgroup.setOrder(4);
				formgroup.setTitle(StringIds.form_category_title);
				getPreferenceScreen().addPreference(formgroup);
				for (Object f : forms) {
					XPreference p = new XPreference(this, null);
					p.setKey("form_" + ((XPSForm) f).guid);
					p.setTitle(((XPSForm) f).title);
					formgroup.addPreference(p);
				}
			}
			
			// A relogin request only logs out when an XW token exists. The false argument is
			// passed through to userLogout unchanged.
			if (this.getIntent().getBooleanExtra("x_relogin", false) == true) {
				String xwt = config.getXWtoken();
				if(null != xwt && xwt.length() > 0) {
					XPSService.getInstance().userLogout(false);
					configUpdated = true;
				}
			}

			
			// Expects the inflated XML to contain an about_ category. The redirect entry stays
			// only when the setting skin supplies a URL longer than one character, titled by
			// loginRedirectTitle; otherwise it is removed.
			XPreferenceCategory base = (XPreferenceCategory) getPreferenceScreen()
					.findPreference("about_");
			Preference loginPref = base
					.findPreference("about_login_redirect");
			if (null != loginPref) {
				loginRedirectUrl = null;
				if (null != settingSkin) {
					String temp = settingSkin
							.getString("loginRedirectUrl");
					if (temp != null && temp.length() > 1) {
						loginRedirectUrl = temp;
						loginPref
								.setTitle(settingSkin
										.getString("loginRedirectTitle"));
					}
				}

				if (loginRedirectUrl == null)
					base.removePreference(loginPref);				
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The delegate gets the first chance to build the dialog; unknown ids fall through to the
		// framework.
		Dialog dlg = null;
		dlg = impl.createDialog(id);
		if (null != dlg)
			return dlg;
		return super.onCreateDialog(id);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing MENU or TAB twice in a row copies x.db from the private store path to the cache
		// path. The key is still recorded and passed on below.
		if (lastKeyCode == keyCode) {
			if (KeyEvent.KEYCODE_MENU == keyCode
					|| KeyEvent.KEYCODE_TAB == keyCode) {
				XStore.copyFile(XPSService.getInstance().getConfig()
						.getPrivateStorePath()
						+ "x.db", XPSService.getInstance().getConfig()
						.getCachePath()
						+ "x.db");
			}
		}
		lastKeyCode = keyCode;
		// Keys the delegate declines are consumed with false and never reach the default handling.
		if (impl.canHandleKey(keyCode)) {
			return super.onKeyDown(keyCode, event);
		}
		return false;

	}

	protected void onPause() {
		impl.reportPause();
		super.onPause();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = null;
		if (null != preference) {
			key = preference.getKey();
			// about_ent opens the company's about-us URL and about_han the app's about URL, both
			// as web channels.
			if ("about_ent".equals(key)) {
				XPSChannel chan = new XPSChannel();
				chan.uiType = XPSChannel.UITYPE_WEB;
				chan.link = XPSService.getInstance().getConfig().getAboutusUrl();
				XPSDataIntent intent = new XPSDataIntent(this, chan);
				intent.openForResult(this);
			} else if ("about_han".equals(key)) {
				XPSChannel chan = new XPSChannel();
				chan.uiType = XPSChannel.UITYPE_WEB;
				chan.link = XPSService.getInstance().getConfig().getAboutxpsUrl();
				XPSDataIntent intent = new XPSDataIntent(this, chan);
				intent.openForResult(this);
			} else if (key.startsWith("form_")) {
				XPSForm form = XPSService.getInstance().getForm(
						key.substring(5));
				if (null != form) {
					XPSDataIntent intent = new XPSDataIntent(this, form);
					intent.openForResult(this);
				}
			} else if (key.startsWith("share_")) {
				// Six is the length of "share_", leaving the resource id. Clicking always unbinds
				// the session and shows it as unbound, whether or not a session was found.
				Integer resid = Integer.valueOf(key.substring(6));
				ShareSession ses = shareManager.getSession(this, resid.intValue());
				if (null != ses) {
					ses.unbind();
				}
				preference.setSummary(StringIds.share_unbound);
			} else if ("about_share_sms".equals(key)) {
				// The SMS body is formatted with the app name and the upgrade URL.
				String smsbody = String.format(
						getResources().getString(
								StringIds.sms_share_body),
						XPSService.getInstance().getConfig().getStrConfig(
								"appname"),
						XPSService.getInstance().getConfig().getUpgradeUrl());
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("sms:"));
				intent.putExtra("sms_body", smsbody);
				// 调用系统短信发送实现短信分享传递参数
				startActivity(Intent.createChooser(intent, preference.getTitle()));
			} else if ("about_share_email".equals(key)) {
				// 获取待分享的应用名称、链接地址、应用描述信息
				String appname = XPSService.getInstance().getConfig()
						.getStrConfig("appname");
				String dowurl = XPSService.getInstance().getConfig()
						.getUpgradeUrl();
				XAttributeSet attset = XPSService.getInstance().getConfig()
						.getUiSkin("Global/otherconfig");
				// The description stays empty when the otherconfig skin is absent.
				String desc = "";
				if(null != attset) {
					desc = attset.getString("appdescription");
				}				
				String subj = String.format(
						getResources().getString(
								StringIds.email_share_subject),
						appname);
				String txt = String.format(
						getResources().getString(
								StringIds.email_share_body),
						appname, dowurl, desc);
				Intent act = new Intent(Intent.ACTION_SEND);
				act.setType("text/plain");
				act.putExtra(Intent.EXTRA_EMAIL, "");
				act.putExtra(Intent.EXTRA_SUBJECT, subj);
				act.putExtra(Intent.EXTRA_TEXT, txt);
				startActivity(Intent.createChooser(act, preference.getTitle()));
			} else if ("about_login_redirect".equals(key)) {
				if (null != this.loginRedirectUrl) {
					XPSChannel chan = new XPSChannel();
					chan.uiType = XPSChannel.UITYPE_WEB;
					chan.link = loginRedirectUrl;
					XPSDataIntent intent = new XPSDataIntent(this, chan);
					intent.openForResult(this);
				}

			}
		}
		// Every click still reaches the framework after the custom handling above.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPrepareNavBar() {
		// Returning false leaves the nav bar as onCreate configured it.
		return false;
	}

	protected void onResume() {
		impl.reportResume();
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		XPSConfig config = XPSService.getInstance().getConfig();
		// List preferences store strings, so the values are parsed back to int. Summaries are
		// refreshed after every change, whichever key changed, and closing the page tells the app.
		configUpdated = true;
		// Booleans default to true and list values to "0" when missing. Other keys such as
		// login_groupnames only mark the config as updated.
		if (key.equals("sych_start")) {
			config.setSyncOnStartup(sharedPreferences.getBoolean(key, true));
		} else if (key.equals("login_auto")) {
			config.setAutoLogin(sharedPreferences.getBoolean(key, true));
		} else if (key.equals("img_download")) {
			config.setDownloadImage(Integer.parseInt(sharedPreferences.getString(
					key, "0")));
		} else if (key.equals("font_size")) {
			config.setFontSize(Integer.parseInt(sharedPreferences.getString(key,
					"0")));
		}

		updateSummaries();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Lets the delegate adjust outgoing intents, including those from
		// XPSDataIntent.openForResult; skipped before impl exists.
		if (null != impl)
			impl.prepareCallIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}

} // SettingActivity
