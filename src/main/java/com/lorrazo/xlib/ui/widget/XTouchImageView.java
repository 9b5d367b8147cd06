/*
 * Shows a drawable through an image matrix built only from a scale and a translation, so one
 * finger pans and two fingers pinch-zoom. fitImage sets the starting scale and position when the
 * view size changes or resetMatrix is called. onTouchEvent keeps a mode (0 idle, 1 drag, 2 pinch)
 * and feeds moveImage and zoomAt, which rebuild the matrix with the translation clamped to the
 * view. While a drag actually moves the image, the parent is asked not to intercept, so a pager
 * above gets the swipe only once the image sits at its edge.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.XUIUtil;

/**
 * 支持手势缩放的ImageView
 */
public class XTouchImageView extends ImageView {
        
    /**
     * Current zoom factor, applied to the drawable's minimum size; translation holds the scaled
     * image's top-left offset in view pixels.
     */
    private float scale;
    private float minScale;
    private PointF translation;
    /**
     * In a drag, the last finger position in view pixels; in a pinch, the pinch midpoint converted
     * to unscaled image coordinates.
     */
    private PointF lastTouch;
    /**
     * Where the drag began, to tell a drag from a tap.
     */
    private PointF downTouch = new PointF();
    private PointF imageSize;
    /**
     * Finger distance at the previous pinch step; new distance divided by this gives the zoom
     * step.
     */
    private float lastSpacing;
    
    private Matrix matrix = null;
    private int touchMode = 0;
    private boolean disallowRequested = false;
    /**
     * Holds 8 until init replaces it with XUIUtil's dipToPx of 8; it is compared with pixel
     * distances from downTouch to end the pressed state.
     */
    private int touchSlop = 8;
    
