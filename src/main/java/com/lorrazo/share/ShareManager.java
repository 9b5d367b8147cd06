/*
 * Reads share settings from the skin config into a list of enabled channel ids and a map of
 * ShareChannel records, then sends a share request by channel id. SMS and email open a system
 * chooser with text built from ShareContent plus the configured prefix strings. Other channels
 * look up their ShareChannel, set up the matching session singleton through getSession, and start
 * ShareActivity with the built text and the channel id. loadConfig must have run with a present
 * config before getSession, getEnabledIds or a non-SMS, non-email share, because the id list and
 * channel map are only created there.
 */
package com.lorrazo.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.lorrazo.lib.XPSService;
import com.lorrazo.share.weibo.WeiboAuth;
import com.lorrazo.share.twitter.TwitterShareTarget;
import com.lorrazo.share.twitter.TwitterSession;
import com.lorrazo.share.facebook.FacebookShare;
import com.lorrazo.share.facebook.FacebookSession;
import com.lorrazo.share.tencent.TencentApi;
import com.lorrazo.share.tencent.TencentLogin;
import com.lorrazo.share.tencent.TencentSession;
import com.lorrazo.share.weibo.WeiboOpenApi;
import com.lorrazo.share.weibo.WeiboSession;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.StringIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ShareManager {

	/**
	 * Maps a channel's string resource id, boxed as Integer, to its ShareChannel; only loadConfig
	 * creates this map.
	 */
	private HashMap channelsById = null;
	/**
	 * Resource ids of enabled channels, in the order of the channel name array in loadConfig.
	 */
	private ArrayList enabledIds = null;
	/**
	 * Prefix for SMS and social message text, read from the config key weibo; buildSmsText caps it
	 * at 140 characters.
	 */
	public String weiboText = null;
	/**
	 * Prefix placed directly before the content title in email and Facebook subjects.
	 */
	public String emailTitle = null;
	/**
	 * Prefix placed before the description in email and Facebook bodies; it counts against the
	 * body length limit.
	 */
	public String emailContent = null;
	
	
	/**
	 * Matches substrings, testing sina before tencent, so a string containing both maps to Sina;
	 * any other string yields 0.
	 */
	public static int getPlatformId(String string)
	{
		if(string.indexOf("sina") >= 0)
			return StringIds.TEXT_SHARE_SINAWEIBO;
		
		if(string.indexOf("tencent") >= 0)
			return StringIds.TEXT_SHARE_TENCENTWEIBO;
		
		return 0;
	}
	
	/**
	 * Uses the same substring order as getPlatformId and returns null for any other platform; only
	 * WeiboOpenApi receives the context.
	 */
	public static ShareService createApi(String platform, Context context)
	{
		if(platform.indexOf("sina") >= 0)
			return new WeiboOpenApi(context);
		
		if(platform.indexOf("tencent") >= 0)
			return new TencentApi();
		
		return null;
	}
	
	/**
	 * Maps the four social channel ids to their handlers; SMS, email and unknown ids give null.
	 */
	public static ShareHandler createTarget(int channel) {
		return StringIds.TEXT_SHARE_FACEBOOK == channel ? new FacebookShare() 
			 : StringIds.TEXT_SHARE_TWITTER == channel ? new TwitterShareTarget()
			 : StringIds.TEXT_SHARE_SINAWEIBO == channel ? new WeiboAuth() 
			 : StringIds.TEXT_SHARE_TENCENTWEIBO == channel ? new TencentLogin()
			 : null
			 ;
	}

	/**
	 * Builds text within a 140-character budget: weibo prefix first, then the title (or the
	 * description if there is no title), then a space and the link, where the link is charged at
	 * most 22 characters. Example: a 50-char prefix leaves 90; a 30-char link is charged 22,
	 * leaving 68; a 100-char title is cut to 65 chars plus "..." and the full link follows.
	 */
	private final String buildSmsText(ShareContent content) {
		StringBuilder strMsg = new StringBuilder(140);
		int len = 0;
		if (this.weiboText != null && this.weiboText.length() > 0) {
			len = 140;
			// A prefix longer than 140 is cut to 137 chars plus "..." and len becomes 0, so
			// neither the title nor the link is added.
			if (len < this.weiboText.length()) {
				strMsg.append(this.weiboText.substring(0, len - 3)).append("...");
				len = 0;
			} else {
				strMsg.append(this.weiboText);
				// A prefix of exactly 140 chars also leaves 0, so the title and link are dropped.
				len = len - strMsg.length();
			}
		} else {
			len = 140;
		}
		
		if (len > 0) {
			if (content.link != null && content.link.length() > 0) {
				len -= (content.link.length() <= 22) ? content.link.length() : 22;
			}
			
			if (len > 0) {
				if (content.title != null && content.title.length() > 0) {
					if (content.title.length() > len) {
						// Math.max keeps the end index non-negative; with 2 characters left, the
						// title becomes just "...".
						strMsg.append(content.title.substring(0, Math.max(len - 3, 0))).append("...");
					} else {
						strMsg.append(content.title);
					}
				} else if (content.description != null && content.description.length() > 0) {
					if (content.description.length() > len) {
						strMsg.append(content.description.substring(0, Math.max(len - 3, 0))).append("...");
					} else {
						strMsg.append(content.description);
					}
				}
			}
			
			// The link is appended in full even though only up to 22 characters were reserved for
			// it.
			if (content.link != null && content.link.length() > 0) {
				strMsg.append(" ").append(content.link);
			}
		}

		// Removes CR, LF and tab; i and n step back after each deletion so the character shifted
		// into position i is checked too.
		for (int i = 0, n = strMsg.length(); i < n; i++) {
			char ch = strMsg.charAt(i);
			if ('\r' == ch || '\n' == ch || '\t' == ch) {
				strMsg.deleteCharAt(i);
				n--;
				i--;
			}
		}

		return strMsg.toString();
	}	
	
	/**
	 * Builds the body from emailContent plus the description. A maxTextLen of 0 means no limit and
	 * also appends the link. A positive limit cuts the description so the whole body fits, adds no
	 * link and strips CR, LF and tab. Example: with a limit of 500 and a 100-char prefix, 400
	 * remain, so a 450-char description becomes 397 chars plus "...".
	 */
	private final String buildEmailBody(ShareContent content, int maxTextLen) {
		
		StringBuilder strMsg = new StringBuilder(256);
		if (null != emailContent) {
			strMsg.append(this.emailContent);
		}
		
		// When a positive limit is already reached by the prefix alone, the description is skipped
		// entirely.
		if (content.description != null && (maxTextLen <= 0 || maxTextLen > strMsg.length())) {
			if (maxTextLen > 0) {
				maxTextLen -= strMsg.length();
				if (maxTextLen < content.description.length()) {
					strMsg.append(content.description.substring(0, Math.max(maxTextLen - 3, 0))).append("...");
				} else {
					strMsg.append(content.description);
				}				
			} else {
				strMsg.append(content.description);
			}
		}

		// Only a call passing 0 gets the link, because a positive limit stays positive after the
		// subtraction above.
		if (0 == maxTextLen && content.link != null && content.link.length() > 0) {
			strMsg.append(" ").append(content.link);
		}

		if (maxTextLen > 0) {
			for (int i = 0, n = strMsg.length(); i < n; i++) {
				char ch = strMsg.charAt(i);
				if ('\r' == ch || '\n' == ch || '\t' == ch) {
					strMsg.deleteCharAt(i);
					n--;
					i--;
				}
			}
		}
		
		return strMsg.toString();
	}	
	
	/**
	 * The subject is emailTitle followed directly by the content title with CR, LF and tab
	 * removed; either part may be absent.
	 */
	private final String buildEmailSubject(ShareContent content) {
		
		StringBuilder strTitle = new StringBuilder(256); 
		if (null != emailTitle) {
			strTitle.append(this.emailTitle);
		}
		if (null != content.title) {
			strTitle.append(content.title);
		}
		
		for (int i = 0, n = strTitle.length(); i < n; i++) {
			char ch = strTitle.charAt(i);
			if ('\r' == ch || '\n' == ch || '\t' == ch) {
				strTitle.deleteCharAt(i);
				n--;
				i--;
			}
		}
		
		return strTitle.toString();
	}		
	
	/**
	 * Reads the Global/otherconfig/share subset. It returns the number of channel names checked
	 * (6) when the subset exists and 0 otherwise, not the count of enabled channels. Each run that
	 * finds a config replaces the id list and the channel map.
	 */
	public final int loadConfig(Context context) {
		int result = 0;
		XAttributeSet config = XPSService.getInstance()
									.getConfig().getUiSkin("Global/otherconfig/share");
		if (config != null) 
		{
			Resources res = context.getResources();
			String pkgName = context.getPackageName();
			
			ShareChannel channel;
			XAttributeSet items;
			
			String[] chanNames = new String[]{"email", "sms", "sinaweibo", "tencentweibo", "facebook", "twitter"};
			// result doubles as the loop bound and as the capacity of both collections.
			enabledIds = new ArrayList(result = chanNames.length);
			channelsById = new HashMap(result);
			
			for (int i = 0; i < result; i++) {
				items = config.getSubset(chanNames[i]);
				// A channel is skipped when its subset is missing or its enable flag is false; a
				// missing flag counts as enabled.
				if (null == items || !items.getBoolean("enable", true)) // "enable" is true default
					continue;
				
				channel = new ShareChannel();
				// The channel's key is the runtime-resolved string resource text_share_<name>; a
				// missing resource (id 0) drops the channel before it is listed.
				channel.textResId = res.getIdentifier("text_share_"+chanNames[i], "string", pkgName);
				if (channel.textResId == 0) 
					continue;				
				
				enabledIds.add(new Integer(channel.textResId));	
				channelsById.put(new Integer(channel.textResId), channel);
				
				// Credentials and the callback URL are read only when the subset has more than 2
				// attributes; a missing or empty callback URL gets a fixed default.
				if (items.size() > 2) {
					channel.appKey = items.getString("appkey");
					channel.appSecret = items.getString("appsecret");
					channel.callbackUrl = items.getString("callbackurl");
					if (channel.callbackUrl == null || channel.callbackUrl.length() <= 0) {
						//The default callback url
						channel.callbackUrl = "http://api.callback.example/success";
					}
				} 
				
				// Extras are read only when the subset has more than 6 attributes. Absent keys are
				// left out, and extras stays null if none is found. These are the same four keys
				// FacebookShare.send reads.
				if (items.size() > 6)
				{
					HashMap map = new HashMap(4);
					
					String downloadUrl = items.getString("downloadurl");
					if(downloadUrl != null)
					{
						map.put("downloadurl", downloadUrl);
					}
					
					String downloadText = items.getString("downloaddesc");
					if(downloadText != null)
					{
						map.put("downloaddesc", downloadText);
					}
					
					String thumbnailLink = items.getString("thumbnaillink");
					if(thumbnailLink != null)
					{
						map.put("thumbnaillink", thumbnailLink);
					}
					
					String thumbnailUrl = items.getString("thumbnailurl");
					if(thumbnailUrl != null)
					{
						map.put("thumbnailurl", thumbnailUrl);
					}
					
					if(map.size() > 0)
					{
						channel.extras = map;
					}
				}
			}
			// The message prefixes are read even when no channel ends up enabled.
			weiboText = config.getString("weibo");
			emailTitle = config.getString("emailtitle");
			emailContent = config.getString("emailcontent");
		}
		
		return result;
	}
	
	/**
	 * Returns the channel's session, creating it once. The platform singleton first gets the
	 * callback URL through setToken, then init with the app key and secret, and is cached in the
	 * ShareChannel so later calls skip both steps. Unconfigured channels, and configured channels
	 * other than the four social ones, give null.
	 */
	public final ShareSession getSession(Context context, int channel)
	{
		ShareSession result = null;
		ShareChannel sc = (ShareChannel)channelsById.get(new Integer(channel));
		if(null != sc)
		{
			if(StringIds.TEXT_SHARE_FACEBOOK == channel) 
			{
				if(sc.session == null)
				{
					sc.session = FacebookSession.getInstance();
					sc.session.setToken(sc.callbackUrl);
					sc.session.init(context, sc.appKey, sc.appSecret);
				}
			} 
			else if(StringIds.TEXT_SHARE_TWITTER == channel)
			{
				if(sc.session == null) {
					sc.session = TwitterSession.getInstance();
					sc.session.setToken(sc.callbackUrl);
					sc.session.init(context, sc.appKey, sc.appSecret);
				}
			}
			else if(StringIds.TEXT_SHARE_SINAWEIBO == channel)
			{
				if(sc.session == null)
				{
					sc.session = WeiboSession.getInstance();
					sc.session.setToken(sc.callbackUrl);
					sc.session.init(context, sc.appKey, sc.appSecret);
				}
			}
			else if(StringIds.TEXT_SHARE_TENCENTWEIBO == channel)
			{
				if(sc.session == null)
				{
					sc.session = TencentSession.getInstance();
					sc.session.setToken(sc.callbackUrl);
					sc.session.init(context, sc.appKey, sc.appSecret);
				}
			}
			
			result = sc.session;
		}
		return result;
	}

	/**
	 * Returns the field itself, which is null until a config has been loaded.
	 */
	public final List getEnabledIds() {
		return this.enabledIds;
	}
	
	/**
	 * Returns false only when a social channel is not configured or has no session; SMS and email
	 * are sent whether or not they are enabled.
	 */
	public final boolean share(Activity act, int channel, ShareContent target)
	{
		boolean result = true;
		if (StringIds.TEXT_SHARE_SMS == channel) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
			intent.putExtra("sms_body", buildSmsText(target));
			//Start chooser
			act.startActivity(Intent.createChooser(intent, 
						act.getResources().getString(StringIds.SHAREDIALOG_TITLE)));
		} else if (StringIds.TEXT_SHARE_EMAIL == channel) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_EMAIL, "");
			intent.putExtra(Intent.EXTRA_SUBJECT, buildEmailSubject(target));
			// A limit of 0 gives the full body with the link appended.
			intent.putExtra(Intent.EXTRA_TEXT, buildEmailBody(target, 0));
					
			//Start chooser
			act.startActivity(Intent.createChooser(intent,
						act.getResources().getString(StringIds.SHAREDIALOG_TITLE)));
		} else {
			ShareChannel sc = (ShareChannel) channelsById.get(new Integer(channel));
			if (null == sc) {
				result = false;
			} else {
				ShareSession session = getSession(act, channel);
				if(session == null) {
					result = false;
				} else {
					// ShareActivity gets the text plus the channel id in EXTRA_UID; request code 1
					// marks its result for the activity.
					Intent intent = new Intent(act, ShareActivity.class);
					intent.setType("text/plain");
					if(StringIds.TEXT_SHARE_FACEBOOK == channel)
					{
						// Facebook gets the subject and a body limited to 500 characters, with the
						// link and the channel extras passed separately rather than inside the
						// text.
						intent.putExtra(Intent.EXTRA_TITLE, buildEmailSubject(target));
						intent.putExtra(Intent.EXTRA_TEXT, buildEmailBody(target, 500));
						if(target.link != null)
						{
							intent.putExtra(Intent.EXTRA_TEMPLATE, target.link);
						}
						if(sc.extras != null)
						{
							intent.putExtra(Intent.EXTRA_STREAM, sc.extras);
						}
					}
					else
					{
						// The other social channels reuse the 140-character SMS text.
						intent.putExtra(Intent.EXTRA_TEXT, buildSmsText(target));
					}
					
					intent.putExtra(Intent.EXTRA_UID, channel);
					act.startActivityForResult(intent, 1);
				}
			}
		}
		return result;
	}

	/** Whether any enabled channel other than SMS and email exists. */
	public final boolean hasNonMessagingChannel() {
		// Returns false when loadConfig has not built the list or no channel is enabled.
		if (this.enabledIds != null && this.enabledIds.size() > 0) {
			for (Iterator iter = enabledIds.iterator(); iter.hasNext();) {
				int channel = ((Integer) iter.next()).intValue();
				if (StringIds.TEXT_SHARE_SMS != channel && StringIds.TEXT_SHARE_EMAIL != channel) {
					return true;
				}
			}
		}
		return false;
	}
	
}
