/*
 * A Gallery that draws each child ImageView through a Camera transform built in
 * getChildStaticTransformation. The selected child is told apart by the alpha that Gallery's own
 * static transformation gives it, since unselected alpha is set to 0. The selected child is drawn
 * flat, while the others are pushed back along z and, in cover mode, turned about the y axis
 * toward the side they sit on. setShowMode takes the image width from a CoverFlowImageAdapter to
 * size items and sets negative spacing so neighbours overlap; in overlap mode, unselected children
 * are laid out at half width.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.XUIUtil;

/**
 * 
 * <p> 图片切换效果 </p>  
 */
public class CoverFlow extends Gallery 
{
	int itemWidth = 0;
	/** 切换特效类别: 0--cover, 1--overlap */
	private int showMode = 0;
	/**
	 * Degrees passed to Camera.rotateY for unselected items in cover mode.
	 */
	private int rotationAngle = 48; 
	private boolean alphaMode = false;
	private Camera mCamera = new Camera();
	private int mCoverflowCenter;
	/**
	 * Set to true after an unselected child was narrowed to half width in overlap mode.
	 */
	boolean widthAdjusted = false;
	
	OnItemSelectedListener userListener = null;
	OnItemSelectedListener internalListener = new CoverFlowSelectListener(this);
	
