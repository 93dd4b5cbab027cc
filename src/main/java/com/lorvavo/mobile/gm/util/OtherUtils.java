package com.lorvavo.mobile.gm.util;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class OtherUtils {

	private OtherUtils() {
	}

	/**
	 * The screen width in pixels, from the context's display metrics.
	 */
	public static int getWidthInPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * dp to pixels, rounded to the nearest pixel (4dp is 12px at density 3).
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel; e.g. 1.5dp at
		// density 2.75 is 4.125, giving 4.
		return (int) (dpValue * scale + 0.5f);
	}
}
