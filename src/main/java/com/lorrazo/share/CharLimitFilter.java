/*
 * Caps an EditText at 140 characters and writes the room left into the activity's counter on each
 * edit.
 */
package com.lorrazo.share;

import android.text.InputFilter;
import android.text.Spanned;

final class CharLimitFilter implements InputFilter {

	final ShareActivity activity;
	private int maxLength;

	public CharLimitFilter(ShareActivity act) {
		activity = act;
		maxLength = 140;
	}

	@Override
	public final CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// If dest has 130 chars and nothing is replaced, keep is 10. Pasting 15 chars then keeps
		// the first 10 and the counter shows "0".
		int keep = maxLength - (dest.length() - (dend - dstart));
		if(keep -source.length() > 0){
			activity.counter.setText(String.valueOf(keep - source.length()));
		}
		else{
			activity.counter.setText("0");
		}

		// "" rejects the input, and null accepts it unchanged.
		return keep <= 0 ? "" : (keep >= end - start ? null : source
				.subSequence(start, start + keep));
	}
}
