/*
 * Keeps numeric input to at most three digits before the decimal point and at most decimal digits
 * after it, by deleting the character just typed at start.
 */
package com.lorvavo.mobile.gm.util;

import android.text.Editable;
import android.text.TextWatcher;

public class OnTextChangeListener implements TextWatcher {
	private int decimal;
	private int start;

	public OnTextChangeListener(int decimal) {
		this.decimal = decimal;

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		this.start = start;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		int point = s.toString().indexOf(".");
		// With decimal 2, typing 5 into "12.34" gives "12.345": point is 2 and the length is 6,
		// and 6 - 2 = 4 >= 4, so the 5 is removed.
		if (point > 3 || (point == -1 && s.length() > 3)
				|| (point != -1 && s.length() - point >= decimal + 2)) {
			s.replace(start, start + 1, "");
		}
	}

}
