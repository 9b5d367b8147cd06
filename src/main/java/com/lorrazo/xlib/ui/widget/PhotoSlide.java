/*
 * Shows one data item at a time in an ImageSwitcher and steps through a list of items by index.
 * setDatas copies the items and reports the count to the empty view and to an optional
 * PageIndicator. showPhoto and slide move currentIndex and then either hand the item to a
 * SlideListener or show its icon bitmap from XBitmapPool. As an XDownloadListener, a finished
 * download matching the current item reloads it from the store and shows it again.
 * setPageIndicator must come before setDatas for the indicator to get the count, and setDatas must
 * come before any showPhoto, slide or download callback.
 */
package com.lorrazo.xlib.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

import java.util.List;

public class PhotoSlide implements ViewSwitcher.ViewFactory, XDownloadListener {
	/**
	 * Called with the item to show instead of the switcher showing its icon.
	 */
	public interface SlideListener {
		void onSlide(int index, IXDataItem item);
	}

	XDataArray  			_datas;//the data
	SlideListener slideListener;
	final int 				PAGE_SIZE=120;
	int     				currentIndex=0; // the current picture index
	int 			    	showPhotoCount=0;//总共有多少照片
	
	GestureDetector 		gestureDetector=null;
	
	private PageIndicator  	pageIndicator;
	private Activity 		activity;
	private View 			rootView;
	private ImageSwitcher 	switcher;
	private int     		prevInAnimation=0,prevOutAnimation=0,nextInAnimation=0,nextOutAnimation=0;
	boolean focused=false;
	private View emptyView=null;
	private ImageView.ScaleType scaleType=ImageView.ScaleType.FIT_CENTER;

	
	/**
	 * setFactory makes the switcher create its two ImageViews right away through makeView, so they
	 * take the scale type held at that moment; setScaleType updates them later.
	 */
	public PhotoSlide(Activity activity,View rootView,int layoutId) {
		this.activity=activity;
		this.rootView=rootView;
		switcher = (ImageSwitcher)this.rootView.findViewById(layoutId);
		switcher.setOnTouchListener(touchListener);
		switcher.setFactory(this);
		gestureDetector=new GestureDetector(this.activity, new GestureHandler(this));
	}
	
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor installs it on the switcher.
	 */
	View.OnTouchListener touchListener=new SlideTouchListener(this);
	
