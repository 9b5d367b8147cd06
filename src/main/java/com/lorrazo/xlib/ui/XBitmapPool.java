/*
 * Keeps a process-wide cache of bitmaps decoded from files, keyed by path, each held through a
 * soft reference registered on one shared reference queue. getBitmap decodes on a miss and stores
 * the new entry. Once the cache holds maxSize entries, freePool first drops entries whose bitmaps
 * the garbage collector has already cleared, as the queue reports them. Bitmaps requested with
 * retain are also held strongly until clear is called. Helpers build a scaled copy or an image
 * with a faded mirror reflection below it.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 位图缓存池
 * */
public class XBitmapPool {
	/** 单实例 */
	protected static XBitmapPool instance = null;
	/** 缓存大小 */
	private static int maxSize = 32;
	/** 缓存的图片 */
	private HashMap bitmapCache = null;
	/** 软引用队列 */
	private ReferenceQueue referenceQueue;
	/**
	 * Strong references that keep retained bitmaps from being collected; only clear empties this
	 * list.
	 */
	private ArrayList retainedBitmaps;//保留

	/**
	 * 构造函数
	 */
	protected XBitmapPool() {
		bitmapCache = new HashMap(32);
		referenceQueue = new ReferenceQueue();
		retainedBitmaps = new ArrayList(8);
	}

	/**
	 * 解析图像文件
	 * */
	private Bitmap decodeBitmapFile(String path) {
		Bitmap bitmap = null;
		// A null or empty path, or one ending in ":...", returns null without touching the file
		// system.
		if (path == null || path.length() <= 0 || path.endsWith(":..."))
			return bitmap;

		int i = 0;
		// Up to three attempts, but only OutOfMemoryError loops; a missing file, a successful
		// decode or any other error ends the loop at once.
		for (; i < 3; i++)
			try {
				File file = new File(path);
				if (!file.exists())
					break;

				bitmap = BitmapFactory.decodeFile(path);
				break;
			} catch (OutOfMemoryError e) {
				// 内存不足时释放部分缓存后重试
				System.gc();
				freePool(false);
			} catch (Throwable e) {
				XLog.getLog().error("XBitmapPool load image file error: ", e);
				break;
			}
		return bitmap;
	}

	/**
	 * 缓存图像
	 * */
	private CachedBitmapRef cacheBitmap(String key, int width) {
		CachedBitmapRef ref = null;
		Bitmap bmp = decodeBitmapFile(key);
		// Failed decodes are not stored, so a bad path is tried again on every request.
		if (bmp != null) {
			ref = new CachedBitmapRef(this, bmp, referenceQueue, key);
			bitmapCache.put(key, ref);
			XLog.getLog().debug(
					"XBitmapPool cache bitmpa " + bmp.toString() + " from " + key);
		}
		return ref;
	}
	/**
	 * 释放内存池
	 * */ 
	private void freePool(boolean freeAll) {
		// freeAll drains the whole queue. Otherwise at most 3 entries are taken, because limit <= 0
		// means no limit.
		int limit;
		if (freeAll) {
			limit = 0;
		} else {
			limit = 3;
		}
		int freed = 0;

		XLog.getLog().debug("XBitmapPool.freePool... " + limit);
		do {
			// Only entries whose soft referents the collector has cleared appear in the queue, so
			// live entries are never freed by this loop.
			CachedBitmapRef ref = (CachedBitmapRef) referenceQueue.poll();
			if (ref == null)
				break;
			bitmapCache.remove(ref.key);
			Bitmap bmp = (Bitmap) ref.get();
			if ((bmp != null) && (!bmp.isRecycled())) {
				bmp.recycle();
			}
			freed++;
		} while ((limit <= 0) || (freed < limit));
		XLog.getLog().debug("XBitmapPool.freePool OK. " + freed);
	}

	public static XBitmapPool getInstance() {
		if (instance == null) {
			instance = new XBitmapPool();
		}
		return instance;
	}

	/**
	 * 清空位图
	 * */
	public void clear(boolean isRecycleAll) {
		if (bitmapCache == null)
			return;
		
		XLog.getLog().debug("XBitmapPool.clear... " + isRecycleAll);
		// Dropping the strong references first lets those bitmaps be collected along with the
		// rest.
		retainedBitmaps.clear();

		freePool(true);
		// Recycles every still-live cached bitmap, so any bitmap handed out earlier must not be
		// drawn afterwards.
		if (isRecycleAll) {
			Iterator iterator = bitmapCache.values().iterator();
			while (iterator.hasNext()) {
				CachedBitmapRef ref = (CachedBitmapRef) iterator.next();
				Bitmap bmp = (Bitmap) ref.get();
				if ((bmp != null) && (!bmp.isRecycled())) {
					bmp.recycle();
				}
			}
		}
		bitmapCache.clear();
		System.gc();
		XLog.getLog().debug("XBitmapPool.clear OK.");
	}

