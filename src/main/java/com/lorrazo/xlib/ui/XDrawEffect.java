/*
 * Paints a box in layers: an offset drop shadow, a fill colour or drawable, a border and an
 * optional mask. It also works out the padding that the shadow and border take up. Setters store
 * the style, and most of them call resetCache, which drops cached paths and paints so that draw()
 * rebuilds them. computeShadowInsets is the one place that derives the shadow's extent per side;
 * draw(), getOffset, rectOffset and the view helpers all start from it. draw() shrinks the bounds
 * by those insets, then paints the shadow, the colour fill, the drawable and, unless the border
 * overlays, the border; drawMask is a separate call for a top layer.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;

public class XDrawEffect {
	
	/**
	 * shadowRadius is kept in dip and converted where it is used, while shadowDx and shadowDy hold
	 * pixels because setShadow converts them; colour 0 means no shadow.
	 */
	int shadowColor = 0;
	int shadowRadius = 0;
	int shadowDx = 0;
	int shadowDy = 0;
	/**
	 * When true, the side the shadow is pushed toward gets only the offset as inset, without the
	 * extra blur radius that computeShadowInsets otherwise adds.
	 */
	boolean shadowOneDirection = false;
	
	int backgroundColor = 0;
	Drawable backgroundDrawable = null;
	
	// circular is set when all corners share one radius.
	float[] cornerRadii = null;
	/**
	 * cornerRadii holds eight values, an x/y pair per corner in the order Path.addRoundRect takes
	 * them; null means square corners. innerCornerRadii is filled lazily by drawBorder.
	 */
	float[] innerCornerRadii = null;
	boolean circular = false;
	
	int borderColor = 0;
	int borderSize = 0;
	/**
	 * When true, draw() leaves the border out and the offset helpers add no border width, so the
	 * border needs its own drawBorder call.
	 */
	boolean borderOverlay = false;
	
	//cache object.
	private Paint borderPaint;
	/**
	 * Each cached path is paired with the rect it was built for (shadowRect, backgroundRect,
	 * borderRect); a path is rebuilt only when the new rect is not equal to that key.
	 */
	Paint shadowPaint = null;
	Path shadowPath = null;
	/**
	 * Amounts cut from each side of the shadow rect; the caller's object is held as given, so
	 * changes to it show on the next draw.
	 */
	RectF shadowShrink = null;
	RectF shadowRect = null;
	
	Paint backgroundPaint = null;
	Path backgroundPath = null;
	RectF backgroundRect = null;
	
	
	Path borderPath = null;
	RectF borderRect = null;
	
	Drawable maskDrawable = null;
	/**
	 * Nulls the paints and paths and makes fresh key rects, so the next draw rebuilds everything;
	 * borderPaint takes colour and width only when created, so this is what lets new border values
	 * apply. setCornerRadius calls it, which is why the key rects exist whenever cornerRadii is
	 * set.
	 */
	private void resetCache(){
		borderPaint = null;
		borderPath = null;
		
		backgroundPaint = null;
		backgroundPath = null;
	
		shadowPaint = null;
		shadowPath = null;
		shadowRect = new RectF();
		backgroundRect = new RectF();
		borderRect = new RectF();
		innerCornerRadii = null;
	}
	
	/**
	 * Colour 0 clears any shadow layer; otherwise the radius goes from dip to pixels, and dx/dy
	 * are passed on as pixels already.
	 */
	private void applyShadowLayer(Paint paint){
		if (shadowColor == 0) {
			paint.setShadowLayer(0, 0, 0, 0);
		}else{
			paint.setShadowLayer(XUIUtil.getInstance().dipToPx(shadowRadius), shadowDx, shadowDy,shadowColor);
		}
	}
	
	/**
	 * get the offset of the shadow, left/top/right/bottom
	 * @return
	 */
	private Rect computeShadowInsets(){
		// Each axis is worked out on its own. The side the shadow is pushed toward gets the
		// offset, minus any shrink there, plus the blur vR unless shadowOneDirection is set; the
		// opposite side gets whatever part of hR the offset does not cover. Example with hR 8, vR
		// 6, dx 3 and no shrink: left 8-3 = 5, right 3+6 = 9, or right 3 in one-direction mode.
		// With no offset on either axis, both sides get hR; an axis without an offset, while the
		// other axis has one, gets vR. A radius of 0 or less gives all zeros.
		Rect insets = new Rect(0, 0, 0, 0);
		
		if (shadowRadius > 0) {
			int hR = XUIUtil.getInstance().dipToPx(shadowRadius);
			// vR is the blur for a radius one dip smaller, used on the shadow side and on axes
			// without an offset.
			int vR = XUIUtil.getInstance().dipToPx(shadowRadius - 1);
			
			if (shadowDx > 0) {//right
				int offset = hR - shadowDx;
				if(offset > 0){
					insets.left = offset;
				}
				offset = shadowDx;
				if (shadowShrink != null && shadowShrink.right > 0) {
					// int -= float narrows the result: an offset of 3 with a shrink of 1.5 leaves
					// 1.
					offset -= shadowShrink.right;
				}
				if (shadowOneDirection) {
					insets.right = offset;
				}else{
					insets.right = offset + vR;
				}
			}else if (shadowDx < 0) {//left
				int offset = hR + shadowDx;
				if (offset > 0) {
					insets.right = offset;
				}
				offset = -shadowDx;
				if (shadowShrink != null && shadowShrink.left > 0) {
					offset -= shadowShrink.left;
				}
				if(shadowOneDirection){
					insets.left = offset;
				}else{
					insets.left = offset + vR;
				}
			} else if (shadowDy == 0){//dx = 0, dy = 0
				insets.left = hR;
				insets.right = hR;
			}else{
				insets.left = vR;
				insets.right = vR;
			}
			
			if (shadowDy > 0) {//bottom
				int offset = hR - shadowDy;
				if (offset > 0) {
					insets.top = offset;
				}
				
				offset = shadowDy;
				if (shadowShrink != null && shadowShrink.bottom > 0) {
					offset -= shadowShrink.bottom;
				}
				if (shadowOneDirection) {
					insets.bottom = offset;
				}else{
					insets.bottom = offset + vR;
				}
			}else if (shadowDy < 0) {//top
				int offset = hR + shadowDy;
				if (offset > 0) {
					insets.bottom = offset;
				}
				
				offset = -shadowDy;
				if (shadowShrink != null && shadowShrink.top > 0) {
					offset -= shadowShrink.top;
				}
				if (shadowOneDirection) {
					insets.top = offset;
				}else{
					insets.top = offset + vR;
				}
			}else if (shadowDx == 0) {
				insets.top = hR;
				insets.bottom = hR;
			}else{
				insets.top = vR;
				insets.bottom = vR;
			}
		}
		return insets;		
	}
	
	/**
	 * Grows exact layout sizes by the insets and pads the view by them; MATCH_PARENT and
	 * WRAP_CONTENT are negative, so they are left alone. If a grown size passes a positive max,
	 * the excess comes off that axis's shadow offset and the size is set to the max. For example,
	 * width 100 + 5 + 9 = 114 against a max of 110 gives delta 4, which turns dx 3 into -1. The
	 * offsets are changed in the fields, so later draws use them too.
	 */
	public void adjustViewBoundsForShadow(View view, int maxWidth, int maxHeight){
		Rect insets = computeShadowInsets();
		if(insets != null){
			// size of the view  + colorshadow ...
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			boolean adjusted = false;
			if (lp.width > 0) {
				lp.width += insets.left + insets.right;
				if (maxWidth > 0 && lp.width > maxWidth) {
					 int delta = lp.width - maxWidth;
					 if (shadowDx > 0) {
						shadowDx -= delta;
					}else{
						shadowDx += delta;
					}
					 lp.width = maxWidth;
					 adjusted = true;
				}
			}
			if (lp.height > 0) {
				lp.height += insets.top + insets.bottom;
				if (maxHeight > 0 && lp.height > maxHeight) {
					int delta = lp.height - maxHeight;
					if (shadowDy > 0) {
						shadowDy -= delta;
					}else{
						shadowDy += delta;
					}
					lp.height = maxHeight;
					adjusted = true;
				}
			}
			if (adjusted) {
				// Recomputed so the padding matches the offset just changed.
				insets = computeShadowInsets();
			}
			view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
		}
	}
	
	/**
	 * Returns drawBorder's result when the border is drawn here; otherwise returns
	 * hasShadowOrOffset, which is set whenever computeShadowInsets gave a rect. The rc worked out
	 * here is shared by the shadow, both background layers and the border.
	 */
	public boolean draw(Canvas canvas, Rect bounds){
		
		RectF rc = new RectF(bounds);
		boolean hasShadowOrOffset = false;
		Rect shadowInsets = computeShadowInsets();
		if(shadowInsets != null){
			hasShadowOrOffset = true;
			rc.left += shadowInsets.left;
			rc.top += shadowInsets.top;
			rc.right -= shadowInsets.right;
			rc.bottom -=shadowInsets.bottom;
		}
		
		if(shadowColor != 0){
			// The shrink applies only when a shadow colour is set, and then it also narrows the
			// fill and border drawn after it.
			if (shadowShrink != null) {
				rc.left += shadowShrink.left;
				rc.right -= shadowShrink.right;
				rc.top += shadowShrink.top;
				rc.bottom -= shadowShrink.bottom;
			}
			if (shadowPaint == null) {
				shadowPaint = new Paint();
				shadowPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setAntiAlias(true);
			}
			// Colour 0 gives the shape no fill colour of its own; applyShadowLayer then puts the
			// shadow on this paint.
			shadowPaint.setColor(0);
			applyShadowLayer(shadowPaint);
			if(cornerRadii != null){
				if (shadowPath != null && !shadowRect.equals(rc)) {
					shadowPath = null;
				}
				if (shadowPath == null) {
					shadowPath = new Path();
					shadowPath.addRoundRect(rc, cornerRadii, Path.Direction.CW);
					shadowRect.set(rc);
				}
				canvas.drawPath(shadowPath, shadowPaint);
			}else{
				canvas.drawRect(rc, shadowPaint);
			}
		}
		
		if(backgroundColor != 0){
			if (backgroundPaint == null) {
				backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				backgroundPaint.setStyle(Paint.Style.FILL);
			}
			backgroundPaint.setColor(backgroundColor);
			if (cornerRadii != null) {
				
				
				
				if (backgroundPath != null && !backgroundRect.equals(rc)) {
					backgroundPath = null;
				}
				if (backgroundPath == null) {
					do {
						// A circle replaces the rounded rect only for a square rc whose half side
						// is within the first radius: 40 x 40 with radius 20 gives a radius-20
						// circle at the centre, while radius 19 falls through to the rounded rect.
						// The do/while(false) exists so that break can skip the rounded rect.
						if (circular) {
							if (rc.right - rc.left == rc.bottom - rc.top) {
								float r = rc.right - rc.left;
								if (r / 2 <= cornerRadii[0]) {
									backgroundPath = new Path();
									backgroundPath.addCircle(rc.left + r/2, rc.top + r/2, r/2, Path.Direction.CW);
									break;
								}
							}
						}
						backgroundPath = new Path();
						RectF rcR = new RectF(rc);
						// With a border, the fill is pulled in 1 px on each side, so a 100 px wide
						// rc fills 98 px.
						if (borderSize > 0) {
							rcR.left += 1.0f;
							rcR.top += 1.0f;
							rcR.bottom -= 1.0f;
							rcR.right -= 1.0f;
						}
						backgroundPath.addRoundRect(rcR, cornerRadii, Path.Direction.CW);
					} while (false);
					backgroundRect.set(rc);
				}
				canvas.drawPath(backgroundPath, backgroundPaint);
			}else{
				canvas.drawRect(rc, backgroundPaint);
			}
		}
		
		// The drawable goes over the colour fill; with rounded corners it reuses backgroundPath
		// and its backgroundRect key.
		if(backgroundDrawable != null){
			if (cornerRadii != null) {
				if (backgroundPaint == null) {
					backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					backgroundPaint.setStyle(Paint.Style.FILL);
				}
				
				// Opaque black mask; for SRC_IN below, only its alpha counts.
				backgroundPaint.setColor(0xff000000);
				if (backgroundPath != null && !backgroundRect.equals(rc)){
					backgroundPath = null;
				}
				
				if (backgroundPath == null) {
					backgroundPath = new Path();
					RectF rcR = new RectF(rc);
					rcR.left += 1.0f;
					rcR.top += 1.0f;
					rcR.right -=1.0f;
					rcR.bottom -=1.0f;
					backgroundPath.addRoundRect(rc, cornerRadii, Path.Direction.CW);
					backgroundRect.set(rc);
				}
				
				// Only these three types expose a Paint; with rounded corners, any other drawable
				// is not drawn at all.
				Paint drawablePaint = null;
				if (backgroundDrawable instanceof BitmapDrawable) {
					drawablePaint = ((BitmapDrawable)backgroundDrawable).getPaint();
				}else if(backgroundDrawable instanceof ShapeDrawable){
					drawablePaint = ((ShapeDrawable)backgroundDrawable).getPaint();
				}else if (backgroundDrawable instanceof NinePatchDrawable){
					drawablePaint = ((NinePatchDrawable)backgroundDrawable).getPaint();
				}
				
				if(drawablePaint != null){
					// In an off-screen layer, the mask path is drawn first, then the drawable with
					// SRC_IN keeps its pixels only where the mask is, and restoreToCount
					// composites the rounded result. The xfermode is cleared because the paint is
					// the drawable's own and would keep SRC_IN on its next draw.
					int layer = canvas.saveLayer(rc, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawPath(backgroundPath, backgroundPaint);//draw mask.
					drawablePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					backgroundDrawable.setBounds((int)rc.left, (int)rc.top, (int)rc.right, (int)rc.bottom);
					backgroundDrawable.draw(canvas);
					drawablePaint.setXfermode(null);
					
					canvas.restoreToCount(layer);
				}
			}else{
				backgroundDrawable.setBounds((int)rc.left, (int)rc.top, (int)rc.right, (int)rc.bottom);
				backgroundDrawable.draw(canvas);
			}
		}
		
		// With borderOverlay, the border is left to a separate drawBorder call.
		if(! borderOverlay){
			return drawBorder(canvas, rc);
		}
		return hasShadowOrOffset;
	}
	
	public boolean drawBorder(Canvas canvas, Rect bounds) {
		return drawBorder(canvas, new RectF(bounds));
	}
	
	/**
	 * Returns whether borderSize is positive. With rounded corners the border is a filled ring: an
	 * outer rounded rect grown by 0.5 px and wound clockwise, and an inner one shrunk by
	 * borderSize and wound counter-clockwise. Under the default non-zero fill the inner area
	 * cancels out and stays unpainted.
	 */
	public boolean drawBorder(Canvas canvas, RectF bounds){
		boolean hasBorder = false;
		if (borderSize > 0) {
			hasBorder = true;
			if (cornerRadii != null) {
				if (borderPath != null && !borderRect.equals(bounds)) {
					borderPath = null;
				}
				if (borderPath == null) {
					borderPath = new Path();
					borderRect.set(bounds);
					RectF rcR = new RectF(bounds);
					rcR.left = (float)(rcR.left - 0.5);
					rcR.top = (float)(rcR.top - 0.5);
					rcR.right = (float)(rcR.right + 0.5);
					rcR.bottom = (float)(rcR.bottom + 0.5);
					borderPath.addRoundRect(rcR, cornerRadii, Path.Direction.CW);
					
					rcR.left += borderSize;
					rcR.top += borderSize;
					rcR.right -= borderSize;
					rcR.bottom -= borderSize;
					
					// Built once per resetCache: radii above 1 lose 1 (8 becomes 7), and smaller
					// ones are kept.
					if (innerCornerRadii == null) {
						innerCornerRadii = new float[cornerRadii.length];
					
						for(int i = 0; i < cornerRadii.length; i++){
							if(cornerRadii[i] > 1.0f){
								innerCornerRadii[i] = cornerRadii[i] - 1.0f;
							}else{
								innerCornerRadii[i] = cornerRadii[i];
							}
						}
					}
					borderPath.addRoundRect(rcR, cornerRadii, Path.Direction.CCW);
				}
				// Both branches share borderPaint and set it up only on creation; corner and
				// border changes go through resetCache, so the paint is rebuilt for the right
				// branch.
				if (borderPaint == null) {
					borderPaint = new Paint();
					borderPaint.setAntiAlias(true);
					borderPaint.setStyle(Paint.Style.FILL);
					borderPaint.setColor(borderColor);
				}
				canvas.drawPath(borderPath, borderPaint);
			}else{
				//path is a rectangle..
				int d = borderSize / 2;
				// A stroke is centred on its line, so the rect moves in by half the width: size 4
				// gives d 2, and the stroke covers the outer 4 px. Size 1 gives d 0; then only
				// right and bottom move in 1 px, so the hairline on those edges lands on the last
				// row and column inside bounds.
				RectF rcR = null;
				if (d > 0) {
					rcR = new RectF(bounds);
					rcR.left += d;
					rcR.top += d;
					rcR.right -= d;
					rcR.bottom -= d;
				}else{
					rcR = new RectF(bounds);
					rcR.right -= 1.0f;
					rcR.bottom -= 1.0f;
				}
				if (borderPaint == null) {
					borderPaint = new Paint();
					borderPaint.setStyle(Paint.Style.STROKE);
					borderPaint.setColor(borderColor);
					borderPaint.setStrokeWidth(borderSize);
				}
				canvas.drawRect(rcR, borderPaint);
			}
		}
		return hasBorder;
	}
	
	/**
	 * Draws maskDrawable over the full bounds, clipped to the shape inside the border. The clip
	 * moves in by borderSize - 1 (size 3 moves it 2 px) and follows cornerRadii when set. Returns
	 * whether a mask is set.
	 */
	public boolean drawMask(Canvas canvas, Rect bounds){
		boolean hasMask = false;
		if (maskDrawable != null) {
			hasMask = true;
			canvas.save();
			RectF rcR = new RectF(bounds);
			if (borderSize > 1) {
				int db = borderSize - 1;
				rcR.left += db;
				rcR.top += db;
				rcR.right -= db;
				rcR.bottom -= db;
			}
			if (cornerRadii != null) {
				Path path = new Path();
				path.addRoundRect(rcR, cornerRadii, Path.Direction.CW);
				canvas.clipPath(path);
			}else{
				canvas.clipRect(rcR);
			}
			
			maskDrawable.setBounds(bounds);
			maskDrawable.draw(canvas);
			canvas.restore();
		}
		return hasMask;
	}
	
	public int getBorderSize() {
		return borderSize;
	}
	
	public float[] getCornerRadius() {
		return cornerRadii;
	}
	
	/**
	 * get the offset of the shadow and border, left/top/right/bottom
	 * @return the offset, or null if there is none
	 */
	public Rect getOffset(){
		// Border width is added to every side unless the border overlays: insets 5/0/9/0 with
		// border 2 give 7/2/11/2.
		Rect off = computeShadowInsets();
		if (off == null) {
			off = new Rect();
		}
		if (borderSize > 0 && !borderOverlay) {
			off.left += borderSize;
			off.top += borderSize;
			off.right += borderSize;
			off.bottom += borderSize;
		}
		if (off.left == 0 && off.right == 0 && off.top == 0 && off.bottom == 0){
			off = null;
		}
		return off;
	}
	
	/**
	 * Shrinks rc in place by the same offset that getOffset reports and returns whether any side
	 * moved.
	 */
	public boolean rectOffset(Rect rc){
		boolean shadow = false;
		Rect off = computeShadowInsets();
		if (off == null) {
			off = new Rect();
		}
		if (borderSize > 0 && !borderOverlay) {
			off.left += borderSize;
			off.top += borderSize;
			off.right += borderSize;
			off.bottom += borderSize;
		}
		if (off.left != 0 || off.right != 0 || off.top != 0 || off.bottom != 0) {
			shadow = true;
			rc.left += off.left;
			rc.right -= off.right;
			rc.top += off.top;
			rc.bottom -= off.bottom;
		}
		return shadow;
	}
	
	/**
	 * Same as the Rect overload; the int offsets are applied to the float rect.
	 */
	public boolean rectOffset(RectF rc){
		boolean shadow = false;
		Rect off = computeShadowInsets();
		if (off == null) {
			off = new Rect();
		}
		if (borderSize > 0 && !borderOverlay) {
			off.left += borderSize;
			off.top += borderSize;
			off.right += borderSize;
			off.bottom += borderSize;
		}
		if (off.left != 0 || off.right != 0 || off.top != 0 || off.bottom != 0) {
			shadow = true;
			rc.left += off.left;
			rc.right -= off.right;
			rc.top += off.top;
			rc.bottom -= off.bottom;
		}
		return shadow;
	}
	
	/**
	 * No cache depends on this, since draw() sets the paint colour on every pass.
	 */
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}
	
	/**
	 * set background drawable. Without corner radius the drawable is drawn as is;
	 * with corner radius its pixels are drawn through a rounded mask, which works for
	 * BitmapDrawable, ShapeDrawable and NinePatchDrawable only.
	 * @param drawable a drawable.
	 */
	public void setBackgroundDrawable(Drawable drawable) {
		backgroundDrawable = drawable;
		
	}
	
	/**
	 * 
	 * @param color border color, 0: no border.
	 * @param size border size, 0 , not drawn border...
	 */
	public void setBorder(int color, int size){
		// Colour 0 forces size 0, so no border is drawn or counted in offsets.
		if (color == 0) {
			size = 0;
		}
		borderColor = color;
		borderSize = size;
		resetCache();
	}
	
	/**
	 * @param overlay if true, the border is not drawn by draw() and adds no offset.
	 */
	public void setBorderOverlay(boolean overlay){
		borderOverlay = overlay;
	}
	
	/**
	 * Sets the same radius on all corners and allows a circular shape.
	 * @param radius if radius <= 0, no corner radius is applied.
	 */
	public void setCornerRadius(int radius){
		// All eight values equal the radius.
		if(radius > 0){
			circular = true;
			cornerRadii = new float[8];
			for(int i = 0; i < cornerRadii.length; i++){
				cornerRadii[i] = radius;
			}
		}else{
			cornerRadii = null;
		}
		resetCache();
	}
	
	/**
	 * 
	 * @param radius > 0: apply radius.
	 * @param left   apply the radius to the left corners.
	 * @param right  apply the radius to the right corners.
	 */
	public void setCornerRadius(int radius, boolean left, boolean right){
		if (radius > 0 && (left || right)) {
			cornerRadii = new float[8];
			
			// Pairs per corner are 0-1 top-left, 2-3 top-right, 4-5 bottom-right and 6-7
			// bottom-left, so left rounds the top-left and bottom-left corners.
			cornerRadii[0] = left ? radius : 0;
			cornerRadii[1] = left ? radius : 0;
			
			cornerRadii[2] = right ? radius : 0;
			cornerRadii[3] = right ? radius : 0;
			
			cornerRadii[4] = right ? radius : 0;
			cornerRadii[5] = right ? radius : 0;
			
			cornerRadii[6] = left ? radius : 0;
			cornerRadii[7] = left ? radius : 0;
			
			// The circle shortcut in draw() is allowed only when all four corners are rounded.
			if (left && right) {
				circular = true;
			}else{
				circular = false;
			}
		}else{
			cornerRadii = null;
		}
		resetCache();
	}
	
	/**
	 * if corner radius set. the mask is clipped to the rounded shape.
	 * @param mask
	 */
	public void setMask(Drawable mask){
		maskDrawable = mask;
	}
	
	/**
	 * 
	 * @param color shadow color, 0: no shadow.
	 * @param radius shadow radius in dip.
	 * @param ds : dx/dy in dip.
	 */
	public void setShadow(int color, int radius, int ds) {
		// The radius stays in dip and is converted when used; the offset is converted to pixels
		// here and used for both axes.
		if (color == 0) {
			radius = 0;
		}
		shadowColor = color;
		shadowRadius = radius;
		
		shadowDx = XUIUtil.getInstance().dipToPx(ds);
		shadowDy = shadowDx;
		resetCache();
	}
	
	/**
	 * 
	 * @param color shadow color, 0: no shadow.
	 * @param radius shadow radius in dip.
	 * @param dx : left or right offset in dip.
	 * @param dy : top or bottom offset in dip.
	 */
	public void setShadow(int color, int radius, int dx, int dy) {
		if (color == 0) {
			radius = 0;
		}
		shadowColor = color;
		shadowRadius = radius;
		shadowDx = XUIUtil.getInstance().dipToPx(dx);
		shadowDy = XUIUtil.getInstance().dipToPx(dy);
		resetCache();
	}
	
	/**
	 * set shadow Alpha
	 * @param alpha
	 */
	public void setShadowAlpha(int alpha) {
		// Replaces only the alpha of the current shadow colour and keeps its red, green and blue;
		// an alpha of 0 leaves the colour as it is.
		if (alpha != 0){
			if(alpha == 0){
				shadowColor = 0;
				shadowRadius = 0;
			}else{
				shadowColor = Color.argb(alpha, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
			}
		}
	}
	
	/**
	 * 
	 * @param oneDirection shadow extends in one direction only.
	 */
	public void setShadowOneDirection(boolean oneDirection) {
		// computeShadowInsets reads this on every call, so it takes effect at the next draw or
		// padding update.
		shadowOneDirection = oneDirection;
	}
	
	/**
	 * shadow shrink 
	 * @param shrink
	 */
	public void setShadowShrink(RectF shrink){
		shadowShrink = shrink;
	}
	
	/**
	 * add shadow size to size.
	 * @param view
	 *
	 * just for size is a exact value.
	 */
	public void viewIntersectForShadow(View view){
		// Like adjustViewBoundsForShadow without a size cap. Each call grows the exact sizes
		// again, so calling it twice doubles the growth.
		Rect insets = computeShadowInsets();
		if (insets != null) {
			// size of the view  + colorshadow ...
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp.width > 0) {
				lp.width += insets.left + insets.right;
			}
			if (lp.height > 0) {
				lp.height += insets.top + insets.bottom;
			}
			view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
		}
	}
	
	/**
	 * Pads the view by the shadow insets plus the border width unless the border overlays; the
	 * layout size is not changed.
	 */
	public void viewOffsetPadding(View view){
		Rect offset = computeShadowInsets();
		if (offset == null) {
			offset = new Rect();
		}
		if (borderSize > 0 && !borderOverlay) {
			offset.left += borderSize;
			offset.top += borderSize;
			offset.right += borderSize;
			offset.bottom += borderSize;
		}
		view.setPadding(offset.left, offset.top, offset.right, offset.bottom);
	}
}
