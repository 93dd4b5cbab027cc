// Stand-in for the ArcGIS Android SDK 10.x (not served here): emptiness tests and joins for request parameters.
package com.esri.core.internal.util;

public final class a {
	private a() {
	}

	/** True when null or empty. */
	public static boolean a(String s) { return s == null || s.isEmpty(); }

	public static boolean a(Object[] values) { return values == null || values.length == 0; }

	public static boolean a(long[] values) { return values == null || values.length == 0; }

	/** Joins the values with sep. */
	public static String a(String[] values, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) sb.append(sep);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String a(long[] values, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) sb.append(sep);
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