	private int coverFlowCenter() 
	{
		// Centre of the content area. A width of 480 with 20 px padding on each side gives 440 / 2
		// + 20 = 240.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getViewCenter(View v) 
	{
		return v.getLeft() + (v.getWidth() / 2);
	}
	
	public CoverFlow(Context context) 
	{
		super(context);
		initView();
	}
		
	public CoverFlow(Context context, AttributeSet attr)
	{
		super(context, attr);	
		initView();
	}	

	public CoverFlow(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		initView();
	}

	private void initView()
	{
		// Makes Gallery call getChildStaticTransformation for every child.
		setStaticTransformationsEnabled(true);
        // Alpha 0 is the marker read back in getChildStaticTransformation. t is cleared there, so
        // this alpha does not fade the children.
        setUnselectedAlpha(0);		
	}

	/**
	 * @param view -- 图片ImageView
	 * @param transform -- 变换参数
	 * @param distance -- 选中项的中间与本项的图片中心距离
	 */
	private void applyTransform(ImageView view, Transformation transform, int distance)
	{
		// save and restore keep one child's camera moves from adding up across calls.
		mCamera.save();
		
		final Matrix matrix = transform.getMatrix();
		
		int imageHeight = view.getLayoutParams().height;
		final int imageWidth = view.getLayoutParams().width;
		
		// translate Camera
		float zoomAmount = 0.0f;
		if (0!=distance) {
			if (0 == showMode) {
				zoomAmount = 100.0f;
			} else {
				// The overlap zoom grows with distance. For itemWidth 200 and distance 300: 80 +
				// (300 - 100) * 4 / 200 * 30 = 200.
				zoomAmount = 80.0f + (Math.abs(distance) - this.itemWidth/2) * 4.0f / this.itemWidth * 30.0f;
			}
		}
		
		mCamera.translate(0.0f, 0.0f, zoomAmount);		
		
		// The integer division needs itemWidth > 0 here. With itemWidth 200 and distance 300, the
		// int ImageView.setAlpha overload gets 255 - 1 * 128 = 127.
		if (alphaMode) view.setAlpha(255 - Math.abs(distance) / itemWidth * 128);		
		
		// matrix rotate
		if (showMode == 0 && 0!=distance) {
			// distance is the centre minus the child's centre, so a positive value means the child
			// lies left of centre.
			if (distance > 0) {				
				mCamera.rotateY(rotationAngle);
			} else {
				mCamera.rotateY(-rotationAngle);
			}
		}
		mCamera.getMatrix(matrix);
		
		// Shifting by half the layout size before, and back after, makes the camera turn about the
		// image centre. The layout params therefore need explicit pixel sizes.
		matrix.preTranslate(-(imageWidth/2), -(imageHeight/2));
		matrix.postTranslate(imageWidth/2, imageHeight/2);
		
		mCamera.restore();
	}
		
	@Override
	protected int  getChildDrawingOrder(int childCount, int childIndex)
	{
		int centerChildIndex = super.getChildDrawingOrder(childCount, childIndex);
		// Traced: with 5 children, childIndex 1, super returning 2 and firstChildIndex 0, the
		// result becomes 5 + 0 - 1 - 1 = 3.
		if (childIndex == centerChildIndex - 1)
		{
			int firstChildIndex = super.computeHorizontalScrollOffset() - super.getFirstVisiblePosition();
			if (firstChildIndex <= childIndex)
			{
				centerChildIndex = childCount + firstChildIndex - childIndex - 1;
			}
		}
		return centerChildIndex;
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		Transformation transformation = new Transformation();
		super.getChildStaticTransformation(child, transformation);
		
		int selected = (0 != transformation.getAlpha()) ? 1 : 0;		
		
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		
		Gallery.LayoutParams param = (LayoutParams) child.getLayoutParams();
		// Children taller than the gallery are clamped to its height.
		if (param.height > this.getHeight())
		{
			param.height = this.getHeight();
			child.setLayoutParams(param);
		}
				
		if (0 == selected)
		{
			// Distance is measured from mCoverflowCenter, which is set only in onSizeChanged.
			applyTransform((ImageView)child, t, mCoverflowCenter - getViewCenter(child));
		} 
		else 
		{
			// The selected child gets distance 0, so it is neither zoomed nor rotated.
			applyTransform((ImageView)child, t, 0);
		}
		
		if (1 == showMode) {
			if (0 == selected) {
				// In overlap mode, unselected children drop to half of itemWidth; the selected
				// child is restored to full width and a new layout is requested.
				if (param.width >= itemWidth) {
					param.width = itemWidth/2;
					widthAdjusted = true;
				}
			} else 
			if (itemWidth != param.width) {
				param.width = itemWidth;
				widthAdjusted = false;
				this.requestLayout();
			}
		}

		// Returning true makes the matrix in t apply to every child.
		return true;
	}
	
	public boolean getAlphaMode() {
		return this.alphaMode;
	}
	
	public int getRotationAngle() 
	{
		return rotationAngle;
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// The centre is recomputed from the new size here, before super runs.
		mCoverflowCenter = coverFlowCenter();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setAlphaMode(boolean alphaMode)
	{
		this.alphaMode = alphaMode;
	}
	
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener l) {
		// Gallery always receives internalListener, built with this view; the caller's listener is
		// kept in userListener.
		this.userListener = l;
		super.setOnItemSelectedListener(this.internalListener);
	}

	public void setRotationAngle(int rotationAngle) 
	{
		this.rotationAngle = rotationAngle;
	}
	
	/** 设置项目显示效果
	 * @param mode -- 0 (cover) or 1 (overlap)
	 * @return void
	 */
	public void setShowMode(int mode)
	{
		this.showMode = mode;
		// Call after setAdapter. The adapter must be a CoverFlowImageAdapter, or the cast fails.
		CoverFlowImageAdapter adapter = (CoverFlowImageAdapter) this.getAdapter();
		if (adapter != null) {
			int width = adapter.imageWidth;
			if (width > 0) {
				this.itemWidth = width;
				// With an image width of 200, cover spacing is -100 plus 2 dp and overlap spacing
				// is -50 plus 2 dp, so neighbours overlap.
				if (mode == 0) {
					// negative @param spacing for reduce spacing
					super.setSpacing(width*-1/2+XUIUtil.getInstance().dipToPx(2));
				} else {
					// Overlap mode halves the adapter's imageWidth while itemWidth keeps the full
					// width. A further call with mode 1 halves imageWidth again.
					adapter.imageWidth = adapter.imageWidth/2;					
					super.setSpacing(width*-1/4+XUIUtil.getInstance().dipToPx(2));					
				}
			}
		}
	}
	
}
