/*
 * Callback that receives the Editable content after a text change.
 */
package com.lorvavo.mobile.gm.widget;

import android.text.Editable;

public interface OnTextWatcherListener {
	void afterTextChanged(Editable text);
}