	/**
	 * For an empty list every child of the empty view's parent is hidden and only the empty view
	 * is shown; otherwise all of them are shown and the empty view is hidden. Does nothing until
	 * setEmptyText has found the view.
	 */
	private void showEmptyView(boolean empty) {
		if(emptyView!=null){
			if(empty) {
				ViewGroup group = (ViewGroup) emptyView.getParent();
				for(int i=group.getChildCount()-1;i>=0;i--) {
					group.getChildAt(i).setVisibility(View.GONE);
				}
				emptyView.setVisibility(View.VISIBLE); 
			} else {
				ViewGroup group = (ViewGroup) emptyView.getParent();
				for(int i=group.getChildCount()-1;i>=0;i--) {
					group.getChildAt(i).setVisibility(View.VISIBLE);
				}
				emptyView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Moves one step, or returns false with nothing changed at either end: with 3 items, next from
	 * index 2 or previous from index 0 fails. The animation ids must name real animation resources
	 * before sliding, since their default 0 names none.
	 */
	final boolean slide(boolean next) {
		//update the show imageView
		if(next) {
			if(showPhotoCount>currentIndex+1) {
				currentIndex++;
			} else {
				return false;
			}
			switcher.setInAnimation(AnimationUtils.loadAnimation(activity, nextInAnimation));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(activity, nextOutAnimation));          
		} else {
			if(currentIndex>0) {
				currentIndex--;
			} else {
				return false;
			}
			switcher.setInAnimation(AnimationUtils.loadAnimation(activity, prevInAnimation));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(activity, prevOutAnimation));
		}
		showPhoto(currentIndex,true);
		return true;
    }
	
	public int count() {
		return showPhotoCount;
	}
	
	public int currentIdx() {
		return currentIndex;
	}
	

	/**
	 * Valid only while the switcher still sits in a view tree.
	 */
	@Override
	public boolean isListenerValid() {
		return switcher.getParent()!=null;
	}
	
	/**
	 * Acts only when the finished data is an IXDataItem equal to the item at currentIndex, so
	 * downloads for pages already left are ignored.
	 */
	@Override
	public void downloadFinish(Object data) {
		if(data==null)return;
		if(data instanceof IXDataItem) {
			IXDataItem item=(IXDataItem)_datas.get(currentIndex);
			if(item.isEqualData((IXData) data)) {
				XPSService.getInstance().getStore().loadData(item);
				if(slideListener!=null) {
					slideListener.onSlide(currentIndex, item);
				} else {
					switcher.setImageDrawable(new BitmapDrawable(XBitmapPool.getInstance().getBitmap(item.getIcon())));
				}
			}
		}
	}

	@Override
	public void downloadFail(Object failData,XException exception) {
	}
	
	/**
	 * for ViewFactory implement
	 */
	@Override
	public View makeView() {
		ImageView view = new ImageView(activity);
		view.setScaleType(scaleType);
		view.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.FILL_PARENT, ImageSwitcher.LayoutParams.FILL_PARENT));
		return view;
	}
	
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public ImageSwitcher getSwitcher() {
		return switcher;
	}
	
	public View.OnTouchListener getTouchListener() {
		return this.touchListener;
	}

	public boolean isFocused() {
		return focused;
	}

	/**
	 * Reuses the existing array after clearing it. A maxSize of 0 or less copies the whole list,
	 * while a longer list is cut to maxSize, e.g. 10 items with maxSize 4 copies the first 4. A
	 * null list leaves the array empty. Every element must be an IXDataItem, and currentIndex is
	 * not reset.
	 */
	public int setDatas(List datas,int maxSize) {
		if(this._datas==null) {
			int initialCapacity=datas==null?1:datas.size();
			if(maxSize>0 && initialCapacity>maxSize) initialCapacity=maxSize;
			this._datas=new XDataArray(initialCapacity);
		} else
			this._datas.clear();
		if(datas!=null) {
			if(maxSize<=0 || datas.size()<maxSize) maxSize=datas.size();
			for(int i=0;i<maxSize;i++) {
	    		IXDataItem data=(IXDataItem)datas.get(i);
				this._datas.add(data);
	    	}
		}
		this.showPhotoCount=this._datas.size();
		showEmptyView(this.showPhotoCount<=0);
		if(pageIndicator!=null)pageIndicator.setCount(showPhotoCount);
    	return this.showPhotoCount;
	}
	
	/**
	 * The view with id tvEmpty is looked up only once, and its text is set only on that first
	 * successful lookup. A null text shows the content again.
	 */
	public void setEmptyText(String str) {
		if(emptyView==null) {
			emptyView=rootView.findViewById(Res.id.tvEmpty);
			if(emptyView==null) return;
			if(emptyView instanceof TextView)((TextView)emptyView).setText(str);
		}
		if(str==null)showEmptyView(false);
	}
	
	public void setNextAnimation(int inAnim,int outAnim) {
		this.nextInAnimation 	= inAnim;
		this.nextOutAnimation   = outAnim;
	}
	
	public void setPageIndicator(PageIndicator pageIndicator) {
		this.pageIndicator = pageIndicator;
	}
	
	public void setPrevAnimation(int inAnim,int outAnim) {
		this.prevInAnimation 	= inAnim;
		this.prevOutAnimation   = outAnim;
	}
	
	/**
	 * Every switcher child is assumed to be an ImageView made by makeView.
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType=scaleType;
		int count=switcher.getChildCount();
		for(int i=0;i<count;i++) {
			ImageView item=(ImageView)switcher.getChildAt(i);
			item.setScaleType(scaleType);
		}
	}


	public void setSlideListener(SlideListener slideListener) {
		this.slideListener = slideListener;
	}
	
	/**
	 * Returns false for an index outside 0..count-1 or for a null item, though a null item still
	 * moves currentIndex. With animate false the switcher's animations are removed, and they stay
	 * removed until slide sets them again.
	 */
	public boolean showPhoto(int index,boolean animate) {
		if(index<0 || index>=this.showPhotoCount) return false;
		currentIndex=index;
		IXDataItem data=(IXDataItem)_datas.get(index);
		if(data==null)return false;
		if(!animate) {
			switcher.setInAnimation(null);
			switcher.setOutAnimation(null);
		}
		if(pageIndicator!=null)pageIndicator.setCurrent(index);
		if(slideListener!=null) {
			slideListener.onSlide(currentIndex, data);
		} else {
			switcher.setImageDrawable(new BitmapDrawable(XBitmapPool.getInstance().getBitmap(data.getIcon())));
		}
		return true;
	}
}
