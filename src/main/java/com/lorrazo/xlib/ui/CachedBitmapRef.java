package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * 软引用
 * */
class CachedBitmapRef extends SoftReference {
	/** 关键字 */
	public String key = null;
	/** 位图池 */
	final XBitmapPool pool;
	/** 被固定 */
	public boolean pinned = false;

	/**
	 * 构造函数
	 * 
	 * @param pool
	 * 			绑定bitmappool
	 * @param bitmap
	 * 			图像
	 * @param queue
	 * 			引用队列
	 * @param key
	 * 			名字
	 * */
	public CachedBitmapRef(XBitmapPool pool, Bitmap bitmap, ReferenceQueue queue,
						   String key) {
		// Registered with the pool's queue, so once the collector clears the bitmap the pool can
		// find this entry by key and remove it.
		super(bitmap, queue);
		this.pool = pool;
		this.key = key;
	}
}
