/*
 * Declares a single execute callback that takes no arguments and returns nothing.
 */
package com.lorvavo.mobile.gm.widget;

public interface AsyncExecutor {
	public void execute();
}