	/**
	 * 创建带有倒影的图片
	 * 
	 * @param bgColor
	 *            图片的背景色，如果有背景色，则会加一个边框
	 * */
	public Bitmap createReflectionImage(Bitmap originalImage, int maxWidth,
			int maxHeight, int reflectionGap, int bgColor) {
		Bitmap reflectionImage = null;

		try {
			int borderSize = 0;
			// A nonzero bgColor reserves a 6 dp border, taken twice from the maximum width and
			// once from the maximum height.
			if (bgColor != 0) {
				borderSize = XUIUtil.getInstance().dipToPx(6);
				maxWidth -= borderSize * 2;
				maxHeight -= borderSize;
			}

			final int width = originalImage.getWidth();
			final int height = originalImage.getHeight();

			float scaleWidth = 1.0f;
			float scaleHeight = 1.0f;
			// Scales only when both sides exceed the limits, and uses the larger ratio on both
			// axes to keep the aspect; 400x300 into 200x200 gives 0.5 and 0.667, so both become
			// 0.667.
			if (width > maxWidth && height > maxHeight) {
				scaleWidth = maxWidth * 1.0f / width;
				scaleHeight = maxHeight * 1.0f / height;
				if (scaleWidth < scaleHeight) {
					scaleWidth = scaleHeight;
				} else {
					scaleHeight = scaleWidth;
				}
			}

			// Flip on the Y axis and scale
			Matrix matrix = new Matrix();
			matrix.preScale(1f, -1f);
			// Flips the image vertically and squeezes the reflection to three quarters of the
			// scaled height.
			matrix.postScale(scaleWidth, scaleHeight * 3 / 4);

			// Create a Bitmap with the flip matrix applied to it.
			Bitmap reflectionImageOrg = Bitmap.createBitmap(originalImage, 0,
					0, width, height, matrix, false);

			// 图片的最终尺寸
			int resultWidth = (int) (width * scaleWidth) + borderSize * 2;
			// Leaves room for the image, its reflection, the gap and the border; height*3/2 is
			// computed in integers before the float scale is applied.
			int resultHeight = (int) (height * 3 / 2 * scaleHeight)
					+ reflectionGap + borderSize * 2;

			Bitmap bitmapWithReflection = Bitmap.createBitmap(resultWidth,
					resultHeight, Bitmap.Config.ARGB_8888);

			// Create a new Canvas with the bitmap that's big enough for
			// the image plus gap plus reflection
			Canvas canvas = new Canvas(bitmapWithReflection);
			Paint defaultPaint = new Paint();
			defaultPaint.setStyle(Paint.Style.FILL);

			// 绘制图片边框
			float top;
			if (bgColor != 0) {
				canvas.save();

				Rect rect = new Rect(borderSize, borderSize, resultWidth
						- borderSize, resultHeight - borderSize);
				defaultPaint.setColor(bgColor);
				// The DIFFERENCE clip removes the rectangle itself, so only the shadow that spills
				// outside it paints, forming a colored glow in the border.
				canvas.clipRect(rect, Region.Op.DIFFERENCE);
				defaultPaint.setShadowLayer(borderSize * 1.0f, 0, 0, bgColor);
				canvas.drawRect(rect, defaultPaint);
				canvas.restore();
				defaultPaint.setShadowLayer(0, 0, 0, 0);
			}

			// Draw in the original image
			if (1.0 != scaleWidth) {
				defaultPaint.setDither(true);

				Matrix drawMatrix = new Matrix();
				drawMatrix.postScale(scaleWidth, scaleHeight);
				drawMatrix.postTranslate(borderSize, borderSize);
				canvas.drawBitmap(originalImage, drawMatrix, defaultPaint);
			} else {
				// Draw in the original image
				canvas.drawBitmap(originalImage, borderSize, borderSize, null);
			}

			// Draw in the gap
			top = borderSize + height * scaleHeight;
			defaultPaint.setColor(Color.GRAY);
			canvas.drawRect(borderSize, top, resultWidth - borderSize * 2, top
					+ reflectionGap, defaultPaint);

			// Draw in the reflection
			top += reflectionGap;
			canvas.drawBitmap(reflectionImageOrg, borderSize, top, null);

			// Create a shader that is a linear gradient that covers the
			// reflection
			Paint paint = new Paint();
			// DST_IN with this gradient multiplies the reflection's alpha, fading it toward the
			// bottom.
			LinearGradient shader = new LinearGradient(0, top, 0,
					bitmapWithReflection.getHeight(), 0xA0FFFFFF, 0x30FFFFFF,
					Shader.TileMode.CLAMP);

			// Set the paint to use this shader (linear gradient)
			paint.setShader(shader);
			// Set the Transfer mode to be porter duff and destination in
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// Draw a rectangle using the paint with our linear gradient
			canvas.drawRect(borderSize / 3, top, resultWidth - borderSize / 3,
					bitmapWithReflection.getHeight(), paint);

			// 释放中间变量
			if (!reflectionImageOrg.isRecycled())
				reflectionImageOrg.recycle();

			reflectionImage = bitmapWithReflection;
		} catch (Throwable e) {
			XLog.getLog().error("DoReflection error:", e);
			return null;
		}
		return reflectionImage;
	}

