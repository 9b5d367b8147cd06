/*
 * Extends ImageView with extra layers around the normal image draw: an XDrawEffect paints behind
 * the image, and a mask, an optional click effect and a border are drawn on top of it. The image
 * itself can be recoloured by gradient colours through an offscreen layer with SRC_IN, or cut to
 * rounded corners when the drawable is a BitmapDrawable. Setting an image can rewrite the layout
 * params so the view keeps the drawable's aspect ratio against a fixed height or width. As a
 * download listener, it swaps in a pooled bitmap once an IXDataItem finishes. The max size setters
 * record the limits so the getters can return them.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XClickEffect;
import com.lorrazo.xlib.ui.XDrawEffect;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;

public class XImageView extends ImageView implements XDownloadListener {
    /**
     * Copies of the values passed to setMaxWidth/setMaxHeight, which the getters return; ImageView
     * keeps its own copy for measuring.
     */
    int widthLimit = 0;
    int heightLimit = 0;

    /**
     * Corner radius in pixels used by onDraw; 0 or less turns the rounded mask off.
     */
    int cornerRadius = 0;
    Path clipPath = null;

    /**
     * Created in every constructor, so onDraw calls it without a null check; clickEffect may stay
     * null.
     */
    XDrawEffect drawEffect = null;
    XClickEffect clickEffect = null;
    
    /**
     * If both flags are set, fitLayoutToDrawable applies only the height rule.
     */
    boolean fitLayoutByHeight = false;
    boolean fitLayoutByWidth = false;

    /**
     * When non-null, onDraw recolours the drawn image: one colour gives a flat fill, two or more a
     * top-to-bottom linear gradient, kept only where the image has alpha.
     */
    private int []gradientColors = null;

    /**
     * This constructor calls neither size setter, so getMaxWidth and getMaxHeight return 0 until
     * they are set.
     */
    public XImageView(Context context) {
        super(context);
        drawEffect = new XDrawEffect();
    }

    public XImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawEffect = new XDrawEffect();
        // Index 0 of the result is maxWidth and index 1 is maxHeight, matching the order of the
        // requested attribute array.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.maxWidth, android.R.attr.maxHeight});
        // Routed through the overridden setters, so the limits are also recorded for the getters.
        // A missing attribute leaves the size unbounded, as ImageView does.
        this.setMaxWidth( a.getDimensionPixelSize(0, Integer.MAX_VALUE) );
        this.setMaxHeight( a.getDimensionPixelSize(1, Integer.MAX_VALUE) );
        a.recycle();
    }

    /**
     * Attributes are read from attrs alone; defStyle is only passed to the superclass.
     */
    public XImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawEffect = new XDrawEffect();
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.maxWidth, android.R.attr.maxHeight});
        this.setMaxWidth( a.getDimensionPixelSize(0, Integer.MAX_VALUE) );
        this.setMaxHeight( a.getDimensionPixelSize(1, Integer.MAX_VALUE) );
        a.recycle();
    }
    
    /**
     * Needs non-null layout params and a non-null drawable when the fixed side is positive. A
     * fixed side of MATCH_PARENT or WRAP_CONTENT (not positive), or a drawable with no intrinsic
     * size, makes the other side WRAP_CONTENT. The params object is edited in place.
     */
    private void fitLayoutToDrawable( Drawable from ) {
        if( fitLayoutByHeight ) {
            boolean bFit = false;
            android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();
            int height = layoutParams.height;
            if( height > 0 ) {
                 int w = from.getIntrinsicWidth();
                 int h = from.getIntrinsicHeight();
                 if( w > 0 && h > 0 ) {
                     // Multiplication comes before the integer division, so only the final result
                     // is truncated: height 200 with a 300x150 drawable gives 200*300/150 = 400.
                     int newWidth = height * w / h;
                     layoutParams.width = newWidth;
                     bFit = true;
                 }    
            }
            if( !bFit ) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        else if( fitLayoutByWidth ) {
            boolean bFit = false;
            android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();
            int width = layoutParams.width;
            if( width > 0 ) {
                 int w = from.getIntrinsicWidth();
                 int h = from.getIntrinsicHeight();
                 if( w > 0 && h > 0 ) {
                     // Example: width 300 with a 600x400 drawable gives 300*400/600 = 200.
                     int newHeight = width * h / w;
                     layoutParams.height = newHeight;
                     bFit = true;
                 }
            }
            if( !bFit ) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Failures are ignored, so the current image stays.
     */
    @Override
    public void downloadFail(Object from, XException e) {
    }

    @Override
    public void downloadFinish(Object from) {
        // The bitmap comes from the shared pool, keyed by the item's icon.
        if( from != null && from instanceof IXDataItem ) {
            setImageBitmap( XBitmapPool.getInstance().getBitmap(((IXDataItem)from).getIcon()) );
        }
    }

    public XDrawEffect getDrawEffect(){
        return drawEffect;
    }

    @Override
    public int getMaxHeight() {
        // Integer.MAX_VALUE when the XML attribute was absent.
        return heightLimit;
    } 

    @Override
    public int getMaxWidth() {
        return widthLimit;
    }
    
    @Override
    public boolean isListenerValid(){
        // The listener counts as valid only while the view has a parent.
        return getParent() != null;
    }

    /**
     * Every call allocates a new ARGB_8888 bitmap that the caller owns; onDraw recycles it right
     * after drawing. Bitmap.createBitmap rejects a width or height of 0, so this needs a laid-out
     * view.
     */
    public Bitmap makeGradient(int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        GradientDrawable rainbow = new GradientDrawable(Orientation.TOP_BOTTOM,
                gradientColors);
        rainbow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        rainbow.setBounds(0, 0, width, height);
        rainbow.draw(canvas);

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // saveLayer returns a positive save count, so 0 means no layer was pushed and the restore
        // below is skipped.
        int count = 0;
        Rect rectBound = new Rect(0,0,getWidth(),getHeight());
        RectF rectfBound = null;

        // The background effect goes first so the image is drawn over it.
        drawEffect.draw(canvas, rectBound);

        // Together with the CENTER_CROP scale type, this result decides below whether the image is
        // clipped to rectBound.
        boolean rectOffset = drawEffect.rectOffset(rectBound);

        Rect clipBounds = null;

        // The image is drawn into this layer so that the later SRC_IN fill replaces its colours
        // while keeping its alpha; corner rounding is not applied on this path.
        if(gradientColors != null) {
            count = canvas.saveLayer(0.f, 0.f, getWidth(), getHeight(), null,
                    Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        }
        else{
            // round the corners by masking the bitmap with a rounded rect
            if(cornerRadius > 0){
                Drawable drawable = super.getDrawable();
                // Rounding needs a BitmapDrawable because the transfer mode is set on its paint;
                // other drawables are drawn with square corners.
                if (drawable != null 
                        && drawable instanceof BitmapDrawable) {
                    // The black rounded rect drawn into this layer becomes the destination, and
                    // the bitmap drawn with SRC_IN keeps only the pixels inside it.
                    count = canvas.saveLayer(0.f, 0.f, getWidth(), getHeight(), null,
                            Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                            | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                            | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

                    Paint paint = new Paint();
                    Paint bitmapPaint = null;
                    paint.setAntiAlias(true);
                    paint.setColor(Color.BLACK);

                    // The rect is inset by half a pixel on each side, so a 100x100 view is masked
                    // over 0.5 to 99.5.
                    rectfBound = new RectF(rectBound);
                    rectfBound.left += 0.5f;
                    rectfBound.right -= 0.5f;
                    rectfBound.top += 0.5f;
                    rectfBound.bottom -= 0.5f;
                    canvas.drawRoundRect(rectfBound, cornerRadius, cornerRadius, paint);
                    bitmapPaint = ((BitmapDrawable) drawable).getPaint();
                    // With SRC_IN, the bitmap's colour is kept where the rounded rect is opaque,
                    // so pixels outside the corners are dropped.
                    bitmapPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
                }
            }
            else if(rectOffset && ImageView.ScaleType.CENTER_CROP == this.getScaleType()) {
                // 先备份原来的Clip区域
                clipBounds = canvas.getClipBounds();
                // 利用新的Clip区域
                canvas.clipRect(rectBound);
            }
        }

        // ImageView draws the drawable here, into the layer when one was saved.
        super.onDraw(canvas);

        // rectfBound is set only on the rounded-corner path, so it marks that SRC_IN was put on
        // the drawable's paint.
        if(rectfBound != null) {
            // The drawable's paint may be shared with other views, so SRC_IN is for this draw only.
            ((BitmapDrawable) super.getDrawable()).getPaint().setXfermode(null);
        }

        if(clipBounds != null) {
            // 恢复原来的Clip
            canvas.clipRect(clipBounds, Op.REPLACE);
        }

        // The fill is drawn after the image, so SRC_IN keeps the gradient only where the layer
        // already holds image pixels.
        if(gradientColors != null) {
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));

            // With two or more colours, a temporary full-size gradient bitmap is drawn and then
            // recycled; with one colour, a flat rect is filled over rectBound.
            if(gradientColors.length > 1) {
                Bitmap bitmap = makeGradient(getWidth(), getHeight());
                canvas.drawBitmap(bitmap, 0, 0, paint);
                bitmap.recycle();
            }
            else{
                paint.setColor(gradientColors[0]);
                canvas.drawRect(rectBound, paint);
            }
        }

        // The layer is composited before the overlays, so the mask, click effect and border are
        // drawn on the main canvas and not through SRC_IN.
        if(count != 0) {
            // 恢复状态
            canvas.restoreToCount(count);
        }

        // The overlays go on top in this order, so the border is drawn above any click highlight.
        drawEffect.drawMask(canvas, rectBound);

        if( clickEffect != null )
            clickEffect.drawEffect( canvas, rectBound, this );
        
        drawEffect.drawBorder(canvas, rectBound);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    public void setClickEffect( XClickEffect newClickEffect ){
        clickEffect = newClickEffect;
    }

    /**
     * The radius is also passed to the draw effect so its layers follow the same corners. Nothing
     * is invalidated here, so the change shows on the next draw.
     */
    public void setCornerRadius(int pixel) {
        cornerRadius = pixel;
        clipPath = null;
        drawEffect.setCornerRadius(pixel);
    }
    
    /**
     * Only read when an image is set through setImageDrawable or setImageResource, so set the flag
     * before the image.
     */
    public void setFitLayoutByHeight( boolean b ) {
        fitLayoutByHeight = b;
    }
    
    public void setFitLayoutByWidth( boolean b ) {
        fitLayoutByWidth = b;
    }
    
    /**
     * The array is kept by reference and used on the next draw; null turns the recolouring off.
     */
    public void setGradientColors( int []newColors ){
        gradientColors = newColors;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The fit runs after super, so the new drawable is already in place.
        super.setImageDrawable(drawable);
        if( fitLayoutByHeight || fitLayoutByWidth ) {
            fitLayoutToDrawable( drawable );
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if( fitLayoutByHeight || fitLayoutByWidth ) {
            // The drawable is read back because super resolves the resource id.
            fitLayoutToDrawable( getDrawable() );
        }
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        // The limit is recorded after super so getMaxHeight matches what ImageView was given.
        super.setMaxHeight(maxHeight);
        heightLimit = maxHeight;
    }

    @Override
    public void setMaxWidth (int maxWidth) {
        super.setMaxWidth(maxWidth);
        widthLimit = maxWidth;
    }
}
