/*
 * Builds and drives the header view of a pull-to-refresh control. create inflates the layout and
 * measures it, so getHeight knows the header's natural height before any layout pass. pull sets
 * the top padding to minus that height plus the pull distance, which slides the header in from
 * above, and checkPull maps the same distance to -1, 0 or 1 for the gesture code. setState
 * switches among four states, changing which of arrow, spinner and texts show, and stores the
 * state so the next call can compare against it. create must run before the other methods, since
 * they use the views it fills.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XUiSkin;

import java.util.Date;

public class XPullHeader {
	public final static int RELEASE_TO_REFRESH = 1;

	public final static int PULL_TO_REFRESH = 2;

	public final static int REFRESHING = 3;

	public final static int DONE = 4;

	private ImageView arrowView;
	private ProgressBar progressBar;
	private TextView titleView;
	private TextView dateView;

	/**
	 * Stays null until create inflates the layout with a non-null context.
	 */
	View headerView = null;

	private RotateAnimation flipUpAnimation, flipDownAnimation;
	
	/**
	 * Zero means not read yet; getHeight and getWidth fill these from the measured size on first
	 * use.
	 */
	private int measuredHeight = 0, measuredWidth = 0;

	private int state = DONE;
	
	/**
	 * Format for the date line, taken from the text the layout puts in the date view; setLastDate
	 * passes the date to it as one %s argument.
	 */
	private String lastDateFormat = null;
	
	private void initAnimations() {
		// Rotates about the arrow's centre; fill-after keeps the arrow turned once the 250 ms run
		// ends, and flipDownAnimation turns it back.
		flipUpAnimation = new RotateAnimation(0, -180f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180f, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(250);
		flipDownAnimation.setFillAfter(true);
	}

	/**
	 * Measures the header by hand so its height is known while it sits above the visible area and
	 * before any layout pass.
	 */
	private void measureHeaderView() {
		ViewGroup.LayoutParams headerLayoutParams = headerView.getLayoutParams();
		if (headerLayoutParams == null) {
			headerLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// The parent spec passed is 0, an unspecified mode with size 0, so only a fixed layout
		// width constrains the result.
		int widthMeasureSpec = ViewGroup.getChildMeasureSpec(0, 0,
				headerLayoutParams.width);
		int heightMeasureSpec;
		// A positive fixed height is measured exactly; wrap or match leaves the height free so the
		// content decides it.
		if (headerLayoutParams.height > 0)
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
					headerLayoutParams.height, View.MeasureSpec.EXACTLY);
		else
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		headerView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Returns 1 when the header would be fully shown, -1 when fully hidden, else 0. With height
	 * 100 and top 0: pull 120 gives -100+120=20, so 1; pull 50 gives -50, so 0; a pull of 0 or
	 * less gives -100, so -1.
	 */
	public int checkPull(int pull) {
		int headerHeight = -1 * getHeight();
		if (pull > 0) {
			headerHeight += (int) (pull / 1.0f);
		}
		// Adds the header's current top offset in its parent, so a header already shifted down
		// counts as pulled further.
		headerHeight = headerHeight + headerView.getTop();
		return headerHeight >= 0 ? 1
				: (headerHeight <= 0 - getHeight() ? -1 : 0);
	}

	public View create(Context context) {
		View v;
		if (context == null) {
			v = new View(context);
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			headerView = v = inflater.inflate(Res.layout.pull_refresh,
					null);
			arrowView = (ImageView) v.findViewById(Res.id.ivArrow);
			progressBar = (ProgressBar) v.findViewById(Res.id.pbLoading);
			titleView = (TextView) v.findViewById(Res.id.tvTitle);
			dateView = (TextView) v.findViewById(Res.id.tvDate);

			// Keeps the layout's text as the format and clears it, so no raw format shows before a
			// date is set.
			lastDateFormat = dateView.getText().toString();
			dateView.setText(null);

			measureHeaderView();

			initAnimations();
		}
		return v;
	}

	public int getHeight() {
		// A header that measures 0 tall is read again on each call.
		if (measuredHeight == 0) {
			measuredHeight = headerView.getMeasuredHeight();
		}
		return measuredHeight;
	}

	public int getState() {
		return state;
	}

	public View getView() {
		return headerView;
	}
	
	public int getWidth() {
		if (measuredWidth == 0) {
			measuredWidth = headerView.getMeasuredWidth();
		}		
		return measuredWidth;
	}

	public void onRefreshComplete(Date lastDate) {
		if (lastDate!=null) {
			setLastDate(lastDate);
		}
		setState(DONE);
		headerView.invalidate();
	}

	/**
	 * Sets the top padding to -height + pull: with height 100, pull 0 hides the header fully at
	 * -100, and pull 40 gives -60, showing its lower 40 pixels. A negative pull counts as 0.
	 */
	public void pull(int pull, boolean repaint) {
		int headerHeight = -1 * getHeight();
		if (pull > 0) {
			headerHeight += (int) (pull / 1.0f);
		}
		// Skips the padding call and repaint when nothing changed, since move events may repeat
		// the same distance.
		if (headerView.getPaddingTop() != headerHeight) {
			headerView.setPadding(0, headerHeight, 0, 0);
			if (repaint) {
				headerView.invalidate();
				// Also invalidates the parent so the container redraws around the header's new
				// padding.
				if (headerView.getParent() != null) {
					View parent = (View) headerView.getParent();
					parent.invalidate();
				}
			}
		}
	}
	
	public void setLastDate(Date date) {
		// An empty or missing layout text falls back to a default with one %s slot.
		if (lastDateFormat==null || lastDateFormat.length()<=0) {
			lastDateFormat = "Last: %s";
		}
		// Date.toLocaleString gives the date and time in the device's locale format.
		String strDate = date.toLocaleString();
		dateView.setText(String.format(lastDateFormat, strDate));
	}
	
	public void setSkin(XUiSkin skin) {
		if (skin!=null) {
			if (skin.hasAttribute("pullViewBackgroundColor")) {
				headerView.setBackgroundColor(skin.getColor("pullViewBackgroundColor"));
			}
			if (skin.hasAttribute("pullViewBackgroundColor")) {
				headerView.setBackgroundColor(skin.getColor("pullViewBackgroundColor"));
			}	
			if (skin.hasAttribute("pullViewTitleColor")) {
				int color = skin.getColor("pullViewTitleColor");
				titleView.setTextColor(color);
				dateView.setTextColor(color);
			}
			skin.setFontShadow(titleView, "pullViewTitle");
			skin.setFontShadow(dateView, "pullViewTitle");			
		}
	}

	/**
	 * The state field is written only after the switch, so each case still sees the previous
	 * state.
	 */
	public void setState(int newState) {
		switch (newState) {
		case RELEASE_TO_REFRESH:
			arrowView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			dateView.setVisibility(View.VISIBLE);

			arrowView.clearAnimation();
			arrowView.startAnimation(flipUpAnimation);
			titleView.setText(Res.string.text_pull_refresh_release);
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			dateView.setVisibility(View.VISIBLE);
			arrowView.setVisibility(View.VISIBLE);

			// The arrow flips back only when coming from release; coming from done or refreshing
			// it is left unrotated.
			if (RELEASE_TO_REFRESH == state) {
				arrowView.clearAnimation();
				arrowView.startAnimation(flipDownAnimation);
			}
			titleView.setText(Res.string.text_pull_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs, whatever the pull
			// distance was.
			headerView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowView.clearAnimation();
			arrowView.setVisibility(View.GONE);
			dateView.setVisibility(View.VISIBLE);
			titleView.setText(Res.string.text_pull_refreshing);
			break;
		case DONE:
			progressBar.setVisibility(View.GONE);
			arrowView.clearAnimation();
			dateView.setVisibility(View.VISIBLE);
			titleView.setText(Res.string.text_pull_refresh);
			// pull(0) sets the padding to minus the height, hiding the header again.
			pull(0, true);

			break;
		}
		// Values outside the four constants are stored without changing any view.
		state = newState;
	}

}
