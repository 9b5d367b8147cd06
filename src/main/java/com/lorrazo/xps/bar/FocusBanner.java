/*
 * Drives a paged image banner. init finds the page indicator and builds the photo pager inside the
 * parent view, and applySkin applies size, alignment, font and dot settings. bindData then feeds a
 * channel's children, or an article's medias, into the pager. Page changes and clicks go to a
 * FocusBannerListener, which reads this object's dataBinder, view, linkIcon, host and channel
 * fields directly. init must run before bindData, which uses the pager and indicator that init
 * creates.
 */
package com.lorrazo.xps.bar;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.PageIndicator;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xlib.ui.widget.XViewPager;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.XpsApp.AppHelper;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.adapter.DataBinder;

import java.util.List;

/**
 * Banner：焦点头条组件
 *
 */
public final class FocusBanner extends BaseBar{
	XPhotoPager pager = null;
	PageIndicator pageIndicator = null;
	ActivityDelegate host = null;
	
	XPSChannel channel = null;
	DataBinder dataBinder = null;
	//全局属性，需要解析获得
	int maxPageCount = 8;			//最多显示的数量

	/**
	 * Stays null when the parent layout has no link icon view, and the listener then skips the
	 * link check.
	 */
	View linkIcon = null;						//指向图标区域
	
	/**
	 * Banner事件监听
	 */
	XPhotoPager.PagerListener pagerListener = new FocusBannerListener(this);

	
	public FocusBanner() {}
	
	@Override
	public final void bindData(XPSData data) {
		// A new binder is made on every call, and the listener always binds titles through the
		// latest one.
		dataBinder = new DataBinder();
		dataBinder.setBindingType(XUIUtil.ICON_TYPE_LARGE);
		
		// Data that is not a channel keeps any channel from an earlier call, so a later article
		// still shows that old channel's children.
		if(data != null && data instanceof XPSChannel){
			this.channel = (XPSChannel) data;
		}
		//load the channel datas
		if(this.channel != null){
			dataBinder.setUiParams(this.channel.uiParams);
			
			if (pageIndicator != null && this.channel.uiParams != null){
				//Focus banner only：pager
				int controlType = this.channel.uiParams.getInt("pageControlType", 0);
				pageIndicator.setType(controlType);
			}
		}
		
		this.pager.setDataBind(dataBinder);
		if(this.channel != null)
			updatePager(this.channel.getChilds());
		else if(data != null && data instanceof XPSArticle){
			// Used only when no channel was ever bound; other data types leave the pager's pages
			// unchanged.
			updatePager(((XPSArticle)data).getMedias(2));
		}
	}
	
	private void updatePager(List list){
		int items = 0;
		if(list != null){
			items = list.size();
		}
		
		//调整指示器，如果图片小于一张的时候，不需要显示
		if(items > 1){
			pageIndicator.setVisibility(View.VISIBLE);
			//重新设置
			this.pager.setUseScrollOver(true);
		}else{
			pageIndicator.setVisibility(View.INVISIBLE);
			this.pager.setUseScrollOver(false);
		}
		
		// The count returned here picks the empty text: null when pages were set, an empty string
		// when none were.
		int size = this.pager.setDatas(list,this.maxPageCount);
		//set the empty text show.
		this.pager.setEmptyText(size > 0 ? null: "");
	}
	
