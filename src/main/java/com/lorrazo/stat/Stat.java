/*
 * Static entry point to statistics, lazily building one StatConfig, one StatUploader and one
 * StatSession and handing each call to them. The uploader keeps the same config object, so setters
 * called after it exists still apply at the next upload. The Context of the first call that
 * creates the uploader fixes its data file; later contexts are ignored.
 */
package com.lorrazo.stat;

import android.content.Context;

public class Stat {
	private static StatSession session;
	private static StatUploader stat;
	private static StatConfig config;

	private static StatConfig getConfig(){
		if(config == null){
			config = new StatConfig();
		}
		return config;
	}

	/**
	 * The session wraps the uploader, so the first session call also creates the uploader.
	 */
	private static StatSession getSession(Context context){
		if(session == null){
			session = new StatSession(getStat(context));
		}
		return session;
	}

	/**
	 * The context is used only on creation, for the files directory and the HTTP parameters.
	 */
	protected static StatUploader getStat(Context context){
		if(stat == null){
			stat = new StatUploader(context,getConfig());
		}
		return stat;
	}

	public static void onAppBegin(Context context){
		getSession(context).appBegin();
	}

	public static void onAppEnd(Context context){
		getSession(context).appEnd();
	}

	public static void onPause(Context context){
		getSession(context).pause();
	}

	public static void onResume(Context context){
		getSession(context).resume();
	}

	public static void setAppDesc(String appDesc){
		getConfig().setAppDesc(appDesc);
	}

	public static void setRealtime(boolean realtime) {
		getConfig().setRealtime(realtime);
	}

	public static void setSignKey(String key){
		getConfig().setSignKey(key);
	}

	public static void setSignPass(String pass){
		getConfig().setSignPass(pass);
	}

	public static void setUrl(String url){
		getConfig().setUrl(url);
	}

	public static void statError(Context context, int code, String desc){
		getStat(context).reportError(code,desc);
	}

	/**
	 * Each statEvent overload maps to reportEvent(name, value, extra, seconds), filling missing
	 * parts with null and 0.
	 */
	public static void statEvent(Context context, String strName) {
		getStat(context).reportEvent(strName,null,null,0);
	}

	public static void statEvent(Context context, String strName, int seconds) {
		getStat(context).reportEvent(strName,null,null,seconds);
	}

	public static void statEvent(Context context, String strKey, String strValue) {
		getStat(context).reportEvent(strKey,strValue,null,0);
	}

	public static void statEvent(Context context, String strKey, String strValue, int seconds) {
		getStat(context).reportEvent(strKey,strValue,null,seconds);
	}

	public static void statEvent(Context context, String strName, String strDesc, String strExpand, int seconds) {
		getStat(context).reportEvent(strName,strDesc,strExpand,seconds);
	}

	/**
	 * Starts or wakes the upload thread even when realtime mode is off. In that mode, queued
	 * records are sent only through this call.
	 */
	public static void statStart(Context context) {
		getStat(context).start();
	}

}
