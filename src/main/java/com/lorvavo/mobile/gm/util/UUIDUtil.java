package com.lorvavo.mobile.gm.util;

import java.util.UUID;

/**
 * UUID生成
 */
public class UUIDUtil {

	private UUIDUtil() {
	}

	/**
	 * A random (version 4) UUID as 32 lower-case hex digits, without the dashes.
	 */
	public static String getUUID() {
		// Dropping the four dashes of the 36-character form leaves 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