	@Override
	public final void applySkin(XAttributeSet attr,XUiSkin skin) {
		super.applySkin(attr, skin);

		// With no attributes only the skin part below runs, and maxPageCount keeps its default of
		// 8.
		if(null != attr){
				//从Skin中获取字体、颜色、Size等属性，应用在当前控件上
			maxPageCount = attr.getInt("pageMaxCount",maxPageCount);			//最多显示的个数
			
			/**
			 * 尺寸适应
			 */
			if (pageIndicator != null) {
				// A value of 0 centres the dots and 1 or 2 push them left or right; a missing key
				// (-1) or any other value leaves the gravity unchanged.
				int pageControlAlignment = attr.getInt("pageControlAlignment", -1);
				if (pageControlAlignment == 0)
					pageIndicator.setGravity(
							Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				else if (1 == pageControlAlignment)
					pageIndicator.setGravity(
							Gravity.LEFT);
				else if (2 == pageControlAlignment)
					pageIndicator.setGravity(
							Gravity.RIGHT);
			}			
			//update the image ratio for load resource
			String bannerRatio = null; 
			// focusImagesAspectRatio wins over bannerratio when both are present.
			if(attr.hasAttribute("focusImagesAspectRatio")){
				bannerRatio = attr.getString("focusImagesAspectRatio");
			}else if(attr.hasAttribute("bannerratio")){
				bannerRatio = attr.getString("bannerratio");
			}
			if(bannerRatio != null){
				//Have a attribute.
				int pos = bannerRatio.indexOf('_');
				// The ratio reads width_height, so "16_9" gives w 16 and p 9. A value with no
				// underscore, or one that starts with it, leaves the height alone, and non-digit
				// parts throw NumberFormatException.
				if(pos > 0){
					int p = Integer.parseInt(bannerRatio.substring(pos+1));
					int w = Integer.parseInt(bannerRatio.substring(0,pos));
					//同时第一次处理，需要重新刷新一下容器的尺寸
					ViewGroup.LayoutParams vpLp = view.getLayoutParams();
					int barHeight = 0;
					
					int flag = attr.getInt("focusStretchMode",0);
					//拉伸模式
					if(flag > 0 && AppHelper.getInstance().getHeightScale() > AppHelper.getInstance().getWidthScale()){
						// The height comes from the standard width and is then turned into pixels
						// with the height scale.
						barHeight = p * (int) AppHelper.getInstance().getScreenStandardWidth() /w;
						barHeight = (int) (barHeight * AppHelper.getInstance().getHeightScalePx());
						// Modes 2 and up also add room for the 69 dp text area and part of the
						// spare screen height.
						if (flag > 1){
							//普通拉伸模式
							int extrHeight = AppHelper.getInstance().dipToPx(69);//文字区域高度
							//拉伸
							barHeight = (int)(barHeight + (AppHelper.getInstance().getHeightScale() - 1) * extrHeight*0.9);
							float decSpace = AppHelper.getInstance().getHeightScale()
									-  AppHelper.getInstance().getWidthScale();
							// Always positive here because the outer test already required it. The
							// code takes the screen height left below the bar and the text area,
							// in standard units, and adds 90% of it times the gap between the
							// scales.
							if (decSpace > 0) {
								float decPixels = XDevice.getInstance()
										.getScreenHeight() - barHeight - extrHeight;
								decPixels = decPixels / AppHelper.getInstance().getHeightScale();
								barHeight = (int) ((float) (decSpace * (decPixels * 0.9)) + barHeight);
							}

						}

					}else{
						// Without stretching, the height tracks the real screen width: a 1080 px
						// screen with 16_9 gives 1080 * 9 / 16 = 607 px after integer division.
						barHeight = p * XDevice.getInstance().getScreenWidth() / w;
					}
					// The computed height is written back into the banner view's own layout
					// params.
					vpLp.height = barHeight;
					view.setLayoutParams(vpLp);
				}
			}
			
			//调整文字显示区域
			TextView fct = (TextView)view.findViewById(ViewIds.focusTitle);
			// The size is given in sp, so it follows the user's text scale setting.
			if(fct != null && attr.hasAttribute("focusTitleFontSize")){
				//以SP 的方式显示
				fct.setTextSize(TypedValue.COMPLEX_UNIT_SP, attr.getInt("focusTitleFontSize"));
			}
			
			// The margin is in dp; a value of zero or less leaves the left and right padding
			// untouched, and the top and bottom padding are always kept.
			int focusLeftRight = attr.getInt("focusLeftRightMargin");
			if(focusLeftRight > 0){
				int px = AppHelper.getInstance().dipToPx(focusLeftRight);
				view.setPadding(px, view.getPaddingTop(),
						px, view.getPaddingBottom());
			}
		}
		
		if(skin != null){
			//从皮肤中恢复背景
			TextView fct = (TextView)view.findViewById(ViewIds.focusTitle);
			if(fct != null){
				if(skin != null && skin.hasAttribute("focusNewsTitleViewBackgroundColor"))
					fct.setBackgroundColor(skin.getColor("focusNewsTitleViewBackgroundColor"));
				skin.setFont(fct, "focusNewsTitle", false);
			}
			//dots
			if(pageIndicator != null){
				// The normal and selected dot styles come from two separate skin sub-containers.
				XUiSkin focusNormal = skin.getContainer("dotBackgroundNormal");
				XUiSkin focusSelected = skin.getContainer("dotBackgroundSelected");
				pageIndicator.setDotBackground(focusNormal, focusSelected);
			}
		}
	}

	@Override
	public final void init(ActivityDelegate delegate, View parent, View view) {
		super.init(delegate, parent, view);
		this.host = delegate;
		
		// The indicator is used right after lookup, so the parent layout must contain it.
		this.pageIndicator = (PageIndicator)parent.findViewById(ViewIds.pageIndicator);
		// These are starting values; bindData may replace the type with one from the channel.
		pageIndicator.setType(2);
		pageIndicator.setBackgroundColor(Color.WHITE);
		//setup the photopager			
		this.pager = new XPhotoPager(parent, ViewIds.pager);
		this.pager.setPagerListener(pagerListener);
		this.pager.setPageIndicator(this.pageIndicator);
		//设置缩放方式
		this.pager.setScaleType(ImageView.ScaleType.MATRIX);
		
		// The link icon starts hidden and is shown per page by the listener.
		linkIcon = parent.findViewById(ViewIds.linkIcon);
		if(linkIcon != null){
			linkIcon.setVisibility(View.INVISIBLE);
			((ImageView)linkIcon).setImageResource(DrawableIds.linkIcon);
		}
		
		//设置空部分文字显示
		this.pager.setEmptyText(delegate.getActivity().getResources().getString(StringIds.bannerEmpty));
		//设置当前空文字可见
		this.pager.showEmptyView(true);
		
		//设置页面视图id
		this.pager.setPageViewId(ViewIds.pageView);
		
		//判断父亲类型
		View fatherView;
		// When view has no parent yet, the search starts from parent's parent and moves up one
		// more level if that level sits in a ScrollView; otherwise view itself is tested.
		if(view.getParent() == null){
			fatherView = (View)parent.getParent();
			if(fatherView.getParent() != null
					&& fatherView.getParent() instanceof ScrollView){
				fatherView = (View) fatherView.getParent();
			}
		}else{
			fatherView = view;
		}
		//判断需要禁止滚屏
		if((fatherView instanceof ListView) ||  (fatherView instanceof ScrollView)){
			View hpg = parent.findViewById(ViewIds.pager);
			if(hpg instanceof XViewPager){
				((XViewPager)hpg).setInScrollContainer( (ViewGroup) fatherView );
			}
		}
	}
}
