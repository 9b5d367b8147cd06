/*
 * Dialog that lists items under a nav bar title; choosing a row returns it through
 * ItemClickListener. Only lists backed by an XPSDataArrayStore get the edit toggle. The adapter
 * gets this dialog as its edit listener, and onClick removes the item tagged on a delete button,
 * saves the store and refreshes the list. onStart reloads the adapter from the list every time the
 * dialog starts.
 */
package com.lorrazo.xps.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.lorrazo.info.XPSDataArrayStore;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.adapter.ItemAdapter;
import com.lorrazo.xps.base.BaseDialog;

import java.util.List;

public final class ItemListDialog extends BaseDialog implements View.OnClickListener {
	private CharSequence title;
	private List items;
	private boolean editable = false;
	
	ItemAdapter adapter;

	public ItemListDialog(Context context, CharSequence title, List items) {
		super(context);
		this.title = title;
		this.items = items;
		// 只有可保存的列表才允许编辑
		this.editable = items instanceof XPSDataArrayStore;
	}

	@Override
	public final void onClick(View v) {
		// Only the delete button acts here. It casts items to the store and takes the button's tag
		// as the item to remove.
		if (ViewIds.deleteButton == v.getId()) {
			final XPSDataArrayStore items = (XPSDataArrayStore)this.items;
			items.remove(v.getTag());
			items.save();
			adapter.setItems(this.items);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(LayoutRes.itemListDialog);
		this.clearNavBar();

		this.getNavBar().setTitle(title);
		if (this.editable) {
			this.getNavBar().setButton(getContext().getString(StringIds.edit), 0);
			this.getNavBar().setButtonListener(new EditToggleListener(this));
		} else {
			this.getNavBar().setButton(null, 0);
		}

		// The adapter is created here but filled in onStart, so onCreate must run before onStart.
		adapter = new ItemAdapter(getContext());
		adapter.setItemLayout(LayoutRes.itemListRow);
		adapter.enableEdit(this);
		final ListView list = (ListView) findViewById(ViewIds.list);
		list.setAdapter(adapter);
		list.setFastScrollEnabled(true);
		list.setOnItemClickListener(new ItemClickListener(this));
	}

	@Override
	protected final void onStart() {
		super.onStart();
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}
}
