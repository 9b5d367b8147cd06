package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Stand-in for the Tencent Weibo SDK's StatusesAPI (com.tencent.weibo.api): the signed-in user's
 * and other users' timelines, answered by the in-memory TencentStore.
 */
public class StatusesAPI {

	public StatusesAPI(String oauthVersion) {
	}

	/**
	 * format, pagetime, type and contenttype are ignored here, whereas the SDK sends them to the
	 * service.
	 */
	public String broadcastTimeline(OAuthV2 oauth, String format, String pageflag, String pagetime, String reqnum,
			String lastid, String type, String contenttype) throws Exception {
		return TencentStore.timeline(oauth, pageflag, reqnum, lastid, null, null);
	}

	public String userTimeline(OAuthV2 oauth, String format, String pageflag, String pagetime, String reqnum,
			String lastid, String name, String fopenid, String type, String contenttype) throws Exception {
		return TencentStore.timeline(oauth, pageflag, reqnum, lastid, name, fopenid);
	}

	public String usersTimeline(OAuthV2 oauth, String format, String pageflag, String pagetime, String reqnum,
			String lastid, String names, String fopenids, String type, String contenttype) throws Exception {
		return TencentStore.timeline(oauth, pageflag, reqnum, lastid, names, fopenids);
	}

	public void shutdownConnection() {
	}
}
