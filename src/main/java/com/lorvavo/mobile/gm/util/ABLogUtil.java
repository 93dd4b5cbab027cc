package com.lorvavo.mobile.gm.util;

import android.util.Log;

/**
 * 日志输出(logcat)
 *
 * The tag is the simple name of the class that called, so lines can be filtered by screen or
 * service. A null message is printed as "null" instead of failing.
 */
public class ABLogUtil {

	private static final String DEFAULT_TAG = "ABLogUtil";

	private ABLogUtil() {
	}

	public static void i(String msg) {
		Log.i(callerTag(), String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(callerTag(), String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(callerTag(), String.valueOf(msg));
	}

	/**
	 * The first stack frame outside this class names the caller; inner and anonymous classes are
	 * cut back to their outer class name.
	 */
	private static String callerTag() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (StackTraceElement element : stack) {
			String className = element.getClassName();
			// callerTag's own frame comes first and belongs to this class, so it is skipped. The
			// first other frame is the caller.
			if (!className.equals(ABLogUtil.class.getName())) {
				String name = className.substring(className.lastIndexOf('.') + 1);
				int inner = name.indexOf('$');
				// inner > 0 keeps a name that starts with '$' whole instead of cutting it to an
				// empty tag.
				if (inner > 0) {
					name = name.substring(0, inner);
				}
				return name;
			}
		}
		// Only reached when every frame belongs to this class.
		return DEFAULT_TAG;
	}
}
