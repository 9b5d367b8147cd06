/*
 * Feeds a Gallery with image views. setDatas copies each item's icon key, getView makes or reuses
 * an ImageView, and createDrawable turns the key into a reflection bitmap sized by setImageSize.
 * Sizes and shadow are fields read when views are made, so set them before the gallery first asks
 * for views.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one icon key per position and builds a fresh drawable on every getView.
 */
public class CoverFlowImageAdapter extends BaseAdapter
{
	
	private Context context;
	/**
	 * String keys by position. Null until the first setDatas with non-empty data.
	 */
	private ArrayList icons;
	/**
	 * A radius of 0 means no shadow is applied.
	 */
	private int shadowRadius = 0;
	private int shadowOffset = 0;
	/** 
	 * 项目宽度
	 */
	int imageWidth = 0; 
	/**
	 * 项目最大高度
	 */
	int maxHeight  = 0; 
	/** 项目固定高度 */
	int imageHeight = 0;
	
	public CoverFlowImageAdapter(Context context)
	{
		this.context = context;
		// Default item size is 160 × 182 dp.
		setImageSize(XUIUtil.getInstance().dipToPx(160), XUIUtil.getInstance().dipToPx(182));
	}		

	BitmapDrawable createDrawable(int position)
	{
		Bitmap bm = XBitmapPool.getInstance().getBitmap((String)icons.get(position));
		// Falls back to the default icon if the pool has none. The result is null when neither
		// exists.
		if ( bm == null )
			bm = XUIUtil.getInstance().getDefaultIconBitmap(XUIUtil.ICON_TYPE_LARGE);
		
		BitmapDrawable d = null;
		if (bm != null)
		{
			// Builds a new bitmap on every call, so returning to a position repeats the work.
			bm = XBitmapPool.getInstance().createReflectionImage(bm, imageWidth, imageHeight, 1, 0);
			d = new BitmapDrawable(context.getResources(), bm);
			d.setAntiAlias(true);
		}
		return d;
	}
	
	@Override
	public int getCount()
	{
		// Null icons, before any data or after an empty first setDatas, count as 0.
		return icons == null ? 0 : icons.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself; no data object is kept.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ImageView view;
		
		// A recycled view keeps its earlier layout size and shadow, and only its drawable is
		// replaced.
		if (convertView != null && convertView instanceof ImageView) 
		{
			view = (ImageView)convertView;
			
			view.setImageDrawable(createDrawable(position));
			
		} 
		else 
		{
			// Made as an XImageView so the shadow branch below can reach getDrawEffect through a
			// cast.
			view = new XImageView(context);
		
			// A parent not yet laid out reports 0, so it gets maxHeight.
			int parentHeight = parent.getHeight();
			
			// Uses the parent's height once it is laid out and smaller than maxHeight, for example
			// 273 when imageHeight is 182.
			if (parentHeight > 1 && parentHeight < maxHeight) {
				// With imageHeight 182 (maxHeight 273), a parent of 250 gives 250, and a parent of
				// 300 or 0 gives 273.
				view.setLayoutParams(new Gallery.LayoutParams(imageWidth, parentHeight));
			} else {
				view.setLayoutParams(new Gallery.LayoutParams(imageWidth, maxHeight));
			}
		
			// Fills the view, cropping whatever does not fit.
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageDrawable(createDrawable(position));
			
			if ( this.shadowRadius!=0 )
				((XImageView)view).getDrawEffect().setShadow(this.shadowRadius, this.shadowOffset, 0);					
		}
		
		return view;
	}
	
	public void setDatas(List datas) 
	{
		// Rows without an icon still get an empty entry, so positions stay aligned with datas.
		// Null or empty datas leave no icons.
		if (icons != null) 
			icons.clear();
		// The list is reused across calls. datas must hold only IXDataItem objects, or the cast
		// throws.
		if (datas != null && datas.size()>0) {
			if ( icons==null )
				icons = new ArrayList(datas.size());
			String icon;
			for(Iterator iter = datas.iterator(); iter.hasNext(); ) {
				icon = ((IXDataItem)iter.next()).getIcon();
				if (icon != null && icon.length()>0) {
					icons.add(icon);
				} else {
					icons.add("");
				}
			}
		}
	}
	
	public void setImageSize(int width, int height)
	{
		this.imageWidth = width;
		this.imageHeight = height;
		// maxHeight is 1.5 × the fixed height: 182 gives 273.
		this.maxHeight = height * 3 / 2;
	}
	
	public void setShadow(int radius, int offset)
	{
		// The shadow is applied only to views created after this call.
		this.shadowOffset = offset;
		this.shadowRadius = radius;
	}
}
