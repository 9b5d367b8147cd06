/*
 * Handles banner page events for a FocusBanner. On each page change it rebinds the title text
 * through the owner's dataBinder and shows the link icon only when the page item carries a link.
 * On a click it opens the item's own link, or otherwise the owner's channel at the clicked index.
 * It reads the owner's fields directly, so the owner's init and bindData must have run first.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.activity.XPSDataIntent;

/**
 * Banner页面变化的监听器
 * 
 */
final class FocusBannerListener implements XPhotoPager.PagerListener {
	/**
	 * 所属外部类
	 */
	final FocusBanner owner;
	
	FocusBannerListener(FocusBanner owner){
		this.owner = owner;
	}
	
	@Override
	public final void onPageChanged(int position, IXDataItem data) {
		//binding current list item data show 2 ui
		this.owner.dataBinder.setData(data);
		
		//updte the view
		this.owner.dataBinder.bindTo((TextView) this.owner.view.findViewById(ViewIds.focusTitle));		//显示图片标题
		if(this.owner.linkIcon != null){
			boolean hasLink = false;
			if(data instanceof XPSMedia){
				// A link counts only when it is non-null and non-empty; other item types hide the
				// icon.
				hasLink = (((XPSMedia) data).link != null && ((XPSMedia)data).link.length() > 0);
			}else if(data instanceof XPSArticle){
				hasLink = (((XPSArticle) data).mediaLink != null && ((XPSArticle)data).mediaLink.length() > 0);
			}
			this.owner.linkIcon.setVisibility(hasLink? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	public final void onClickPage(int pageIndex, IXDataItem pageData) {
		//打开文章
		if(pageData instanceof XPSMedia){
			//open the url of media.link
			XPSMedia media = (XPSMedia) pageData;
			// Media without a link does nothing here and never falls back to the channel.
			if(media.link != null && media.link.length() > 0){
				XPSDataIntent itf = XPSDataIntent.createFromData(this.owner.host.getActivity(), media);
				if(itf != null){
					itf.open(this.owner.host.getActivity());
				}
			}
		}else{
			if(pageData instanceof XPSArticle){
				XPSArticle article = (XPSArticle) pageData;
				
				// An article with a media link opens that link as a new media that carries the
				// article title, then stops.
				if(null != article.mediaLink && article.mediaLink.length() > 0){
					XPSMedia media = new XPSMedia();
					media.title = article.title;
					media.setUrl(article.mediaLink);
					XPSDataIntent itf = XPSDataIntent.createFromData(this.owner.host.getActivity(), media);
					if(itf != null){
						itf.open(this.owner.host.getActivity());
					}
					return;
				}else if(article.extProps != null){
					String openError = article.extProps.getString("cannotopen");
					// A cannotopen value of "1" blocks the click entirely; any other value falls
					// through to opening the channel.
					if("1".equals(openError)){
						return;
					}
				}
			}

			// Other items, and articles that are not blocked, open the owner's channel at the
			// clicked index; with no channel nothing happens.
			if(this.owner.channel != null){
				XPSDataIntent itf = XPSDataIntent.createFromChannel(this.owner.host.getActivity(),
						this.owner.channel,pageIndex);
				if(itf != null){
					itf.open(this.owner.host.getActivity());
				}
			}
		}
	}
}
