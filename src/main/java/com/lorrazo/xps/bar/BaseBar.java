/*
 * Base for bars that wrap a single view. Subclasses override bindData, applySkin and init. The
 * base class stores the view and forwards visibility changes to it once the view is set.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.base.ActivityDelegate;

public abstract class BaseBar {
	protected View view;

	public final View getView() {
		return view;
	}

	public void setVisibility(final int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	@SuppressWarnings("static-method")
	public void bindData(XPSData data) {
	}

	@SuppressWarnings("static-method")
	public void applySkin(XAttributeSet attr, XUiSkin uiSkin) {
	}

	/**
	 * Stores v as the bar's view. When inner is a ViewStub placeholder, v is inserted at the
	 * stub's child index in the same parent, so layout order is kept. The stub must still be
	 * attached to a parent.
	 */
	public void init(final ActivityDelegate delegate, final View v, final View inner) {
		view = v;
		// 用实际的视图替换占位的ViewStub
		if (inner != null && inner instanceof ViewStub) {
			final ViewGroup parent = (ViewGroup) inner.getParent();
			final int index = parent.indexOfChild(inner);
			parent.removeViewInLayout(inner);
			parent.addView(v, index);
		}
	}
}
