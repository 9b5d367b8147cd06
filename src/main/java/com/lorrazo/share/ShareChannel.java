/*
 * Holds one share channel's string resource id, lazily created session, app credentials, callback
 * URL and optional extras map.
 */
package com.lorrazo.share;

import java.util.HashMap;

public final class ShareChannel {
	
	public int textResId;
	public ShareSession session;
	public String appKey;
	public String appSecret;
	public String callbackUrl;
	public HashMap extras;
	
}
