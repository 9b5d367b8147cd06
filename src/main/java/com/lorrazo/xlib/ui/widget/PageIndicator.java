/*
 * Draws a row or column of page dots, one per page, with the dot at the current index drawn in the
 * active style. For type 1 the current dot also gets its 1-based number written over it. Colors
 * come from layout attributes, setColors or setDotBackground; a color of 0 means that dot style
 * comes from a drawable, or is not drawn at all, instead of a paint. The dot radius is derived
 * from the view's cross-axis size and is shared by onMeasure and draw, so dot size and spacing
 * follow the view's thickness. Paints are built lazily on the first draw.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.ui.XUiSkin;

public class PageIndicator extends View {
	
	public static final int HORIZONTAL=0;
	public static final int VERTICAL=1;
	
	/**
	 * Selects the dot look: 2 fills the inactive dots, any other value strokes them as 1dp rings,
	 * and 1 also draws the page number on the active dot.
	 */
	int type=0;
	
	int textColor=0xffffffff;
	int strokeColor=0;
	int circleColor=0;
	int orientation=HORIZONTAL;
	int gravity=Gravity.CENTER;

	int count=0;
	int current=0;
	
	private Paint dotPaint;
	private Paint activeDotPaint;
	private Paint textPaint;
	
	private Drawable dotDrawable;
	private Drawable activeDotDrawable;
	
	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Attributes are read without a namespace. An exception thrown while reading ends the parsing
	 * and leaves every field not yet read at its default.
	 */
	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			type=attrs.getAttributeIntValue(null, "type", type);
			String str	  =attrs.getAttributeValue(null, "strokeColor");
			if(str!=null)strokeColor=XUIUtil.getInstance().stringToColor(str);
			str	  =attrs.getAttributeValue(null, "circleColor");
			if(str!=null)circleColor=XUIUtil.getInstance().stringToColor(str);
			str	  =attrs.getAttributeValue(null, "textColor");
			if(str!=null)textColor=XUIUtil.getInstance().stringToColor(str);
		} catch (Exception e) { }
	}
	
	/**
	 * Length along the dot axis is count dots of diameter 2r with a 2r gap between neighbours,
	 * plus padding and one pixel. With count 3 and r 4 this gives 24 + 16 + 1 = 41 plus padding.
	 * EXACTLY keeps the given size and AT_MOST caps the result at it.
	 */
	private int measureWidth(int spec) {
		int specMode=MeasureSpec.getMode(spec);
		int specSize=MeasureSpec.getSize(spec);
		int result=specSize;
		if(specMode==MeasureSpec.EXACTLY)return result;
		
		int radius = getDotRadius();
		result=getPaddingLeft()+getPaddingRight()+count*2*radius+Math.max(count-1, 0)*2*radius+1;
		if(specMode==MeasureSpec.AT_MOST)result=Math.min(result, specSize);
		return result;
	}

	/**
	 * Called only from draw while textPaint is still null, so colors changed later through
	 * setColors or setDotBackground do not rebuild these paints. A strokeColor or circleColor of 0
	 * leaves the matching paint null, and that circle is then not drawn.
	 */
	private void initPaints() {
		if(strokeColor!=0) {
			if(2==type) {
				dotPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
				dotPaint.setStyle(Paint.Style.FILL);
				dotPaint.setColor(strokeColor);
			} else {
				dotPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
				dotPaint.setStyle(Paint.Style.STROKE);
				dotPaint.setColor(strokeColor);
				dotPaint.setStrokeWidth(XUIUtil.getInstance().dipToPx(getContext(), 1));
			}
		}
		if(circleColor!=0) {
			activeDotPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			activeDotPaint.setStyle(Paint.Style.FILL);
			activeDotPaint.setColor(circleColor);
		}
		textPaint=new TextPaint();
		textPaint.setColor(textColor);
	}
	
	/**
	 * Half the inner cross-axis size: the height for a horizontal row, the width for a vertical
	 * column. Before layout that size is 0, and any result under 2 px is replaced by 2dp, which is
	 * what the first measure pass gets.
	 */
	private int getDotRadius() {
		int result;
		if(orientation==HORIZONTAL) {
			result=(getHeight()-getPaddingBottom()-getPaddingTop())/2;
		} else {
			result=(getWidth()-getPaddingLeft()-getPaddingRight())/2;
		}
		if(result<2) result=XUIUtil.getInstance().dipToPx(getContext(), 2);
		return result;
	}

	/**
	 * Cross-axis size is one dot diameter plus padding and one pixel, e.g. r 4 gives 9 plus
	 * padding.
	 */
	private int measureHeight(int spec) {
		int specMode=MeasureSpec.getMode(spec);
		int specSize=MeasureSpec.getSize(spec);
		int result=specSize;
		if(specMode==MeasureSpec.EXACTLY)return result;
		
		int radius = getDotRadius();
		result=getPaddingTop()+getPaddingBottom()+2*radius+1;
		if(specMode==MeasureSpec.AT_MOST)result=Math.min(result, specSize);
		return result;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(textPaint==null)initPaints();
		
		int radius = getDotRadius();
		int step =radius*4;
		int x,y;
		// Only the horizontal gravity bits are tested, and for a vertical column they place the
		// dots along y. Gravity.CENTER passes this first test.
		if(Gravity.CENTER_HORIZONTAL==(gravity&Gravity.HORIZONTAL_GRAVITY_MASK)) {
			// The span used for centering is count*4r, one full step per dot.
			int spanSize =count*step;
			if(orientation==HORIZONTAL) {
				x=getPaddingLeft()+(getWidth()-getPaddingLeft()-getPaddingRight()-spanSize)/2;
				y=getPaddingTop();
			} else {
				x=getPaddingLeft();
				y=getPaddingTop()+(getHeight()-getPaddingTop()-getPaddingBottom()-spanSize)/2;
			}
		} else if(Gravity.RIGHT==(gravity&Gravity.HORIZONTAL_GRAVITY_MASK)) {
			int spanSize =count*step;
			if(orientation==HORIZONTAL) {
				x=getPaddingLeft()+(getWidth()-getPaddingLeft()-getPaddingRight()-spanSize);
				y=getPaddingTop();
			} else {
				x=getPaddingLeft();
				y=getHeight()-getPaddingTop()-getPaddingBottom()-spanSize+getPaddingTop();
			}
		} else {
			x=getPaddingLeft();
			y=getPaddingTop();
		}
		// x,y is the top-left of the current dot's square, used for drawable bounds, while cx,cy
		// is its centre, used for circles. Both advance by step = 4r per dot.
		int cx=x+radius;
		int cy=y+radius;
		Rect rect = new Rect(0, 0, radius*2, radius*2);
		for(int i=0;i<count;i++) {
			if(current!=i) {
				if(dotPaint!=null)canvas.drawCircle(cx, cy, radius, dotPaint);
				if(dotDrawable!=null) {
					rect.offsetTo(x, y);
					dotDrawable.setBounds(rect);
					dotDrawable.draw(canvas);
				}
			} else {
				if(activeDotPaint!=null)canvas.drawCircle(cx, cy, radius, activeDotPaint);
				if(activeDotDrawable!=null) {
					rect.offsetTo(x, y);
					activeDotDrawable.setBounds(rect);
					activeDotDrawable.draw(canvas);
				}
				// Text size is 2r-2, and the text starts r/2 left of and below the centre in
				// integer math; with r 5 that is 2 px each way and size 8.
				if(1==type) {
					textPaint.setTextSize(2*radius-2);
					canvas.drawText(String.valueOf(current+1), cx-2*radius/4, cy+2*radius/4, textPaint);
				}
			}
			if(orientation==HORIZONTAL) {
				cx+=step;
				x+=step;
			} else {
				cy+=step;
				y+=step;
			}
		}
	}

	public int getCount() {
		return count;
	}

	public int getCurrent() {
		return current;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A vertical column swaps the roles, so its width comes from the cross-axis formula and
		// its height from the length formula.
		if(orientation==HORIZONTAL) {
			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
		}
	}

	/**
	 * Takes effect only if set before the first draw builds the paints.
	 */
	public void setColors(int strokeColor, int circleColor, int textColor) {
		this.strokeColor 	= strokeColor;
		this.circleColor 	= circleColor;
		this.textColor 		= textColor;
	}

	/**
	 * Neither this nor setCurrent invalidates the view or requests layout; the caller must do so
	 * for the change to show.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	/**
	 * A skin with a "color" attribute is drawn as a painted circle in that color; otherwise its
	 * background drawable is drawn into the dot's 2r square. A null skin clears both the color and
	 * the drawable.
	 */
	public void setDotBackground(XUiSkin dot, XUiSkin circle) {
		if(dot==null) {
			strokeColor = 0;
			dotDrawable = null;
		} else {
			if(dot.hasAttribute("color")) {
				dotDrawable=null;
				strokeColor = dot.getColor("color");
			} else {
				strokeColor = 0;
				dotDrawable = dot.getBackground();
			}
		}
		if(circle==null) {
			circleColor = 0;
			activeDotDrawable = null;
		} else {
			if(circle.hasAttribute("color")) {
				activeDotDrawable=null;
				circleColor = circle.getColor("color");
			} else {
				circleColor = 0;
				activeDotDrawable = circle.getBackground();
			}
		}
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setType(int type) {
		this.type = type;
	}

}
