/*
 * Keeps a record, in the "x_push" preferences, of other apps that asked for the push id, keyed by
 * their group, and hands the id to them by broadcast. registerApp stores a group's package with an
 * x_app_r_ flag meaning it still awaits the id. returnPendingPushId later answers every flagged
 * group and remembers the id in pendingPushId, so groups that register after that are answered at
 * once. unregisterApp drops both keys.
 */
package com.lorrazo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorrazo.push.common.LogHolder;

import java.util.Set;

public final class PushIdRegistry {
	private static String pendingPushId = null;
	/**
	 * 注册其它app
	 * @param context
	 * @param intent
	 */
	public static void registerApp(Context context, Intent intent) {
		String group = intent.getStringExtra("x_group");
		String pkgName = intent.getStringExtra("x_package");
		if(group != null) {
			SharedPreferences prefs = context.getSharedPreferences("x_push", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("x_applist_p_" + group, pkgName);
			// The x_app_r_ flag marks the group as still waiting; it is removed once an id has
			// been sent to it.
			editor.putBoolean("x_app_r_" + group, true);
			editor.commit();
			
			if(pendingPushId != null) {
				sendPushId(context, pkgName, pendingPushId);
				editor.remove("x_app_r_" + group);
				editor.commit();
			}
		}
	}
	/**
	 * 返回pushId
	 * @param context
	 * @param pushId
	 */
	public static void returnPendingPushId(Context context, String pushId) {
		SharedPreferences prefs = context.getSharedPreferences("x_push", Context.MODE_PRIVATE);
		Set<String> keys = prefs.getAll() == null ? null : prefs.getAll().keySet();
		// 没有任何已保存的键时直接返回, 不保存pendingPushId
		if(keys == null || keys.size() <= 0) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		for(String key : keys) {
			if(key.startsWith("x_app_r_")) {
				// substring(8) strips the 8-character "x_app_r_" prefix, so "x_app_r_news" looks
				// up "x_applist_p_news"; a flagged group with no stored package is only unflagged.
				String pkgName = prefs.getString("x_applist_p_" + key.substring(8), null);
				if(pkgName != null) {
					sendPushId(context, pkgName, pushId);
				}
				editor.remove("x_app_r_" + key.substring(8));
			}
		}
		editor.commit();
		pendingPushId = pushId;
	}
	/**
	 * 向某个app广播pushId
	 * @param context
	 * @param pkgName
	 * @param pushId
	 */
	private static void sendPushId(Context context, String pkgName, String pushId) {
		LogHolder.getLogger().debug("Return push id to: " + pkgName);
		Intent intent = new Intent();
		intent.setAction("com.lorrazo.push.pushid");
		intent.putExtra("x_pushid", pushId);
		intent.addCategory(pkgName);
		intent.setPackage(pkgName);
		context.sendBroadcast(intent);
	}
	/**
	 * 反注册其它app
	 * @param context
	 * @param intent
	 */
	public static void unregisterApp(Context context, Intent intent) {
		String group = intent.getStringExtra("x_group");
		if(group != null) {
			SharedPreferences prefs = context.getSharedPreferences("x_push", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("x_applist_p_" + group);
			editor.remove("x_app_r_" + group);
			editor.commit();
		}
	}
}
