/*
 * Shows the channel's children in a CoverFlow and listens for their icons. showChilds keeps the
 * list, feeds it to the adapter and asks the service to cache the icons with this page as
 * listener; each fetched icon resets the adapter with the same list. Setting iconListener to this
 * page lets ChannelPage cancel the listener on destroy.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.CoverFlow;
import com.lorrazo.xlib.ui.widget.CoverFlowImageAdapter;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;

import java.util.List;

/**
 * The children's pictures in a cover flow (uiType 7) with the title of the one in front; a tap
 * opens it. Pages started from here never run inside a tab.
 */
public class CoverFlowActivity extends ChannelPage implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, XDownloadListener {
	CoverFlowImageAdapter adapter;
	TextView title;
	List childs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!createPage(LayoutRes.coverflow))
			return;
		CoverFlow coverFlow = (CoverFlow) findViewById(ViewIds.coverFlow);
		adapter = new CoverFlowImageAdapter(this);
		coverFlow.setAdapter(adapter);
		coverFlow.setShowMode(0);
		coverFlow.setOnItemClickListener(this);
		coverFlow.setOnItemSelectedListener(this);
		title = (TextView) findViewById(ViewIds.title);
		iconListener = this;
		loadPage();
	}

	@Override
	void showChilds(List childs) {
		this.childs = childs;
		adapter.setDatas(childs);
		adapter.notifyDataSetChanged();
		XPSService.getInstance().cacheDataIcons(childs, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openChild(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The title comes from the list last passed to showChilds, at the selected position.
		title.setText(((IXDataItem) childs.get(position)).getTitle());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		title.setText(null);
	}

	@Override
	public boolean isListenerValid() {
		// Once the page is finishing, it reports itself as no longer a valid listener.
		return !isFinishing();
	}

	/**
	 * An icon came: the covers are made again from the icons.
	 */
	@Override
	public void downloadFinish(Object data) {
		// Each icon that arrives rebuilds the whole adapter from the kept list, not just the one
		// cover.
		adapter.setDatas(childs);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A failed icon changes nothing; that child keeps the cover it has.
	 */
	@Override
	public void downloadFail(Object data, XException e) {
	}
}
