package com.lorvavo.mobile.gm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 *
 * All times are epoch milliseconds shown in the device's time zone. A new SimpleDateFormat is
 * made per call because the class is not thread-safe and the services call in from their own
 * threads.
 */
public class TimeUtil {

	/** 轨迹开始/结束时间, 轨迹名称 */
	public static final String PATTERN_TIME1 = "yyyy-MM-dd HH:mm:ss";
	/** 任务时间, 消息时间 */
	public static final String PATTERN_TIME2 = "yyyy-MM-dd HH:mm";
	/** 事件上报时间(与 EventSetActivity 的显示一致) */
	public static final String PATTERN_EVENT = "yyyy年MM月dd日 HH:mm";

	private TimeUtil() {
	}

	/**
	 * A point in time as "yyyy-MM-dd HH:mm:ss", e.g. "2024-05-01 08:30:00".
	 */
	public static String transTime1(long time) {
		// Formatted with the device's default time zone and locale.
		return new SimpleDateFormat(PATTERN_TIME1).format(new Date(time));
	}

	/**
	 * The length of the span from start to end as "HH:mm:ss", e.g. 3,723,000 ms gives
	 * "01:02:03". Hours go past 24 instead of wrapping; a negative span counts as 0.
	 */
	public static String transTime1(long start, long end) {
		// Integer division drops leftover milliseconds, so 1,999 ms shows as "00:00:01".
		long seconds = Math.max(0, end - start) / 1000;
		return formatMiss(seconds);
	}

	/**
	 * A point in time as "yyyy-MM-dd HH:mm"; "" for null.
	 */
	public static String transTime2(Long time) {
		if (time == null) {
			return "";
		}
		return new SimpleDateFormat(PATTERN_TIME2).format(new Date(time));
	}

	/**
	 * A period as "yyyy-MM-dd HH:mm ~ yyyy-MM-dd HH:mm". A missing (null) end leaves only the
	 * start, a missing start only "~ end"; both missing give "".
	 */
	public static String transTime2(Long start, Long end) {
		// Both-null is checked first; otherwise the end == null branch would return
		// transTime2(null), which is "", by another path.
		if (start == null && end == null) {
			return "";
		}
		if (end == null) {
			return transTime2(start);
		}
		if (start == null) {
			return "~ " + transTime2(end);
		}
		return transTime2(start) + " ~ " + transTime2(end);
	}

	/**
	 * The length of the span from start to end in words, for the notification text: "1小时2分3秒",
	 * "2分3秒" or "3秒". A missing (null) time gives "", a negative span "0秒".
	 */
	public static String transTime3(Long start, Long end) {
		if (start == null || end == null) {
			return "";
		}
		long seconds = Math.max(0, end - start) / 1000;
		long hours = seconds / 3600;
		long minutes = seconds % 3600 / 60;
		long secs = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		// Minutes are shown whenever hours are, so 3,603,000 ms gives "1小时0分3秒".
		if (hours > 0 || minutes > 0) {
			sb.append(minutes).append("分");
		}
		sb.append(secs).append("秒");
		return sb.toString();
	}

	/**
	 * Elapsed seconds as the chronometer text "HH:mm:ss", e.g. 75 gives "00:01:15".
	 */
	public static String formatMiss(long miss) {
		if (miss < 0) {
			miss = 0;
		}
		long hours = miss / 3600;
		long minutes = miss % 3600 / 60;
		long seconds = miss % 60;
		// Locale.US keeps ASCII digits whatever the device language is.
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Parses the event time text "yyyy年MM月dd日 HH:mm" (what EventSetActivity shows and the
	 * date-time picker writes back). Text that does not parse gives the current time, so the
	 * caller always gets a Calendar.
	 */
	public static Calendar getCalendarByTimeStr(String timeStr) {
		Calendar calendar = Calendar.getInstance();
		if (timeStr == null) {
			return calendar;
		}
		try {
			// parse reads from the start of the text and ignores anything after the minutes.
			Date date = new SimpleDateFormat(PATTERN_EVENT).parse(timeStr.trim());
			calendar.setTime(date);
		} catch (ParseException e) {
			// The calendar is left as it was created, so it still holds the current time.
			ABLogUtil.e("getCalendarByTimeStr: " + timeStr);
		}
		return calendar;
	}
}
