/*
 * Lists a channel's child channels as group rows, each followed by that channel's own children,
 * all in one ItemAdapter. showChilds rebuilds the adapter from scratch on each load, and
 * onItemClick turns a flat list position back into a group number and an index within that group.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.ui.adapter.ArrayAdapter;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.ItemAdapter;

import java.util.List;

/**
 * The child channels as groups, each row of a group followed by the group's items (uiType 2;
 * opening the channel opens its children too).
 */
public class GroupListActivity extends ChannelPage implements AdapterView.OnItemClickListener {
	ItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!createPage(LayoutRes.group_list))
			return;
		ListView list = (ListView) findViewById(ViewIds.list);
		iconListener = adapter = new ItemAdapter(this);
		adapter.setItemLayout(LayoutRes.itemListRow);
		adapter.setItemTypeCount(1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		loadPage();
	}

	@Override
	void showChilds(List childs) {
		// Cleared first so that a reload doesn't repeat the groups.
		adapter.clearData(false);
		for (Object group : childs)
			adapter.addItems((XPSChannel) group, ArrayAdapter.TYPE_DATA, ((XPSChannel) group).getChilds());
		adapter.notifyDataSetChanged();
	}

	/**
	 * A group row opens its channel, an item row the item within its group.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int group = -1;
		int index = -1;
		// Walks the rows up to position: a group row moves the group on and resets the index, an
		// item row moves the index on; e.g. rows G,i,i,G,i at position 4 give group 1, index 0.
		for (int i = 0; i <= position; i++) {
			if (ArrayAdapter.TYPE_GROUP == adapter.getItemGroupType(i)) {
				group++;
				index = -1;
			} else
				index++;
		}
		// An index of -1 means the tapped row is itself a group row.
		if (index < 0)
			openChild(group);
		else
			new XPSDataIntent(this, (XPSChannel) adapter.getItemGroup(position), index).open(this);
	}
}
