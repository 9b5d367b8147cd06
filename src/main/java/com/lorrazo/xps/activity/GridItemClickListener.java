/*
 * Opens the data item behind a tapped grid cell. The adapter maps the cell position to an index in
 * the channel's child list, and XPSDataIntent picks the target screen from that child.
 */
package com.lorrazo.xps.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.info.XPSChannel;

final class GridItemClickListener implements AdapterView.OnItemClickListener {

	final GridActivity activity;

	GridItemClickListener(GridActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {

		// 根据位置打开对应的数据项
		int dataIndex = activity.gridAdapter.getItemIndex(position);

		XPSDataIntent intent = new XPSDataIntent(activity, (XPSChannel)activity.getData(), dataIndex);
		intent.open(activity);
	}
}
