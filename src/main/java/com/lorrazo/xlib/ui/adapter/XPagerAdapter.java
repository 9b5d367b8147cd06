/*
 * Shows a list of ready-made views as ViewPager pages. instantiateItem adds views.get(position) to
 * fill the pager and returns that view as the page key, isViewFromObject matches by identity, and
 * destroyItem removes it. Because getItemPosition always answers POSITION_NONE, calling
 * notifyDataSetChanged after setViews rebuilds every page. No state is saved or restored.
 */
package com.lorrazo.xlib.ui.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class XPagerAdapter extends PagerAdapter{

	/**
	 * Page views in order; null means no pages.
	 */
	List views;
	
	/**
	 * Removes the page view itself, which may no longer be in views after setViews.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		return views != null ? views.size() : 0;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView((View) views.get(position), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

    /**
     * The pager is not notified here; follow this with notifyDataSetChanged.
     */
    public void setViews(List views) {
		this.views = views;
	}

}
