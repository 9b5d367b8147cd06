/*
 * ShareActivity fills the content setters for generic shares, then calls attachContext and
 * setListener. Later it calls canShare and login from ShareClickListener, send from ShareTask, and
 * handleResult from onActivityResult.
 */
package com.lorrazo.share;

import android.content.Context;
import android.content.Intent;

import com.lorrazo.xlib.util.XException;

import java.util.HashMap;

/**
 * Base class for share targets. It holds the content, the context and the callback, and subclasses
 * decide readiness, sending, signing in and result handling.
 */
public abstract class ShareHandler {
	// 文本内容
	private String text = null;
	// 消息标题
	private String title = null;
	// 文本模版
	private String template = null;
	// 媒体资源
	private HashMap streams = null;
	// 上下文
	protected Context context = null;
	// 结果回调
	public ShareCallback listener = null;
	
	/**
	 * When this returns false, a send click calls login instead of starting ShareTask.
	 */
	public abstract boolean canShare();
	/**
	 * Any XException thrown here is caught by ShareTask and sent to onPostExecute.
	 */
	public abstract void send() throws XException;
	public abstract void login();
	public abstract String getLoginUrl();
	public abstract void handleResult(int requestcode, int resultcode, Intent data);

	/**
	 * Uses the context as listener only when none is set and the context implements ShareCallback.
	 * A later setListener replaces it.
	 */
	final public void attachContext(Context context) {
		this.context = context;
		if (listener == null && context instanceof ShareCallback) {
			listener = (ShareCallback) context;
		}
	}

	final public void setListener(ShareCallback listener) {
		this.listener = listener;
	}

	final public Context getContext() {
		return context;
	}

	final public void setTitle(String title) {
		this.title = title;
	}

	final public String getTitle() {
		return title;
	}

	final public void setText(String text) {
		this.text = text;
	}

	final public String getText() {
		return text;
	}

	final public void setTemplate(String template) {
		this.template = template;
	}

	final public String getTemplate() {
		return template;
	}

	/**
	 * Stores the reference it is given, raw and untyped.
	 */
	final public void setStreams(HashMap streams) {
		this.streams = streams;
	}

	final public HashMap getStreams() {
		return streams;
	}
}
