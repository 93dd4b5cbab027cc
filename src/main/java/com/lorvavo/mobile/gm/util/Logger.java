package com.lorvavo.mobile.gm.util;

import android.util.Log;

/**
 * 异常日志(logcat)
 *
 * Writes a caught exception with its stack trace to logcat only. Callers that also want it in the
 * log file call LogService.log themselves (WebClient does both).
 */
public class Logger {

	private static final String TAG = "gm";

	private Logger() {
	}

	public static void error(Throwable e) {
		if (e == null) {
			return;
		}
		// An exception without a message is logged as "null", with its stack trace still attached.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
