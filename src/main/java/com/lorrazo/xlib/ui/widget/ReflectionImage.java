/*
 * Replaces every bitmap it is given with a composite twice as tall: the original on top, a 4 px
 * strip in the default black paint, then a vertically flipped copy that fades out downwards.
 * doReflection builds the composite, recycles the previously shown one and remembers the source.
 * Detaching recycles the shown composite, and reattaching rebuilds it from that source.
 * setImageBitmap and setImageResource both go through doReflection, and the constructors taking
 * attributes build from the layout's drawable, which must be a BitmapDrawable.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrazo.xlib.util.XLog;

/**
 * 带倒影的ImageView.
 */
public class ReflectionImage extends ImageView {
	private boolean reflectionMode=true;
	/**
	 * The bitmap the shown reflection was made from, to make it again after a detach.
	 */
	private Bitmap source = null;
	public ReflectionImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		doReflection(((BitmapDrawable)this.getDrawable()).getBitmap());
	}
	
	public ReflectionImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doReflection(((BitmapDrawable)this.getDrawable()).getBitmap());
	}
	
	public ReflectionImage(Context context) {
		super(context);
	}

	private void doReflection(Bitmap originalImage) {
		try{
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();
			
			Matrix matrix = new Matrix();
			matrix.preScale(1, -1);
			
			// Scaling y by -1 gives an upside-down copy of the same size.
			Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, 0,
					width, height, matrix, false);
			
			Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height
					+ height, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmapWithReflection);
			canvas.drawBitmap(originalImage, 0, 0, null);
			
			Paint paint = new Paint();
			int reflection=4;
			canvas.drawRect(0, height, width, height+reflection, paint);
			// The copy starts 4 px below the original, so for height 100 it covers rows 104 to 199
			// and its last 4 rows fall outside the 200-row bitmap.
			canvas.drawBitmap(reflectionImage, 0, height+reflection, null);
			
			// DST_IN keeps the pixels already drawn below the original and scales their alpha by
			// the gradient, from 0x80 at the original's bottom edge down to 0, so the reflection
			// starts at half opacity.
			paint = new Paint();
			paint.setShader(new LinearGradient(0, originalImage.getHeight(), 0,
					bitmapWithReflection.getHeight() + reflection, 0x80ffffff, 0x00ffffff,
					Shader.TileMode.CLAMP));
			
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
					+ reflection, paint);
			// The previously displayed composite is recycled here, but not the source itself, such
			// as the layout's src, which other views may share.
			Drawable old = getDrawable();
			if (old!=null&&old instanceof BitmapDrawable) {
				BitmapDrawable oldDrawable = (BitmapDrawable)old;
				if(oldDrawable.getBitmap()!=null && oldDrawable.getBitmap()!=originalImage && !oldDrawable.getBitmap().isRecycled())oldDrawable.getBitmap().recycle();
			}
			// super is called because this class's own setImageBitmap routes back into
			// doReflection.
			super.setImageBitmap(bitmapWithReflection);
			source = originalImage;
			// The flipped copy is only an intermediate and is freed once drawn into the composite.
			if(!reflectionImage.isRecycled())reflectionImage.recycle();
		} catch(Throwable e) {
			XLog.getLog().error("DoReflection error:", e);
		}
	}

	public boolean getReflectionMode() {
		return reflectionMode;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The reflection recycled at the last detach is made again from its source.
		Drawable shown = getDrawable();
		if (source != null && !source.isRecycled() && shown instanceof BitmapDrawable
				&& ((BitmapDrawable)shown).getBitmap().isRecycled())
			doReflection(source);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Recycles the composite while source is kept, so onAttachedToWindow can rebuild it.
		Drawable old = getDrawable();
		if (old!=null&&old instanceof BitmapDrawable) {
			BitmapDrawable oldDrawable = (BitmapDrawable)old;
			if(oldDrawable.getBitmap()!=null && !oldDrawable.getBitmap().isRecycled())oldDrawable.getBitmap().recycle();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		
		doReflection(bm);
	}

	@Override
	public void setImageResource(int resId) {
		// The decoded bitmap becomes the source and is kept for rebuilding.
		doReflection(BitmapFactory.decodeResource(getResources(), resId));
	}

	public void setReflectionMode(boolean reflectionMode) {
		this.reflectionMode = reflectionMode;
	}

}
