/*
 * Handles page selection in an XPhotoPager's inner ViewPager. It maps the selected page to a data
 * index and stores it as currentIndex, then passes it with its item to pagerListener and moves
 * pageIndicator. With useZoom it also refits every XTouchImageView child. With useScrollOver,
 * pages 0 and count + 1 are outer pages that only send the selection back to the nearest real
 * page.
 */
package com.lorrazo.xlib.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.xlib.ui.IXDataItem;

class XPhotoPagerPageListener implements ViewPager.OnPageChangeListener {

    final XPhotoPager pager;
    
    XPhotoPagerPageListener(XPhotoPager pager){
        this.pager = pager;
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if(this.pager.useScrollOver){
            // scroll over
            if(0 == position ){
                // Selecting page 0 moves back to page 1, and page count + 1 moves back to page
                // count; the return skips the rest, which then runs when the real page is
                // selected.
                this.pager.viewPager.setCurrentItem(1);
                return;
            }else if(position == this.pager.count + 1){
                this.pager.viewPager.setCurrentItem(this.pager.count);
                return;
            }else{
                // Pages 1..count map to data indices 0..count - 1; with count 5, page 3 gives
                // index 2.
                position -= 1;
            }
        }
        this.pager.currentIndex = position;
        IXDataItem item = null;
        if(null != this.pager.dataArray){
            item = (IXDataItem)this.pager.dataArray.get(position);
            if(null == item){
                // A null item stops here after currentIndex is already updated, so the listener,
                // the indicator and the zoom reset are all skipped.
                return;
            }
        }
        if(null != this.pager.pagerListener){
            this.pager.pagerListener.onPageChanged(position, item);
        }
        if(null != this.pager.pageIndicator){
            this.pager.pageIndicator.setCurrent(position);
            this.pager.pageIndicator.invalidate();
        }
        if(this.pager.useZoom){
            // reset all the matrix for zoom view
            int childs = this.pager.viewPager.getChildCount();
            // Children include neighbouring pages the ViewPager keeps alive, so a page swiped back
            // to shows fitted again instead of keeping its old zoom.
            for(int i=0;i<childs;i++){
                View chd = this.pager.viewPager.getChildAt(i);
                if(chd instanceof XTouchImageView){
                    ((XTouchImageView)chd).resetMatrix();
                }
            }
        }
    }

}
