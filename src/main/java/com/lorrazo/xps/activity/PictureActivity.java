/*
 * Shows the channel's children as a picture slideshow with a title and an open button. showChilds
 * hands the children to the PhotoSlide, keeps the current position where it can, and starts
 * caching icons with the slide as listener. onSlide draws each picture as it comes into view, and
 * a click opens the child shown.
 */
package com.lorrazo.xps.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.widget.PageIndicator;
import com.lorrazo.xlib.ui.widget.PhotoSlide;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;

import java.util.List;

/**
 * The children's pictures one at a time, swiped sideways (uiType 6); the open button or the title
 * opens the picture shown.
 */
public class PictureActivity extends ChannelPage implements PhotoSlide.SlideListener, View.OnClickListener {
	PhotoSlide slide;
	TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!createPage(LayoutRes.picture))
			return;
		// The slide is also the icon listener, so icons that arrive later reach it.
		iconListener = slide = new PhotoSlide(this, getWindow().getDecorView(), ViewIds.switcher);
		slide.setPageIndicator((PageIndicator) findViewById(ViewIds.pageIndicator));
		slide.setNextAnimation(android.R.anim.fade_in, android.R.anim.fade_out);
		slide.setPrevAnimation(android.R.anim.fade_in, android.R.anim.fade_out);
		slide.setSlideListener(this);
		title = (TextView) findViewById(ViewIds.title);
		title.setOnClickListener(this);
		findViewById(ViewIds.openButton).setOnClickListener(this);
		loadPage();
	}

	@Override
	void showChilds(List childs) {
		slide.setDatas(childs, 0);
		// This keeps the current picture after a reload, but caps it at the new last index. For
		// example, at index 5 with only 3 children now, picture 2 is shown.
		slide.showPhoto(Math.min(slide.currentIdx(), slide.count() - 1), false);
		XPSService.getInstance().cacheDataIcons(childs, slide);
	}

	/**
	 * Shows the picture with its title.
	 */
	@Override
	public void onSlide(int index, IXDataItem item) {
		slide.getSwitcher().setImageDrawable(new BitmapDrawable(getResources(), XBitmapPool.getInstance().getBitmap(item.getIcon())));
		title.setText(item.getTitle());
	}

	@Override
	public void onClick(View v) {
		// Without this guard, a click before any children load would open a missing index.
		if (slide.count() > 0)
			openChild(slide.currentIdx());
	}
}
