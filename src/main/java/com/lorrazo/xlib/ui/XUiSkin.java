/*
 * Wraps a nested skin map in XAttributeSet. getContainer walks a path to a submap and wraps it in
 * a new XUiSkin, and the getters then read values at that level. The set* methods apply colours,
 * sizes and effects to views, converting dip values to pixels through XUIUtil. Most of them skip
 * an attribute that is absent.
 */
package com.lorrazo.xlib.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;

import java.util.HashMap;

/**
 * Skin properties over the nested maps read from skin.xml: skin id -> container -> ... -> value.
 * The nested maps are shared, not copied. A container's background is its "image" (a file in
 * the bitmap pool) or else its "color". Sizes are in dip.
 */
public class XUiSkin extends XAttributeSet {
	private static final long serialVersionUID = 1L;

	/**
	 * A state set holding only state_pressed.
	 */
	public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};

	/**
	 * @param skins the skin map; null gives an empty skin.
	 */
	public XUiSkin(HashMap skins) {
		super(16);
		setData(skins);
	}

	/**
	 * @param path "Global/CommonProperty": one container per segment, in any case.
	 * @return the container, or null if missing.
	 */
	public XUiSkin getContainer(String path) {
		XAttributeSet set = getSubset(path);
		// The new skin wraps the same submap, so changes made through either are seen by both.
		return null == set ? null : new XUiSkin(set.getData());
	}

	/**
	 * A missing colour reads as 0, which is fully transparent.
	 */
	public int getColor(String name) {
		return getColor(name, 0);
	}

	public Drawable getBackground() {
		// An image not in the pool falls through to "color", and with neither the result is null.
		if (hasAttribute("image")) {
			Bitmap bmp = XBitmapPool.getInstance().getBitmap(getString("image"));
			if (bmp != null)
				return new BitmapDrawable(XUIUtil.getInstance().getRes(), bmp);
		}
		return hasAttribute("color") ? new ColorDrawable(getColor("color")) : null;
	}

	public void setBackground(View view) {
		Drawable d = getBackground();
		// With no background, the view keeps the one it already has.
		if (view != null && d != null)
			view.setBackgroundDrawable(d);
	}

	/**
	 * The background with the mask drawable drawn over it.
	 */
	public void setBackgroundAndMask(View view, int maskResId) {
		Drawable d = getBackground();
		if (view != null && d != null)
			view.setBackgroundDrawable(new LayerDrawable(new Drawable[]{d, view.getResources().getDrawable(maskResId)}));
	}

	/**
	 * Reads prefix + "Color", with withSize prefix + "FontSize" (sp), and the text shadow.
	 */
	public void setFont(TextView tv, String prefix, boolean withSize) {
		if (hasAttribute(prefix + "Color"))
			tv.setTextColor(getColor(prefix + "Color"));
		if (withSize && hasAttribute(prefix + "FontSize"))
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getInt(prefix + "FontSize"));
		setFontShadow(tv, prefix);
	}

	/**
	 * Reads prefix + "ShadowColor", prefix + "ShadowRadius" (default 1) and prefix +
	 * "ShadowOffset" (dx and dy, default 1).
	 */
	public void setFontShadow(TextView tv, String prefix) {
		if (hasAttribute(prefix + "ShadowColor")) {
			XUIUtil util = XUIUtil.getInstance();
			// One offset serves as both dx and dy, and radius and offset go through dipToPx, so
			// the default of 1 becomes one dip in pixels.
			int ds = util.dipToPx(getInt(prefix + "ShadowOffset", 1));
			tv.setShadowLayer(util.dipToPx(getInt(prefix + "ShadowRadius", 1)), ds, ds, getColor(prefix + "ShadowColor"));
		}
	}

	/**
	 * Reads shadowColor, shadowRadius, shadowOffset, borderColor, borderSize and cornerRadius;
	 * with padding, the view is padded to make room for shadow and border.
	 */
	public void setIconEffect(XImageView iv, boolean padding) {
		XDrawEffect effect = iv.getDrawEffect();
		XUIUtil util = XUIUtil.getInstance();
		// Shadow radius and offset are passed without dipToPx, unlike the border size and corner
		// radius below.
		effect.setShadow(getColor("shadowColor", 0), getInt("shadowRadius", 0), getInt("shadowOffset", 0));
		effect.setBorder(getColor("borderColor", 0), util.dipToPx(getInt("borderSize", 0)));
		if (hasAttribute("cornerRadius"))
			iv.setCornerRadius(util.dipToPx(getInt("cornerRadius")));
		// Runs after the effects are set, so the padding reflects the new shadow and border.
		if (padding)
			effect.viewOffsetPadding(iv);
		iv.invalidate();
	}
}
