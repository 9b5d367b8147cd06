/*
 * Holds one push message parsed from JSON and turns it into a system notification. parseJson fills
 * the public fields. show then reads the icon, layout and app activity from the shared "x_push"
 * preferences, builds the tap intent, fills the Notification and resolves the sound. playSound
 * depends on show having run first, since show sets the context and sound id it uses.
 */
package com.lorrazo.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.lorrazo.push.common.LogHolder;
import com.lorrazo.xlib.util.XLog;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushItem implements Parcelable {
	static final XLog logger = LogHolder.getLogger();
	public int notifyId = 1;
	public String group;
	public String target;
	public String title;
	public String content;
	public String pubDate;
	public String uri;
	public String receiptUri;
	String sound;
	private Context context;
	private int icon = 0, soundResId = 0, layout = 0;
	/**
	 * Gives the PendingIntent request code. With a group and a non-zero notifyId it is (group +
	 * notifyId).hashCode(), so group "news" with id 3 hashes "news3" and a repeat of that id gets
	 * the same code. Otherwise it is a time-seeded random value.
	 */
	public final int requestCode() {
		if(this.group != null && this.group.length() > 0) {
			if(this.notifyId == 0) {
				return (new Random(System.currentTimeMillis())).nextInt();
			}
			else {
				return (this.group + this.notifyId).hashCode(); // hashcode: semi-unique
			}
		}
		else {
			return (new Random(System.currentTimeMillis())).nextInt();
		}
	}
	public final void parseJson(JSONObject json) {
		try {
			Iterator iterator = json.keys();
			
			String key;
			Object value;
			while(iterator.hasNext()) {
				key = (String)iterator.next();
				value = json.get(key);
				// Null and JSON-null values leave the field untouched, and keys are lower-cased
				// first, so "NotifyId" sets notifyId; unknown keys are ignored.
				if(!(value == null || value == JSONObject.NULL)) {
					key = key.toLowerCase();
					if("group".equals(key)) {
						this.group = value.toString();
					}
					else if("target".equals(key)) {
						this.target = value.toString();
					}
					else if("title".equals(key)) {
						this.title = value.toString();
					}
					else if("content".equals(key)) {
						this.content = value.toString();
					}
					else if("pubdate".equals(key)) {
						this.pubDate = value.toString();
					}
					else if("uri".equals(key)) {
						this.uri = value.toString();
					}
					else if("receipt_uri".equals(key)) {
						this.receiptUri = value.toString();
					}
					else if("notifyid".equals(key)) {
						// A non-numeric notifyid throws NumberFormatException, which the
						// JSONException handler does not catch.
						this.notifyId = Integer.parseInt(value.toString());
					}
					else if("sound".equals(key)) {
						this.sound = value.toString();
					}
				}
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}
	public final boolean playSound(Context context) {
		boolean result;
		// A soundResId of 0 means no sound or an unknown resource name. -1 means the message asked
		// for "none" and counts as handled. A positive id plays the raw resource only when the
		// notification stream volume is non-zero.
		if(this.soundResId == 0) {
			result = false;
		}
		else if(this.soundResId < 0) {
			result = true;
		}
		else {
			try {
				if(((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
					MediaPlayer.create(context, this.soundResId).start();
					result = true;
				}
				else {
					result = false;
				}
			}
			catch(Throwable error) {
				logger.error("PushItem.playSound error: ", error);
				result = false;
			}
		}
		return result;
	}
	public final boolean show(Context context, Notification note) {
		Intent toActivity;
		PendingIntent pendingIntent;
		RemoteViews view;
		boolean result = true;

		SharedPreferences appPrefs = context.getSharedPreferences("x_push", Context.MODE_PRIVATE);
		// A grouped message must open the registered app: with no target, or no stored
		// x_app_p/x_app_c, show returns false before touching the notification. An ungrouped one
		// is shown with no tap intent.
		if(this.group != null && this.group.length() > 0) {
			String appPkgName, appClassName;
			if(this.target == null) {
				toActivity = null;
			}
			else {
				appPkgName = appPrefs.getString("x_app_p", null);
				appClassName = appPrefs.getString("x_app_c", null);
				if(appPkgName == null || appClassName == null) {
					toActivity = null;
				}
				else {
					toActivity = new Intent();
					toActivity.setClassName(appPkgName, appClassName);
					// An empty target or "launch" starts the app as if from the launcher; any
					// other target opens the stored activity with the target passed as x_target.
					if(this.target.length() <= 0 || "launch".equalsIgnoreCase(this.target)) {
						toActivity.setAction(Intent.ACTION_MAIN);
						toActivity.addCategory(Intent.CATEGORY_LAUNCHER);
						toActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						toActivity.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					}
					else {
						toActivity.setAction("android.intent.action.VIEW");
						toActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						toActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						toActivity.putExtra("x_target", this.target);
					}
				}
			}
			if(toActivity == null)
				return false;
		}
		else {
			toActivity = null;
		}
		this.context = context;
		this.icon = appPrefs.getInt("NOTIFICATION_ICON", 0);
		this.layout = appPrefs.getInt("NOTIFICATION_LAYOUT", 0);
		if(this.sound != null && this.sound.length() > 0) {
			if("none".equals(this.sound)) {
				this.soundResId = -1;
			}
			else {
				// Looks up res/raw/sound_<name> in the calling package, so "ding" resolves
				// sound_ding; getIdentifier gives 0 when no such resource exists.
				this.soundResId = context.getResources().getIdentifier("sound_" + this.sound, "raw", context.getPackageName());
			}
		}
		note.icon = this.icon;
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		note.when = System.currentTimeMillis();
		note.tickerText = this.content;
		if(toActivity == null) {
			pendingIntent = null;
		}
		else {
			pendingIntent = PendingIntent.getActivity(this.context, this.requestCode(), toActivity, PendingIntent.FLAG_ONE_SHOT);
		}
		// Layout 0 uses the stock notification view, falling back to the system info icon when no
		// icon is stored. Otherwise the stored layout gets the title in android.R.id.title and the
		// content in android.R.id.text1.
		if(this.layout == 0) {
			if(note.icon == 0) {
				note.icon = android.R.drawable.ic_dialog_info;
			}
			note.setLatestEventInfo(this.context, this.title, this.content, pendingIntent);
		}
		else {
			view = new RemoteViews(this.context.getPackageName(), this.layout);
			if(this.icon != 0) {
				view.setImageViewResource(android.R.id.icon, this.icon);
			}
			view.setTextViewText(android.R.id.title, this.title);
			view.setTextViewText(android.R.id.text1, this.content);
			note.contentView = view;
			note.contentIntent = pendingIntent;
		}
		// A receipt URI starts a ReceiptRunnable on its own thread, so show returns without
		// waiting for it.
		if(this.receiptUri != null && this.receiptUri.length() > 0) {
			(new Thread(new ReceiptRunnable(this))).start();
		}
		return result;
	}
	public static final Parcelable.Creator CREATOR = new PushItemCreator();
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the message fields are written, and the creator has to read them back in this same
		// order; context, icon, layout and sound id are not kept.
		out.writeInt(this.notifyId);
		out.writeString(this.group);
		out.writeString(this.target);
		out.writeString(this.title);
		out.writeString(this.content);
		out.writeString(this.pubDate);
		out.writeString(this.uri);
		out.writeString(this.receiptUri);
		out.writeString(this.sound);
	}
}
