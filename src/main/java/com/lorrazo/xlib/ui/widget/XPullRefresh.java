/*
 * Turns raw touch events into the pull-to-refresh gesture for a content view and its XPullHeader.
 * A gesture is claimed on a move that goes down past the slop while the content is at its top;
 * each later move sets the header state from checkPull and slides the header, and up or cancel
 * either starts a refresh and calls the listener or hides the header. Nothing happens until both a
 * header and a listener are set. Overscroll is turned off while pulling and restored afterwards.
 */
package com.lorrazo.xlib.ui.widget;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.lorrazo.xlib.ui.XUIUtil;

public class XPullRefresh {
	public static interface OnRefreshListener {
		public abstract void onRefresh();
	}

	private View contentView;
	private XPullHeader header;

	private OnRefreshListener refreshListener;
	private int touchSlop = 8;
	/**
	 * True only when both header and listener are non-null; both setters recompute it, so they can
	 * be called in either order.
	 */
	private boolean enabled = false;

	/**
	 * touchState is 0 before a gesture is decided, 1 once a pull has started and 3 after a
	 * sideways move; overScrollMode holds the content's own mode to restore on release.
	 */
	private int touchState = 0, overScrollMode = View.OVER_SCROLL_ALWAYS;

	/**
	 * Raw screen coordinates, so scrolling of the content does not shift the reference point.
	 */
	private PointF lastTouchPoint = new PointF();

	public XPullRefresh() {

	}

	public XPullRefresh(View contentView, XPullHeader header) {
		setContentView(contentView);
		setHeader(header);
	}

	private void notifyRefresh() {
		if (refreshListener != null)
			refreshListener.onRefresh();
	}

	private void handleActionDown(MotionEvent event) {
		if (enabled) {
			touchState = 0;
			lastTouchPoint.x = event.getRawX();
			lastTouchPoint.y = event.getRawY();
		}
	}

	/*
	 * @method handleMove @return true when a pull starts
	 */
	private boolean handleMove(float deltaX, float deltaY) {
		boolean handled = false;
		// No new pull starts while a refresh runs.
		if (!enabled || this.touchState != 0 || XPullHeader.REFRESHING == this.header.getState())
			return handled;

		// Example with slop 8: from a down at y 200, a move to y 215 with an x change of 3 starts
		// the pull; an x change of 20 instead marks the gesture sideways, and no pull starts until
		// the next down.
		if (deltaY > this.touchSlop
				&& deltaY > Math.abs(deltaX) && isContentAtTop()) {
			this.touchState = 1;
			XUIUtil.getInstance().setOverScrollMode(contentView,
					View.OVER_SCROLL_NEVER);
			handled = true;
		} else if (Math.abs(deltaX) > this.touchSlop) {
			this.touchState = 3;
		}
		return handled;
	}

	/**
	 * Jumps list selection and scroll back to the top before setting done, which hides the header.
	 */
	private void resetHeader() {
		if (contentView instanceof AdapterView<?>) {
			((AdapterView<?>) contentView).setSelection(0);
		}
		contentView.scrollTo(0, 0);
		header.setState(XPullHeader.DONE);
	}

	private void handleActionUp(MotionEvent event) {
		int headerState = header.getState();

		// A release while refreshing leaves the header as it is.
		if (XPullHeader.REFRESHING != headerState) {
			if (XPullHeader.PULL_TO_REFRESH == headerState) {
				resetHeader();
			} else if (XPullHeader.RELEASE_TO_REFRESH == headerState) {
				// A release past the full height starts a refresh; the header then shows fully and
				// the listener is called once.
				contentView.scrollTo(0, 0);
				header.setState(XPullHeader.REFRESHING);
				notifyRefresh();
			}
		}

		// Clears the gesture so the next down starts fresh, and gives the content back its saved
		// overscroll mode.
		touchState = 0;
		lastTouchPoint.x = lastTouchPoint.y = 0;
		XUIUtil.getInstance().setOverScrollMode(contentView, overScrollMode);
	}

