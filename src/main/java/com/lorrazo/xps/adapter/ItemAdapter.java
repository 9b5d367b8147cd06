/*
 * Builds list or grid rows of data items through a view holder and one shared DataBinder. Each
 * getView points the binder at the row's item, binds the icon with this adapter as download
 * listener, binds the texts, and applies line limits from uiParams. When an icon arrives,
 * notifyDataSetChanged redraws the rows, and the binder then finds the icon in the pool.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.adapter.ArrayEditableAdapter;
import com.lorrazo.xlib.ui.adapter.BaseViewHolder;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.ViewIds;

/**
 * Rows of data items in the layout set by setItemLayout (icon, title, desc, date; editButton and
 * deleteButton for edit mode). Icons that arrive later are shown by rebinding the rows.
 */
public class ItemAdapter extends ArrayEditableAdapter implements XDownloadListener {
	private final Context context;
	/**
	 * One binder serves every row; each getView resets its data before binding.
	 */
	private final DataBinder binder = new DataBinder();
	/**
	 * Must be set before the first getView, which inflates it.
	 */
	private int itemLayout;
	/** the channel's uiParams, which may give the rows' titleLineCount, descLineCount and dateLineCount */
	private XAttributeSet lineCounts;

	static final class ItemHolder extends BaseViewHolder {
		ImageView icon;
		TextView title;
		TextView desc;
		TextView date;
	}

	public ItemAdapter(Context context) {
		this.context = context;
	}

	public void setItemLayout(int layoutRes) {
		this.itemLayout = layoutRes;
	}

	public void setLineCounts(XAttributeSet uiParams) {
		this.lineCounts = uiParams;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// Child views are looked up once per inflated row. Any of them may be missing from the
		// layout, and the binder skips null views.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(itemLayout, parent, false);
			holder = new ItemHolder();
			holder.icon = (ImageView) convertView.findViewById(ViewIds.icon);
			holder.title = (TextView) convertView.findViewById(ViewIds.title);
			holder.desc = (TextView) convertView.findViewById(ViewIds.desc);
			holder.date = (TextView) convertView.findViewById(ViewIds.date);
			holder.btnEdit = convertView.findViewById(ViewIds.editButton);
			holder.btnDelete = convertView.findViewById(ViewIds.deleteButton);
			// Edit listeners are set only on rows whose layout has an edit button.
			if (holder.btnEdit != null)
				setEditListener(holder);
			convertView.setTag(holder);
		} else
			holder = (ItemHolder) convertView.getTag();

		binder.setData(getItemData(position));
		// With this adapter as listener, any icon download makes the whole adapter refresh.
		binder.bindTo(holder.icon, this);
		binder.bindTo(holder.title);
		binder.bindTo(holder.desc);
		binder.bindTo(holder.date);
		setLines(holder.title, "titleLineCount");
		setLines(holder.desc, "descLineCount");
		setLines(holder.date, "dateLineCount");
		showEdit(holder, position);
		return convertView;
	}

	private void setLines(TextView view, String name) {
		// Without the attribute, a row keeps the line limit its layout gives.
		if (view != null && lineCounts != null && lineCounts.hasAttribute(name))
			view.setMaxLines(lineCounts.getInt(name));
	}

	@Override
	public boolean isListenerValid() {
		// Always valid, so every finished download reaches downloadFinish.
		return true;
	}

	@Override
	public void downloadFinish(Object from) {
		notifyDataSetChanged();
	}

	@Override
	public void downloadFail(Object from, XException e) {
	}
}
