/*
 * Each default forwards to the next name in its chain: unbind, logout, clearToken, clearSession;
 * setToken to setRedirectUri; isBound to isLoggedIn. A session overrides the one step it handles,
 * as TwitterSession does with clearToken, and a session that overrides none of them clears
 * nothing.
 */
package com.lorrazo.share;

import android.content.Context;

/**
 * Sign-in session of one share channel. Callers and sessions use different names for the same
 * step, so each other name falls through to the one a session implements.
 */
public interface ShareSession {
	// 初始化, 恢复保存的授权
	void init(Context context, String key, String secret);

	boolean isLoggedIn();

	// 回调地址, 须在init之前设置
	default void setToken(String callbackUrl) {
		setRedirectUri(callbackUrl);
	}

	default void setRedirectUri(String redirectUri) {
	}

	default boolean isBound() {
		return isLoggedIn();
	}

	// 解除绑定: 清除内存和保存的授权
	default void unbind() {
		logout();
	}

	default void logout() {
		clearToken();
	}

	default void clearToken() {
		clearSession();
	}

	default void clearSession() {
	}
}
