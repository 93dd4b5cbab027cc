// Stand-in for the ArcGIS Android SDK 10.x (not served here): area units.
package com.esri.core.geometry;

public class AreaUnit extends Unit {
	public interface Code {
		int SQUARE_METER = 109404;
	}

	/**
	 * Only square metres work here, and other codes throw, unlike the SDK, which accepts more area
	 * units.
	 */
	public AreaUnit(int wkid) { super(wkid, factorOf(wkid)); }

	private static double factorOf(int wkid) {
		if (wkid == Code.SQUARE_METER) return 1;
		throw new IllegalArgumentException("unsupported area unit " + wkid);
	}
}
