/*
 * Shows the app's first-run guide pages. loadGuides gathers drawables named guide_0, guide_1 and
 * so on up to the first missing name. It then adds a ViewPager and a dot indicator to this layout
 * and drives them with an XPhotoPager. A click on the last page calls the listener's
 * onGuideFinished, or clears the guide itself when there is no listener. clearGuides needs a
 * successful loadGuides first, because the pager is created only there.
 */
package com.lorrazo.xps.bar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.PageIndicator;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.XpsApp.AppHelper;

import java.util.ArrayList;

/**
 * 应用其初次运行时使用的引导页面，解析内置资源文件并显示
 *
 */
public final class GuideView 
	extends RelativeLayout 
	implements XPhotoPager.PagerListener {
	
	/**
	 * 最后一张引导图片的索引
	 */
	private int lastIndex = 0;
	
	public GuideView(Context context) {
		super(context);
	}

	/**
	 * 解析引导图片资源并显示之
	 */
	public final boolean loadGuides(GuideListener listener){
		boolean ret = false;
		Resources resource = this.getResources();
		String pkgName = this.getContext().getPackageName();
		ArrayList<Integer> guideRes = new ArrayList<Integer>(8);
		// The loop ends at the first missing guide_i name, so a gap in the numbering hides every
		// later guide.
		for(int i=0;i>=0;i++){
			int id = resource.getIdentifier("guide_"+i, "drawable",pkgName);
			if( 0 == id) break;
			guideRes.add(id);
		}
		// With no guides this is -1, so no clicked page index can match it.
		lastIndex = guideRes.size() -1;
		
		if(guideRes.size() > 0){
			this.listener = listener;
			//创建相应的引导页面
			ViewPager vp = new ViewPager(this.getContext());
			vp.setId(ViewIds.pager);
			this.addView(vp,new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			//Page Indicator
			PageIndicator pi = new PageIndicator(this.getContext());
			pi.setId(ViewIds.pageIndicator);
			
			LayoutParams piLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					AppHelper.getInstance().dipToPx(10));
			// The bottom margin equals the 10 dp indicator height, which lifts the dots that far
			// above the bottom edge.
			piLp.bottomMargin = piLp.height;
			piLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			this.addView(pi,
					piLp);
			pi.setType(2);
			pi.setColors(Color.GRAY, Color.WHITE, Color.WHITE);
			
			this.setVisibility(View.VISIBLE);
			
			// The XPhotoPager looks up the ViewPager by the id set above, so the ViewPager must be
			// added before this line.
			this.pager = new XPhotoPager(this, ViewIds.pager);
			this.pager.setUseScrollOver(false);
			this.pager.setPageIndicator(pi);
			
			this.pager.setPagerListener(this);
			this.pager.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.pager.setResIds(guideRes,0);
			ret = true;
		}
		// Returns false when no guide drawables exist; in that case no views are added and the
		// listener is not stored.
		return ret;
	}
	
	/**
	 * 清除所有引导图片
	 */
	public final void clearGuides(){
		// The child views are removed and the layout hidden, and then the pager's state is
		// cleared.
		this.removeAllViewsInLayout();
		this.setVisibility(View.GONE);
		this.pager.clear();
	}
	
	/**
	 * 引导功能关联的监听器
	 */
	private GuideListener listener = null;
	/**
	 * 页面
	 */
	private XPhotoPager pager = null;


	@Override
	public final void onPageChanged(int position, IXDataItem data) {

	}

	@Override
	public final void onClickPage(int pageIndex, IXDataItem pageData) {
		//判断如果是最后一个索引就，关闭提示
		if(this.lastIndex == pageIndex){
			if(null != this.listener){
				// When a listener exists it takes over finishing, and this view is not cleared
				// here.
				this.listener.onGuideFinished();
			}else{
				this.clearGuides();
			}
		}
	}
}
