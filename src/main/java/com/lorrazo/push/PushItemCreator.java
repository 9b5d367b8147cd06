/*
 * Rebuilds a PushItem from a Parcel, reading the int id and then eight strings.
 */
package com.lorrazo.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a PushItem back in the order PushItem.writeToParcel wrote it.
 */
final class PushItemCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		PushItem item = new PushItem();
		// The reads must keep the exact field order of writeToParcel; a field added on one side
		// only shifts every later value.
		item.notifyId = in.readInt();
		item.group = in.readString();
		item.target = in.readString();
		item.title = in.readString();
		item.content = in.readString();
		item.pubDate = in.readString();
		item.uri = in.readString();
		item.receiptUri = in.readString();
		item.sound = in.readString();
		return item;
	}
	@Override
	public Object[] newArray(int size) {
		// Returns a PushItem array, so arrays read from a Parcel have the right element type.
		return new PushItem[size];
	}
}
