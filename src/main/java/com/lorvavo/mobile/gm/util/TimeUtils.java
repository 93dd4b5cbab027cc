package com.lorvavo.mobile.gm.util;

import java.util.Locale;

/**
 * 时长显示
 */
public class TimeUtils {

	private TimeUtils() {
	}

	/**
	 * A length in seconds as the voice clip label "mm:ss" (e.g. 65 gives "01:05"), or "h:mm:ss"
	 * from one hour on. A negative length counts as 0.
	 */
	public static String convertSeconds(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int hours = seconds / 3600;
		int minutes = seconds % 3600 / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			// Hours are not padded, e.g. 3,725 gives "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}
}
