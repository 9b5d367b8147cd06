/*
 * Feeds a ViewPager with image pages, taken either from IXDataItem records or from drawable
 * resource ids; binding uses the resource ids whenever they are set. With scroll-over on, a blank
 * placeholder page is added at each end, and positions are shifted by one between the pager and
 * the data. Removed ImageViews go into a pool that instantiateItem draws from first. When a
 * download finishes, the matching page is found by its Integer tag and bound again. An optional
 * empty view hides its siblings while there is no data.
 */
package com.lorrazo.xlib.ui.widget;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.adapter.BaseDataBind;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class XPhotoPager extends PagerAdapter implements XDownloadListener {

    /**
     * data is null in resIds mode. pageIndex is the data index.
     */
    public interface PagerListener {
        void onPageChanged(int position, IXDataItem data);
        void onClickPage(int pageIndex, IXDataItem pageData);
    }

    /**
     * bindItemView reads resIds whenever it is non-null; setResIds nulls dataArray, and clear
     * nulls both.
     */
    XDataArray dataArray;
    private ArrayList resIds;

    /**
     * A data index, not a pager position; -1 until the first non-empty load sets it to 0.
     */
    int currentIndex = -1;
    /**
     * Number of real pages; getCount adds the two placeholders.
     */
    int count = 0;

    private View rootView;
    private View emptyView = null;

    /**
     * Applied to newly created non-zoom views; MATRIX makes bindItemView fit the image by hand.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.MATRIX;

    BaseDataBind dataBind = null;

    ViewPager viewPager;
    int pageViewId = 0;

    PagerListener pagerListener;
    boolean useZoom = false;
    boolean useScrollOver = true;

    private View headPlaceholder = null;
    private View tailPlaceholder = null;

    ArrayList recycledViews;
    /**
     * Maps each sibling hidden by showEmptyView to the visibility it had before.
     */
    private HashMap hiddenViews;

    PageIndicator pageIndicator;
    
    OnPageChangeListener pageChangeListener = new XPhotoPagerPageListener(this);

    /**
     * If the id is not found under the root, viewPager stays null and setDatas and setResIds
     * return 0 at once.
     */
    public XPhotoPager( View v, int viewId ) {
        rootView = v;
        ViewPager pager = (ViewPager)rootView.findViewById(viewId);
        if( pager != null ) {
            pager.setAdapter( this );
            pager.setOnPageChangeListener( pageChangeListener );
            viewPager = pager;
        }
        recycledViews = new ArrayList( 4 );
    }

    /**
     * position is already a data index, with the placeholder shift removed.
     */
    private void bindItemView( int position, ImageView iv ) {
        // if includes resource id, only load by the id
        if( resIds != null ) {
            iv.setImageResource( ((Integer)resIds.get(position)).intValue() );
        }else {
            IXDataItem item = (IXDataItem)dataArray.get(position);
            if( dataBind != null ) {
                 dataBind.setData( item );
                 dataBind.bindTo( iv, this );
            }
            else {
                 iv.setImageBitmap( XBitmapPool.getInstance().getBitmap(item.getIcon()) );
            }
        }
        if( useZoom )
            ((XTouchImageView)iv).resetMatrix();
        else if( scaleType == ScaleType.MATRIX ) {
            // Relies on the bind above having left a drawable on the view.
            Drawable d = iv.getDrawable();
            int bitmapWidth = d.getIntrinsicWidth();
            int bitmapHeight = d.getIntrinsicHeight();
            int screenWidth = viewPager.getWidth();
            // The height comes from the layout params, so MATCH_PARENT or WRAP_CONTENT (not
            // positive) falls back to the parent's params height.
            int screenHeight = viewPager.getLayoutParams().height;
            
            if( screenWidth <= 0 )
                screenWidth = XDevice.getInstance().getScreenWidth();
            if( screenHeight <= 0 )
                screenHeight = ((View)(viewPager.getParent())).getLayoutParams().height;
                
            // With no known height, only width is fitted: a 400-wide bitmap on an 800-wide pager
            // is scaled by 2.
            if( screenHeight <= 0) {
                if( screenWidth > 0 && bitmapWidth != screenWidth ) {
                    Matrix m = iv.getImageMatrix();
                    float scale = screenWidth * 1.f / bitmapWidth;
                    m.setScale(scale, scale);
                    iv.setImageMatrix(m);
                }
            }
            else {
                float widthScale = screenWidth * 1.f / bitmapWidth;
                float heightScale = screenHeight * 1.f / bitmapHeight;
                if( 1.f != widthScale || 1.f != heightScale ) {
                    Matrix m = iv.getImageMatrix();
                    // The larger scale wins. For a 400x400 bitmap on an 800x1000 pager, the scales
                    // are 2 and 2.5, so it is scaled by 2.5 to 1000 wide and shifted left by
                    // (1000-800)/2 = 100 to centre it. With width winning, the image stays
                    // top-aligned.
                    if( heightScale > widthScale ) {
                        m.setScale(heightScale, heightScale);
                        m.postTranslate( -1.f*(heightScale*bitmapWidth-screenWidth)/2 , 0);
                    }
                    else{
                        m.setScale(widthScale, widthScale);
                    }
                    iv.setImageMatrix(m);
                }
            }
        }
    }
    
    public void clear() {
        // Both modes and the pool are reset; currentIndex keeps its value.
        count = 0;
        dataArray = null;
        resIds = null;
        this.notifyDataSetChanged();
        recycledViews.clear();
    }

    public int count(){
        return count;
    }

    public int currentIdx() {
        return currentIndex;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Only ImageViews go back into the pool; placeholders are just removed.
        if( object instanceof ImageView ) {
            ImageView iv = (ImageView)object;
            ((ViewPager) container).removeView( iv );
            recycledViews.add( iv );
        }
        else
            ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void downloadFail(Object from, XException e) {
    }

    @Override
    public void downloadFinish(Object from) {
        if( dataArray != null && from != null && from instanceof IXDataItem ) {
            IXDataItem item = (IXDataItem)from;
            // Items are matched by guid, and idx equals the tag that instantiateItem put on the
            // page.
            int idx = dataArray.indexByGuid( item.getGuid() );
            if( idx >= 0 ) {
                IXDataItem p = (IXDataItem)dataArray.get( idx );
                if( p.getDataId() > 0 ) {
                    XDataService.getInstance().getStore().loadData(p);
                }

                // Nothing is drawn if that page is not currently in the pager.
                ImageView iv = (ImageView) viewPager.findViewWithTag( new Integer(idx) );
                if( iv != null ) {
                    bindItemView( idx, iv );
                }
            }
        }
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        // Example: 3 items give 5 positions, with 0 as the head, 1 to 3 as data 0 to 2 and 4 as
        // the tail; 0 items give 0 positions and no placeholders.
        return (useScrollOver && count > 0) ? (count + 2) : count;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged,
        // which is how new data reaches pages already on screen.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // One instance of each placeholder is made and then reused.
        if(useScrollOver) {
            if ( position == 0 ){
                if ( headPlaceholder == null ){
                    headPlaceholder = new View(rootView.getContext());
                }
                ((ViewPager) container).addView(headPlaceholder);
                return headPlaceholder;
            }
            else if (position == getCount() - 1) {
                if( tailPlaceholder == null ) {
                    tailPlaceholder = new View(rootView.getContext());
                }
                ((ViewPager) container).addView(tailPlaceholder);
                return tailPlaceholder;
            }
            else {
                position -= 1;
            }
        }

        ImageView iv;

        // New views get their id, scale type and click listener here; pooled views keep the setup
        // from when they were made, except scale type, which setScaleType updates while they are
        // pooled.
        if( recycledViews.size() <= 0 ) {
            if( useZoom )
                iv = new XTouchImageView( this.rootView.getContext() );
            else {
                iv = new ImageView( this.rootView.getContext() );
            }
            iv.setId( pageViewId );

            if( !useZoom ) {
                iv.setScaleType( scaleType );
            }

            iv.setOnClickListener( new PageClickListener(this) );
        }
        else {
            iv = (ImageView)recycledViews.remove( 0 );
        }

        bindItemView( position, iv );

        // Tag is the data index, read back by downloadFinish through findViewWithTag.
        iv.setTag( new Integer(position) );

        ((ViewPager) container).addView( iv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) );

        return iv;
    }

    @Override
    public boolean isListenerValid() {
        // Valid only while the root view has a parent.
        return rootView.getParent() != null;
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

    public void setCurrentIdx( int item ){
        // The caller passes a data index; add 1 to skip the head placeholder.
        if( useScrollOver )
            item++;
        viewPager.setCurrentItem( item );
    }

    public void setDataBind( BaseDataBind bind ){
        dataBind = bind;
    }

    // N为传入的该参数只处理前N项的数据(N如果小于等于0，则处理所有数据)
    public int setDatas( List datas, int limit ) {
        // Returns the number of pages kept; 10 items with a limit of 3 give 3.
        if( viewPager == null ) return 0;

        if( dataArray == null ) {
            // A null list still gets a capacity of 1.
            int capa = datas==null ? 1 : datas.size();
            if( limit > 0 && capa > limit )
                capa = limit;
            dataArray = new XDataArray( capa );
        }
        else {
            dataArray.clear();
        }

        if( datas != null ) {
            int end = ( limit <= 0 || datas.size()<limit ) ? datas.size() : limit;
            for( int i=0; i<end; i++ ) {
                 IXDataItem p = (IXDataItem)datas.get(i);
                 dataArray.add(p);
            }
        }

        count = dataArray.size();

        showEmptyView( count > 0 ? false : true );

        // Notifies only after count is updated, because getCount reads it.
        this.notifyDataSetChanged();

        if( count > 0 && currentIndex < 0 )
            currentIndex = 0;
        if( null != pageIndicator )
            pageIndicator.setCount( count );
        // The pager is moved and the first callback sent only when a listener is set.
        if( count > 0 && currentIndex >= 0 ) {
            if( pagerListener != null ) {
                if( useScrollOver )
                    viewPager.setCurrentItem( currentIndex + 1 );
                pagerListener.onPageChanged( currentIndex, (IXDataItem)dataArray.get(currentIndex) );
            }
        }

        return count;
    }

    /**
     * Finds the empty view by Res.id.tvEmpty under the root the first time; null text also hides
     * it and restores its siblings.
     */
    public void setEmptyText(String text){
        if(emptyView == null) {
            emptyView = rootView.findViewById(Res.id.tvEmpty);
            if(emptyView == null) return;
        }

        if(emptyView instanceof TextView)
            ((TextView)emptyView).setText(text);

        if(text == null)
            showEmptyView(false);
    }

    public void setPageIndicator(PageIndicator indicator) {
        pageIndicator = indicator;
    }

    public void setPageViewId(int id ){
        pageViewId = id;
    }

    public void setPagerListener( PagerListener listener ) {
        pagerListener = listener;
    }

    // N为传入的该参数只处理前N项的数据(N如果小于等于0，则处理所有数据)
    public int setResIds( List resIds, int limit ) {
        // Switches to resource-id mode even when there is no pager.
        dataArray = null;

        if( viewPager == null ) return 0;

        if( this.resIds == null ) {
            int capa = resIds==null ? 1 : resIds.size();
            if( limit > 0 && capa > limit )
                capa = limit;
            this.resIds = new ArrayList( capa );
        }
        else {
            this.resIds.clear();
        }

        if( resIds != null ) {
            int end = ( limit <= 0 || resIds.size()<limit ) ? resIds.size() : limit;
            for( int i=0; i<end; i++ ) {
                 this.resIds.add( resIds.get(i) );
            }
        }

        count = this.resIds.size();

        showEmptyView( count > 0 ? false : true );

        this.notifyDataSetChanged();

        if( count > 0 && currentIndex < 0 )
            currentIndex = 0;
        if( null != pageIndicator )
            pageIndicator.setCount( count );
        if( count > 0 && currentIndex >= 0 ) {
            if( pagerListener != null ) {
                if( useScrollOver )
                    viewPager.setCurrentItem( currentIndex + 1 );
                // No data item in this mode, so null is passed.
                pagerListener.onPageChanged( currentIndex, null );
            }
        }

        return count;
    }

    /**
     * Only pooled views are updated; pages already shown keep their scale type until they are
     * recreated.
     */
    public void setScaleType(ImageView.ScaleType type){
        scaleType = type;

        Iterator it = recycledViews.iterator();
        while( it.hasNext() ) {
            ImageView iv = (ImageView)it.next();
            iv.setScaleType(scaleType);
        }
    }

    /**
     * Changes getCount, so it takes effect on the next notifyDataSetChanged, such as the one in
     * setDatas.
     */
    public void setUseScrollOver( boolean use ){
        useScrollOver = use;
    }

    public void setUseZoom( boolean bUse ){
        useZoom = bUse;
        if( useZoom ) {
            // Zoom stays off below API level 7; the value is read from the Build.VERSION.SDK
            // string.
            if( Integer.parseInt(Build.VERSION.SDK) < 7 )
                useZoom = false;
        }
    }

    public void showEmptyView(boolean bShow) {
        if (emptyView == null) return;

        if (bShow) {
            if (hiddenViews == null) {
                hiddenViews = new HashMap(8);
            }

            // hide all siblings
            ViewGroup parent = (ViewGroup)emptyView.getParent();
            // Every child of the parent is hidden, the empty view included, which is then shown
            // again below; only children that were not already GONE are recorded.
            for (int i = parent.getChildCount()-1; i>=0; i--) {
                 View v = parent.getChildAt(i);
                 int visible = v.getVisibility();
                 if( View.GONE != visible ) {
                     hiddenViews.put(v, v.getVisibility());
                 }
                 v.setVisibility( View.GONE );
            }
            emptyView.setVisibility( View.VISIBLE );
        }else {
            // restore ...
            if (hiddenViews != null) {
                ViewGroup parent = (ViewGroup)emptyView.getParent();
                for( int i=parent.getChildCount()-1; i>=0; i-- ) {
                    View v = parent.getChildAt(i);
                    // Restores only views still GONE that were recorded, so a sibling shown in the
                    // meantime is left alone; the map is never cleared.
                    if( View.GONE == v.getVisibility() && hiddenViews.containsKey(v) )
                        v.setVisibility((Integer)hiddenViews.get(v));
                }
            }
            emptyView.setVisibility( View.GONE );
        }
    }

    @Override
    public void startUpdate(View container){
    }
}