	/**
	 * Stretches each axis on its own, so the aspect is not kept; 100x50 to 200x200 scales by 2 and
	 * 4. Returns null if the target cannot be created, but still returns the target if drawing
	 * fails.
	 */
	public Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
			Bitmap.Config config) {
		Bitmap dst = null;
		try {
			dst = Bitmap.createBitmap(dstWidth, dstHeight, config);
			Canvas canvas = new Canvas(dst);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.FILTER_BITMAP_FLAG));
			Paint defaultPaint = new Paint();
			defaultPaint.setDither(true);
			Matrix matrix = new Matrix();
			matrix.postScale((float) dstWidth / (float) src.getWidth(),
					(float) dstHeight / (float) src.getHeight());
			canvas.drawBitmap(src, matrix, defaultPaint);
		} catch (Throwable e) {
			XLog.getLog().error("XBitmapPool createScaledBitmap error: ", e);
		}
		return dst;
	}

	/**
	 * 
	 * 获取位图
	 * */
	public Bitmap getBitmap(String key) {
		return getBitmap(key, 0, false);
	}
	
	public Bitmap getBitmap(String key, boolean retain){
		return getBitmap(key, 0, retain);
	}

	public Bitmap getBitmap(String key, int width, boolean retain) {
		Bitmap result = null;
		if (key == null || key.length() <= 0)
			return result;

		CachedBitmapRef bmpRef = (CachedBitmapRef) bitmapCache.get(key);
		if (bmpRef == null) {
			// A maxSize of zero or less turns caching off for plain requests; retained requests
			// are still cached.
			if (maxSize <= 0) {
				if (!retain)
					return decodeBitmapFile(key);
				bmpRef = cacheBitmap(key, width);
			} else if (bitmapCache.size() < maxSize) {
				bmpRef = cacheBitmap(key, width);
			} else {
				// Cache full: cleared entries are freed first, and the new entry is stored however
				// many remain.
				freePool(false);
				bmpRef = cacheBitmap(key, width);
			}
		}
		if (bmpRef != null) {
			// Pinned entries skip the retain list, and the contains check keeps the same bitmap
			// from being added twice.
			if ((retain) && (!bmpRef.pinned)
					&& (!retainedBitmaps.contains(bmpRef.get()))) {
				retainedBitmaps.add(bmpRef.get());
			}
			Bitmap bmp = (Bitmap) bmpRef.get();
			// A cleared or recycled entry is dropped and the lookup repeats, which decodes the
			// file again.
			if (bmp == null || bmp.isRecycled()) {
				bitmapCache.remove(bmpRef.key);
				result = getBitmap(key, width, retain);
			} else {
				result = (Bitmap) bmpRef.get();
			}
		}
		return result;
	}

	/**
	 * 加载位图文件
	 * */
	public Bitmap loadBitmap(String path) {
		// Bypasses the cache, so the pool neither tracks nor recycles the result.
		return decodeBitmapFile(path);
	}
	/**
	 * 加载数据图标
	 * */
	public void loadDatasIcon(List list) {
		Iterator iterator = list.iterator();
		do {
			if (!iterator.hasNext())
				break;
			// Warms the cache with each item's icon key and discards the results.
			getBitmap(XDataUtil.getDataIcon(((IXData) iterator.next())));
		} while (true);
	}

	/**
	 * 图片更新后移除缓存
	 * */
	public void onImageUpdated(String key) {
		// The next request decodes the file again; the old bitmap is not recycled here and stays
		// referenced if it was retained.
		bitmapCache.remove(key);
	}

	/**
	 * 设置缓存大小
	 * */
	public void setMax(int max) {
		// maxSize is static, so the new limit applies to every pool and takes effect on the next
		// cache miss.
		maxSize = max;
	}
}
