// Stand-in for the ArcGIS Android SDK 10.x (not served here): length units (EPSG codes).
package com.esri.core.geometry;

public class LinearUnit extends Unit {
	public interface Code {
		int METER = 9001;
		int KILOMETER = 9036;
	}

	/**
	 * Only metres and kilometres work here, and other codes throw, unlike the SDK, which accepts
	 * more linear units.
	 */
	public LinearUnit(int wkid) { super(wkid, factorOf(wkid)); }

	static boolean isLinear(int wkid) { return wkid == Code.METER || wkid == Code.KILOMETER; }

	private static double factorOf(int wkid) {
		switch (wkid) {
		case Code.METER: return 1;
		case Code.KILOMETER: return 1000;
		default: throw new IllegalArgumentException("unsupported linear unit " + wkid);
		}
	}
}
