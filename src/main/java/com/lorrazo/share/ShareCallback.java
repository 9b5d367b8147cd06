/*
 * The three optional calls default to onStartShare or onFinished, so an implementation only has to
 * write the three abstract methods.
 */
package com.lorrazo.share;

import com.lorrazo.xlib.util.XException;

/**
 * Sign-in and share outcome for the share screen. A finished sign-in goes on to send; a cancelled
 * one closes the screen.
 */
public interface ShareCallback {
	void onStartShare();

	void onFinished();

	void onError(XException e);

	// 登录成功, 继续分享
	default void onComplete() {
		onStartShare();
	}

	default void onSuccess() {
		onStartShare();
	}

	default void onCancel() {
		onFinished();
	}
}
