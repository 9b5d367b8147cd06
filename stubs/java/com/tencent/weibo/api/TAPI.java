package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Stand-in for the Tencent Weibo SDK's TAPI (com.tencent.weibo.api), the t/* API: post, forward,
 * comment, forward and comment counts and lists, answered by the in-memory TencentStore.
 */
public class TAPI {

	public TAPI(String oauthVersion) {
	}

	/**
	 * format and clientip here, and flag, pageflag, pagetime and twitterid below, go unused,
	 * whereas the SDK sends all of them.
	 */
	public String add(OAuthV2 oauth, String format, String content, String clientip) throws Exception {
		return TencentStore.post(oauth, content, null, 1);
	}

	public String reAdd(OAuthV2 oauth, String format, String content, String clientip, String reid) throws Exception {
		return TencentStore.post(oauth, content, reid, 2);
	}

	public String comment(OAuthV2 oauth, String format, String content, String clientip, String reid) throws Exception {
		return TencentStore.post(oauth, content, reid, 7);
	}

	public String reCount(OAuthV2 oauth, String format, String ids, String flag) throws Exception {
		return TencentStore.reCount(oauth, ids);
	}

	public String reList(OAuthV2 oauth, String format, String flag, String rootid, String pageflag, String pagetime,
			String reqnum, String twitterid) throws Exception {
		return TencentStore.reList(oauth, flag, rootid, reqnum);
	}

	public void shutdownConnection() {
	}
}
