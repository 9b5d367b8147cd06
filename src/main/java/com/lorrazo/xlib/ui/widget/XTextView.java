package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView that ellipsizes multi-line text itself at draw time, while keeping the full text for
 * later width changes.
 */
public class XTextView extends TextView {

	/**
	 * Text of view before ellipsis is applied.
	 */
	private String fullText;

	private int maxLines = 0;
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;
	private boolean pendingEllipsize = false;
	/**
	 * Set while this view sets its own truncated text, so onTextChanged does not replace fullText.
	 */
	private boolean settingText = false;
	private boolean ellipsized = false;

	public XTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public XTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public XTextView(Context context) {
		super(context);
	}

	/**
	 * Read the max lines setting, via the textview attrs
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		final int[] attrsArray = new int[] { android.R.attr.maxLines,
				android.R.attr.lineSpacingExtra,
				android.R.attr.lineSpacingMultiplier };
		TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
		// Indices follow attrsArray: 0 is maxLines, 1 the spacing extra, 2 the multiplier. A
		// maxLines of 0 or absent keeps the default.
		int n = ta.getInt(0, 0);
		if (n > 0) {
			setMaxLines(n);
		}

		setLineSpacing(
				ta.getDimension(1, lineSpacingExtra),
				ta.getFloat(2, lineSpacingMultiplier));
		ta.recycle();
	}

	/**
	 * Builds a static layout for the given text and the view dimensions
	 */
	private Layout buildLayout(String text) {
		TextPaint paint = getPaint();
		// Uses the current width, so the result is only meaningful after layout. The tracked
		// spacing makes the line count match what is drawn.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		return new StaticLayout(text, paint, width,
				Layout.Alignment.ALIGN_NORMAL, this.lineSpacingMultiplier,
				this.lineSpacingExtra, false);
	}

	/**
	 * Ellipsizes the given text according to the view's dimensions, and the
	 * max number of lines.
	 */
	private void ellipsizeText() {
		// Example with maxLines 3 and text spanning 5 lines: keep the text up to the end of line 3
		// and trim it. Then drop one character at a time until text plus "..." fits in 3 lines. If
		// nothing fits, only "..." shows.
		int lines = getMaxLines();
		String text = this.fullText;
		boolean ellipsized = false;

		// if maxLines == 1, ellipsize will be handled natively
		if (lines > 1) {
			// Build a temp layout to determine if the current text overflows
			Layout layout = buildLayout(text);

			if (layout.getLineCount() > lines) {
				// The current text is too long: needs ellipsizing
				String lineEndings = "...";
				ellipsized = true;
				// Start from the text that fits in the allowed number of lines
				text = this.fullText.substring(0,
						layout.getLineEnd(lines - 1)).trim();

				// Shorten the text until it fits together with the ellipsis
				while (buildLayout(text + lineEndings).getLineCount() > lines) {
					if (text.length() > 1) {
						text = text.substring(0, text.length() - 1);
					} else {
						text = "";
						break;
					}
				}
				text += lineEndings;
			}
		}

		// Apply the text only if it differs from the shown one
		if (!text.equals(getText())) {
			settingText = true;
			try {
				setText(text);
			} finally {
				settingText = false;
			}
		}

		pendingEllipsize = false;
		// Remember the new ellipsized state
		if (ellipsized != this.ellipsized) {
			this.ellipsized = ellipsized;
		}
	}

	/*
	 * @see android.widget.TextView#getMaxLines()
	 */
	@Override
	public int getMaxLines() {
		return this.maxLines;
	}

	/**
	 * A flag indicating if the textview is currently showing a truncated
	 * version of the full text.
	 */
	public boolean isEllipsized() {
		return this.ellipsized;
	}

	/*
	 * @see android.widget.TextView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// Native ellipsizing is cleared so it cannot also truncate. This runs here because the
		// width is known by draw time.
		if (this.pendingEllipsize) {
			super.setEllipsize(null);

			// Ellipsize text to match view dimensions
			ellipsizeText();
		}

		super.onDraw(canvas);
	}

	/*
	 * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// Only text set from outside updates fullText. Truncation is scheduled only when maxLines
		// is above 1.
		if (!settingText) {
			// Keep the new full text and mark it for truncation on the next
			// draw
			this.fullText = text.toString();
			if (this.maxLines > 1) {
				this.pendingEllipsize = true;
			}
		}
	}

	/*
	 * @see android.widget.TextView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnVal = super.onTouchEvent(event);

		// With autolinks, a touch counts as handled only if the selection lies on a clickable
		// span, so other touches reach the parent. Text with no link found stays unspanned.
		if (returnVal && super.getAutoLinkMask() != 0) {
			if (!(getText() instanceof Spannable) || (((Spannable) XTextView.this.getText()).getSpans(
					getSelectionStart(), getSelectionEnd(),
					ClickableSpan.class)).length == 0) {
				returnVal = false;
			}
		}
		return returnVal;
	}

	/**
	 * Override setLineSpacing to track changes.
	 */
	@Override
	public void setLineSpacing(float add, float mult) {
		// Tracked so buildLayout measures with the same spacing that is drawn.
		super.setLineSpacing(add, mult);
		this.lineSpacingExtra = add;
		this.lineSpacingMultiplier = mult;
	}

	/*
	 * @see android.widget.TextView#setMaxLines(int)
	 */
	@Override
	public void setMaxLines(int lines) {
		super.setMaxLines(lines);
		// Cached because getMaxLines is overridden to return this value. A value of 1 or less
		// leaves truncation to TextView.
		this.maxLines = lines;
		if (lines > 1) {
			this.pendingEllipsize = true;
		}
	}

}
