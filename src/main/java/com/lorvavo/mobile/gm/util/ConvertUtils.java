package com.lorvavo.mobile.gm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据类型转换
 */
public class ConvertUtils {

	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private ConvertUtils() {
	}

	/**
	 * Formats a date as "yyyy-MM-dd HH:mm:ss" in the device's time zone, the text that
	 * BaseEntity.toJson and JsonConvertor write for Date fields marked @DateFormat. Returns null
	 * for a null date.
	 */
	public static String convertDateToStr(Date date) {
		if (date == null) {
			return null;
		}
		// SimpleDateFormat is not thread-safe, so each call gets its own.
		return new SimpleDateFormat(DATE_PATTERN).format(date);
	}
}
