/*
 * Extends LinearLayout so it can paint a soft shadow band just below one chosen child, the bar,
 * after the normal drawing. setBarShadowColor finds the bar by id and drops the cached paint. draw
 * resolves the shadow's top to the bar's height on first use and builds the paint lazily. When a
 * background is set, the layout also reports a suggested minimum size of 1.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrazo.xlib.ui.XUIUtil;

public class XLinearLayout extends LinearLayout {
    
    private View barView = null;
    /**
     * 0 means no shadow, -1 means resolve to the bar's height on the next draw, and a positive
     * value is the shadow's top edge in pixels.
     */
    private int barShadowTop = 0;
    private int barShadowColor = 0;
    private int barShadowRadius = 0;
    private Paint shadowPaint;
    
    
    public XLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
    
    public XLinearLayout(Context context) {
        super(context);
    }
    
    
    @Override
    public void draw(Canvas canvas) {
        // Shadow is drawn after super so it lies over the children.
        super.draw(canvas);
        
        if( barShadowTop != 0 ) {
            // Resolved only once: later bar height changes are not picked up, and a bar with
            // height 0 at that draw turns the shadow off until setBarShadowColor is called again.
            if( -1 == barShadowTop )
                barShadowTop = barView.getHeight();
            if( barShadowTop > 0 && barView.getVisibility() == View.VISIBLE ) {
                if( shadowPaint == null ) {
                    shadowPaint = new Paint();
                    shadowPaint.setStyle(Paint.Style.FILL);
                    shadowPaint.setColor(barShadowColor);
                    //设置阴影（关键语句）
                    shadowPaint.setShadowLayer(barShadowRadius, 0.0f, 0.0f, barShadowColor);
                }
                canvas.save();
                // Example: top 100 and radius 8 clip to rows 100 to 108, while the rect is drawn
                // shifted up to 92 to 100, so only the blur spilling below it shows. The 2-pixel
                // overhang on each side lets the blur reach both edges.
                Rect r = new Rect(-2,barShadowTop,getWidth()+2,barShadowTop+barShadowRadius);
                canvas.clipRect(r);
                r.top -= barShadowRadius;
                r.bottom -= barShadowRadius;
                canvas.drawRect(r,shadowPaint);
                canvas.restore();
            }
        }
    }
    
    @Override
    protected int getSuggestedMinimumHeight() {
        // With a background, this returns 1 instead of the superclass value, so the background's
        // size sets no minimum.
        return (null == getBackground()) ? super.getSuggestedMinimumHeight() : 1;
    }
    
    @Override
    protected int getSuggestedMinimumWidth() {
        return (null == getBackground()) ? super.getSuggestedMinimumWidth() : 1;
    }
    
    /**
     * Searches this layout's own view tree, so call it after the children exist. A missing view or
     * a colour of 0 turns the shadow off. The default radius is 4 dp, converted to pixels.
     */
    public void setBarShadowColor(int viewId, int shadowColor){
        barView = findViewById(viewId);
        barShadowColor = shadowColor;
        shadowPaint = null;
        if( barView != null && shadowColor != 0 ) {
            barShadowTop = -1;
            barShadowRadius = XUIUtil.getInstance().dipToPx(4);
        }
        else {
            barShadowTop = 0;
        }
    }
    
    /**
     * Same as the two-argument form, but the radius is given directly in pixels.
     */
    public void setBarShadowColor(int viewId, int shadowColor, int shadowRadius){
        barView = findViewById(viewId);
        barShadowColor = shadowColor;
        shadowPaint = null;
        if( barView != null && shadowColor != 0 ) {
            barShadowTop = -1;
            barShadowRadius = shadowRadius;
        }
        else {
            barShadowTop = 0;
        }
    }
}
