/*
 * Callback receiving whether a text input currently has focus.
 */
package com.lorvavo.mobile.gm.widget;

public interface OnTextFocuseWatcherListener {
	void afterTextFocuseChange(boolean hasFocus);
}