	/*
	 * @method isContentAtTop
	 * 
	 * @return whether the content is scrolled to its top
	 */
	private boolean isContentAtTop() {
		boolean isTop = false;
		// For an adapter view, top means the first item is shown and its top is not above the top
		// padding; an empty view with no child counts as not at top.
		if (contentView instanceof AdapterView<?>) {
			AdapterView<?> adapterView = (AdapterView<?>) contentView;
			if (adapterView.getFirstVisiblePosition() != 0) {
				isTop = false;
			} else {
				View child = adapterView.getChildAt(0);
				isTop = false;
				if (child != null) {
					if (child.getTop() - adapterView.getPaddingTop() >= 0) {
						isTop = true;
					}
				}
			}
		} else {
			// Any other view is at top when unscrolled.
			isTop = contentView.getScrollY() == 0;
		}

		return isTop;
	}

	private boolean handleActionMove(MotionEvent event) {
		boolean handled = false;
		if (!enabled)
			return handled;

		int headerState = header.getState();
		if (XPullHeader.REFRESHING != headerState) {
			float newlastY = event.getRawY();
			// A move not yet decided goes through the same start test as interception; when a pull
			// starts, lastTouchPoint.y moves here, so the pull is measured from this point.
			if (touchState == 0) {
				float deltaX = event.getRawX() - lastTouchPoint.x;
				float deltaY = newlastY - lastTouchPoint.y;
				if (handleMove(deltaX, deltaY)) {
					lastTouchPoint.y = newlastY;
				}
			}

			if (touchState != 0 && 1 == touchState) {
				// current point offset
				int pull = (int) (newlastY - lastTouchPoint.y);
				int canPull = header.checkPull(pull);

				if (XPullHeader.RELEASE_TO_REFRESH == headerState) {
					if (canPull < 0) {
						// pull to close
						resetHeader();
						handled = true;
					} else if (canPull == 0) {
						// pull to start refresh
						header.setState(XPullHeader.PULL_TO_REFRESH);
						handled = true;
					} else {
						handled = true;
					}
				} else if (XPullHeader.PULL_TO_REFRESH == headerState) {
					if (canPull > 0) {
						// pull to release refresh
						header.setState(XPullHeader.RELEASE_TO_REFRESH);
						handled = true;
					} else if (canPull < 0) {
						// pull to reset headerView
						resetHeader();
						handled = true;
					}
				} else if (XPullHeader.DONE == headerState && canPull >= 0) {
					// pull to restart pull
					header.setState(XPullHeader.PULL_TO_REFRESH);
					// handled stays false here, so the host view still passes this move on to its
					// own handling.
					contentView.scrollTo(0, 0);
				}

				// pull header
				if (XPullHeader.DONE != header.getState()) {
					// Read after the state changes above, so a header just reset to done is not
					// pulled out again.
					header.pull(pull, true);
				}
			}
		}
		return handled;
	}

	public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
		boolean intercept = false;
		// Truncated to int, while the down point is stored as float.
		int newlastY = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleActionDown(event);
			intercept = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaX = event.getRawX() - lastTouchPoint.x;
			float deltaY = newlastY - lastTouchPoint.y;
			if (handleMove(deltaX, deltaY)) {
				lastTouchPoint.y = newlastY;
			}
			// Once touchState becomes 1 the parent takes the rest of the gesture, which then
			// arrives in onTouchEvent.
			if (1 == touchState || 2 == touchState) {
				intercept = true;
			}
			break;
		}
		return intercept;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleActionDown(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handleActionUp(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only moves can report the event as handled; down, up and cancel return false so the
			// host view still sees them.
			return handleActionMove(ev);
		}
		return false;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
		// For a LinearLayout, its first AdapterView child becomes the content, so the top check
		// and scrolling act on that list.
		if (contentView instanceof LinearLayout) {
			LinearLayout l = (LinearLayout) contentView;
			int count = l.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = l.getChildAt(i);
				if (child instanceof AdapterView<?>) {
					this.contentView = child;
					break;
				}
			}
		}

		// The slop is 8 dp converted to pixels for the given view's display.
		this.touchSlop = XUIUtil.getInstance().dipToPx(
				contentView.getContext(), 8);
		// Saved from the chosen content view and put back by handleActionUp.
		this.overScrollMode = XUIUtil.getInstance().getOverScrollMode(
				this.contentView);

	}

	public void setHeader(XPullHeader header) {
		this.header = header;
		this.enabled = null != refreshListener && null != header;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.refreshListener = onRefreshListener;
		this.enabled = null != refreshListener && null != header;
	}

}
