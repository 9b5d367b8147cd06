/*
 * Exercises the library's adapters, widgets and drawing helpers on small plain inputs inside a
 * bare Robolectric activity. Native graphics mode lets pixels drawn into bitmaps be read back.
 * layout measures and places a view at an exact square size, the step each drawing or child-count
 * check needs first. Several checks guard shared resource drawables: styling, rounding or
 * darkening one view must leave the same resource unchanged for every other view.
 */
package com.lorrazo.xlib.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.adapter.ArrayEditableAdapter;
import com.lorrazo.xlib.ui.adapter.XPagerAdapter;
import com.lorrazo.xlib.ui.adapter.XSubAdapter;
import com.lorrazo.xlib.ui.widget.*;
import com.lorrazo.xps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The library's adapters, widgets and drawing on plain input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiWidgetsTest {
	Activity a;

	@Before
	public void setUp() {
		XPSService.getInstance().init(RuntimeEnvironment.getApplication());
		a = Robolectric.setupActivity(Activity.class);
	}

	static void layout(View v, int size) {
		// EXACTLY makes the view take this size whatever its content, so a size of 50 gives a 50
		// by 50 layout.
		int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
		v.measure(spec, spec);
		v.layout(0, 0, size, size);
	}

	@Test
	public void adaptersFollowTheirData() {
		ArrayEditableAdapter rows = new ArrayEditableAdapter() {
			// getView returns null because only the adapter's index mapping is tested.
			public View getView(int p, View v, ViewGroup g) { return null; }
		};
		List items = new ArrayList();
		for (String title : new String[] {"a1", "b", "a2", "a3"}) {
			XPSArticle item = new XPSArticle();
			item.title = title;
			items.add(item);
		}
		// Trace: the filter "a" keeps source indices 0, 2, 3; removing row 0 leaves 2, 3, so row 1
		// maps to 3; moving row 0 to 1 gives 3, 2, so row 0 maps to 3.
		rows.setItems(items, "a");
		rows.removeItem(0);
		assertEquals(3, rows.getItemIndex(1));
		rows.dropItem(0, 1);
		assertEquals(3, rows.getItemIndex(0));
		XSubAdapter window = new XSubAdapter(rows);
		// The window covers rows 1 up to 3, so over four items it counts 2, and with null items it
		// counts 0; it follows its source rather than keeping its own count.
		window.subAdapter(1, 3);
		rows.setItems(null);
		assertEquals(0, window.getCount());
		rows.setItems(items);
		assertEquals(2, window.getCount());
	}

	@Test
	public void pagersDropTheirOldPages() {
		FrameLayout root = new FrameLayout(a);
		ViewPager pager = new ViewPager(a);
		pager.setId(1);
		root.addView(pager);
		a.setContentView(root);
		XPagerAdapter pages = new XPagerAdapter();
		pages.setViews(Arrays.asList(new View(a), new View(a), new View(a)));
		pager.setAdapter(pages);
		layout(root, 50);
		// Shrinking from three pages to one and laying out again must leave a single child, so the
		// pager's old page views are removed.
		pages.setViews(Arrays.asList(new View(a)));
		pages.notifyDataSetChanged();
		layout(root, 50);
		assertEquals(1, pager.getChildCount());

		// Built on root and id 1, the id given to the pager above.
		XPhotoPager photos = new XPhotoPager(root, 1);
		photos.setScaleType(ImageView.ScaleType.FIT_XY);
		photos.setResIds(Arrays.asList(R.drawable.guide_0, R.drawable.guide_1), 0);
		layout(root, 50);
		// clear must remove every photo page, so the pager has no children after the next layout.
		photos.clear();
		layout(root, 50);
		assertEquals(0, pager.getChildCount());
	}

	@Test
	public void widgetsTakeOrdinaryUse() {
		a.getLayoutInflater().inflate(R.layout.square_item, null);
		// Inflating the layout must leave square_icon's shared bitmap unrecycled.
		assertFalse(((BitmapDrawable) a.getDrawable(R.drawable.square_icon)).getBitmap().isRecycled());
		ReflectionImage tile = new ReflectionImage(a);
		tile.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		FrameLayout root = new FrameLayout(a);
		a.setContentView(root);
		root.addView(tile);
		// Detaching and attaching the same tile again must not recycle its bitmap, since the view
		// is shown once more.
		root.removeView(tile);
		root.addView(tile);
		assertFalse(((BitmapDrawable) tile.getDrawable()).getBitmap().isRecycled());

		// One DOWN event is reused. The pull scroll view gets it before any layout, and the text
		// view gets it on text with no link; neither may throw.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		new XPullScrollView(a).onTouchEvent(down);
		XTextView text = new XTextView(a);
		text.setAutoLinkMask(Linkify.WEB_URLS);
		text.setText("no link here");
		text.setClickable(true);
		text.onTouchEvent(down);
		PageIndicator dots = new PageIndicator(a);
		// A measure spec of 0 is UNSPECIFIED with size 0; with no pages set the indicator still
		// measures 1 pixel wide.
		dots.measure(0, 0);
		assertEquals(1, dots.getMeasuredWidth());
	}

	@Test
	public void slowDragsAndPressesShowAtOnce() {
		XTouchImageView photo = new XTouchImageView(a);
		photo.setClickable(true);
		layout(photo, 100);
		photo.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Steps of 4 px from x 14 to 38 make a slow drag; the view must not be left pressed by it.
		for (int x = 14; x < 40; x += 4)
			photo.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
		assertFalse(photo.isPressed());

		XImageButton button = new XImageButton(a);
		button.setBackground(null);
		XClickEffect effect = new XClickEffect();
		effect.setPressedMask(new GradientDrawable());
		button.setClickEffect(effect);
		// Clearing the flag first shows that the invalidate came from setPressed, so the pressed
		// mask is drawn at once.
		shadowOf(button).clearWasInvalidated();
		button.setPressed(true);
		assertTrue(shadowOf(button).wasInvalidated());
	}

	@Test
	public void drawingKeepsToItsShapeAndItsOwnState() {
		Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		XBitmapDrawable rounded = new XBitmapDrawable(a.getResources(), red);
		rounded.setCornerRadius(2, true, true);
		rounded.setBounds(0, 0, 10, 10);
		// Drawn first into 10 by 10 and then into 20 by 20; pixel 15,15 lies only in the second
		// area and must be red, so the drawable follows its new bounds.
		rounded.draw(canvas);
		rounded.setBounds(0, 0, 20, 20);
		rounded.draw(canvas);
		assertEquals(Color.RED, out.getPixel(15, 15));
		XDrawEffect circle = new XDrawEffect();
		circle.setBackgroundColor(Color.BLUE);
		circle.setCornerRadius(10);
		// A radius of 10 on a 20 by 20 rect makes a circle centred at 30,30; 35,35 lies about 7 px
		// from it, inside, so it must be blue.
		circle.draw(canvas, new Rect(20, 20, 40, 40));
		assertEquals(Color.BLUE, out.getPixel(35, 35));

		// a resource drawable's state is shared with every view showing it
		BitmapDrawable shared = (BitmapDrawable) a.getDrawable(R.drawable.guide_0);
		XImageView icon = new XImageView(a);
		icon.setImageDrawable(shared);
		icon.setCornerRadius(4);
		layout(icon, 20);
		icon.draw(canvas);
		// Rounding must not leave a transfer mode on the shared paint, or every other view showing
		// guide_0 would draw with it.
		assertNull(shared.getPaint().getXfermode());
		XDrawEffect back = new XDrawEffect();
		back.setBackgroundDrawable(shared);
		back.setCornerRadius(4);
		back.draw(canvas, new Rect(0, 0, 20, 20));
		assertNull(shared.getPaint().getXfermode());
		ImageView one = new ImageView(a), other = new ImageView(a);
		one.setImageResource(R.drawable.guide_0);
		other.setImageResource(R.drawable.guide_0);
		XUIUtil.getInstance().darkenImage(one, true);
		// Darkening one view must not put a colour filter on another view's drawable from the same
		// resource.
		assertNull(other.getDrawable().getColorFilter());

		XImageView fit = new XImageView(a, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.adjustViewBounds, "true").build());
		fit.setImageBitmap(red);
		fit.measure(0, 0);
		// With adjustViewBounds and an unspecified measure, the view takes the bitmap's 20 px
		// width.
		assertEquals(20, fit.getMeasuredWidth());
		// Asked for width 40 and height 0 on a 20 px bitmap, resizeImageTo must report false.
		assertFalse(XUIUtil.getInstance().resizeImageTo(red, 40, 0, new File(a.getCacheDir(), "icon.png").getPath()));
	}
}
