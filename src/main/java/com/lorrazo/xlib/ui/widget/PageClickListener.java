/*
 * One listener serves all pages. Each page view's tag must be an Integer index, used both as the
 * reported index and as the position in dataArray.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.View;

import com.lorrazo.xlib.ui.IXDataItem;

/**
 * Reports a click on a page to the pager listener, with the page's data index (its tag) and
 * item, or a null item in resIds mode.
 */
class PageClickListener implements View.OnClickListener {

    final XPhotoPager pager;

    PageClickListener(XPhotoPager pager){
        this.pager = pager;
    }

    @Override
    public void onClick(View v) {
        // Without a pager listener, the click is ignored.
        if(null != this.pager.pagerListener){
            int index = ((Integer)v.getTag()).intValue();
            IXDataItem item = null;
            if(null != this.pager.dataArray){
                // The tag index must lie within dataArray.
                item = (IXDataItem)this.pager.dataArray.get(index);
            }
            this.pager.pagerListener.onClickPage(index, item);
        }
    }
}
