/*
 * Answers from TencentStore in memory, where the SDK's UserAPI calls the web API.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Stand-in for the Tencent Weibo SDK's UserAPI (com.tencent.weibo.api): user/info and
 * user/other_info, answered by the in-memory TencentStore.
 */
public class UserAPI {

	public UserAPI(String oauthVersion) {
	}

	public String info(OAuthV2 oauth, String format) throws Exception {
		return TencentStore.userInfo(oauth, null, null);
	}

	public String otherInfo(OAuthV2 oauth, String format, String name, String fopenid) throws Exception {
		return TencentStore.userInfo(oauth, name, fopenid);
	}

	public void shutdownConnection() {
	}
}