    /**
     * get gap between two finger
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return FloatMath.sqrt(x * x + y * y);
    }
    
    private void init(){
        this.touchSlop = XUIUtil.getInstance().dipToPx(this.getContext(), touchSlop);
        this.matrix = new Matrix();
        this.lastTouch = new PointF();
        // ImageView applies setImageMatrix only with ScaleType.MATRIX, so without this the matrix
        // built here would be ignored.
        super.setScaleType(ScaleType.MATRIX); 
        this.scale = 1.0f;
        this.translation = new PointF(0,0);
        this.imageSize = new PointF(0,0);
    }
    
    public XTouchImageView(Context context) {
        super(context);
        init();
    }

    public XTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * scale the image
     * @param ratio [0,1]:zoom out (1,infinity]: zoom in
     */
    private void zoomAt(float ratio, float x, float y){
        // Limits the step so scale never falls below minScale: scale 0.8, minScale 0.5 and ratio
        // 0.5 become ratio 0.625, which gives exactly 0.5.
        if(this.scale * ratio < this.minScale){
            ratio = this.minScale/this.scale;
        }
        this.scale = this.scale * ratio;
        // The target translation puts image point (x, y) at the view centre: width 400, x 100 and
        // scale 2 give px 200 - 200 = 0; moveImage then clamps it.
        float px = this.getWidth()/2 - this.scale * x;
        float py = this.getHeight()/2 - this.scale * y;
        this.moveImage(px - this.translation.x, py - this.translation.y);
    }
    
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
     }
    
    /**
     * move the image. not allowed image to be moved out of display area(when image is bigger than view area)
     * or outside of view(when image is smaller than view area)
     * @param dx
     * @param dy
     * @return true image move, false nothing happen
     */
    private boolean moveImage(float dx, float dy){
        float px = this.translation.x + dx;
        float py = this.translation.y + dy;
        Drawable d = getDrawable();
        if(null == d){
            return false;
        }
        
        float sw = d.getMinimumWidth() * this.scale;
        float sh = d.getMinimumHeight() * this.scale;
        float overflow = sw - this.getWidth();
        // A scaled image wider than the view keeps px in [-overflow, 0] so no gap shows at a side;
        // a drawable 400 wide at scale 1.5 is 600 in a 480 view, so overflow is 120. A narrower
        // image is centred and cannot pan sideways.
        if(overflow > 0){
            if(px > 0){
                px = 0;
            }else if(px < -overflow){
                px = -overflow;
            }
        }else{
            px = (this.getWidth() - sw) / 2;
        }
        overflow = sh - this.getHeight();
        if(overflow > 0){
            if(py > 0){
                py = 0;
            }else if(py < -overflow){
                py = -overflow;
            }
        }else{
            py = (this.getHeight() - sh) / 2;
        }
        // False when clamping left the position as it was; onTouchEvent then leaves the gesture to
        // the parent.
        boolean changed = !(px == this.translation.x && py == this.translation.y);
        this.translation.x = px;
        this.translation.y = py;
        // setScale resets the matrix before the translate, so no earlier state survives; the
        // matrix is only applied by the caller.
        this.matrix.setScale(this.scale, this.scale);
        this.matrix.postTranslate(px, py);
        return changed;
    }
    
    
    /**
     * Sets minScale and scale from the drawable's minimum size and the view size, centres the
     * image and applies the matrix; without a drawable it does nothing.
     */
    private void fitImage(){
        Drawable d = getDrawable();
        if(null != d){
            this.imageSize.x = d.getMinimumWidth();
            this.imageSize.y = d.getMinimumHeight();
            // minScale fits a larger image wholly inside the view, or stays 1 if it already fits:
            // 800x600 in a 400x400 view gives min(0.5, 0.667) = 0.5, shown 400x300 at translation
            // (0, 50).
            this.minScale = 1.0f;
            if(this.imageSize.x > this.getWidth()){
                this.minScale = this.getWidth() * 1.0f / this.imageSize.x;
            }
            if(this.imageSize.y > this.getHeight()){
                float ymin = this.getHeight() * 1.0f / this.imageSize.y;
                if(this.minScale > ymin){
                    this.minScale = ymin;
                }
            }
            // An image that fits is enlarged until its tighter side meets the view while minScale
            // stays 1: 200x100 in 400x400 gives scale min(2, 4) = 2 and translation (0, 100), and
            // a pinch can shrink it to scale 1.
            if(this.minScale >= 1.0f){
                // image fits in the view, scale it to fit the view
                float xscale = this.getWidth() * 1.0f / this.imageSize.x;
                float yscale = this.getHeight() * 1.0f / this.imageSize.y;
                this.scale = xscale;
                if(this.scale > yscale){
                    this.scale = yscale;
                }
            }else{
                this.scale = this.minScale;
            }
            int sw = this.getWidth() - (int)(this.imageSize.x * this.scale);
            int sh = this.getHeight() - (int)(this.imageSize.y * this.scale);
            // The gaps are ints, so halving them rounds toward zero.
            this.translation.x = sw / 2;
            this.translation.y = sh / 2;
            this.matrix.setScale(this.scale, this.scale);
            this.matrix.postTranslate(this.translation.x, this.translation.y);
            super.setImageMatrix(this.matrix);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fitting reads getWidth and getHeight, which match the new size only from here on.
        fitImage();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // begin touch
            this.matrix.set(this.getImageMatrix());
            this.lastTouch.set(event.getX(), event.getY());
            this.downTouch.set(event.getX(), event.getY());
            this.touchMode = 1;
            disallowRequested = false;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the mode, so the finger left after a pinch does not pan
            // until a new ACTION_DOWN.
            this.touchMode = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if(1 == this.touchMode){
                // move
                if(this.moveImage(event.getX() - this.lastTouch.x, event.getY() - this.lastTouch.y)){
                    if (!disallowRequested) {
                        ((ViewGroup)this.getParent()).requestDisallowInterceptTouchEvent(true);
                    }
                }
                if(this.isPressed()){
                    // A drag beyond touchSlop from where it began clears the pressed state.
                    if(Math.abs(event.getX() - this.downTouch.x) > touchSlop || Math.abs(event.getY() - this.downTouch.y) > touchSlop){
                        this.setPressed(false);
                    }
                }
                // Updated on each move, so the next delta is measured from here and not from where
                // the drag began.
                this.lastTouch.set(event.getX(), event.getY());
            }else if(2 == this.touchMode){
                // scale
                float newSpacing = this.spacing(event);
                // lastSpacing is always above 10 here, since both this check and the one at
                // ACTION_POINTER_DOWN reject smaller distances, so the division is safe from zero.
                if (newSpacing > 10f) {
                    // lastTouch stays the image point under the first pinch midpoint, so each step
                    // centres the view on that same point.
                    zoomAt(newSpacing/this.lastSpacing, this.lastTouch.x, this.lastTouch.y);
                    this.lastSpacing = newSpacing;
                }
                if(this.isPressed()){
                    this.setPressed(false);
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // spacing reads pointers 0 and 1, which both exist once a second finger is down.
            this.lastSpacing = this.spacing(event);
            if (this.lastSpacing > 10f) {
               this.midPoint(this.lastTouch, event);
               // Midpoint to unscaled image coordinates: midpoint x 250, translation 50 and scale
               // 2 give 100; negative results clamp to 0.
               float x = (this.lastTouch.x - this.translation.x) / this.scale;
               float y = (this.lastTouch.y - this.translation.y) / this.scale;
               if(x < 0){
                   x = 0;
               }
               if(y < 0){
                   y = 0;
               }
               this.lastTouch.x = x;
               this.lastTouch.y = y;
               this.touchMode = 2;
            }
            break;
        }
        // Applied after every event, even with no change, because moveImage and zoomAt only update
        // the field.
        super.setImageMatrix(this.matrix);
        return ret;
    }
    
    public void resetMatrix(){
        // XPhotoPagerPageListener calls this on each page selection when zoom is on, undoing any
        // zoom and pan.
        fitImage();
    }
    
}
