/*
 * A ViewPager that, once it claims a drag, asks a given scrolling parent to stop intercepting
 * touches, so that parent does not take the gesture away from paging.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * support prevent to be interrupted by scrollview 
 */
public class XViewPager extends ViewPager {
    private ViewGroup scrollParent = null;
    
    public XViewPager(Context context) {
        super(context);
    }

    public XViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = super.onInterceptTouchEvent(event);
        if(null != this.scrollParent){
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            // Only a MOVE the pager itself has claimed triggers the request; ViewGroup clears it
            // on the next ACTION_DOWN, so it lasts for one gesture.
            if (true == ret && MotionEvent.ACTION_MOVE == action) {
                this.scrollParent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return ret;
    }
    
    /**
     * set ViewPager in a parent can scroll
     * @param scrollParent The parent view can scroll
     */
    public void setInScrollContainer(ViewGroup scrollParent){
        // Passing null turns the behaviour off and leaves a plain ViewPager.
        this.scrollParent = scrollParent;
    }

}
