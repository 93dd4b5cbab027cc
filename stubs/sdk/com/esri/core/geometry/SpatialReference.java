// Stand-in for the ArcGIS Android SDK 10.x (not served here): a coordinate system named by wkid or by WKT text.
package com.esri.core.geometry;

import java.io.Serializable;

public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int WKID_WGS84 = 4326;
	public static final int WKID_WGS84_WEB_MERCATOR = 102100;
	public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102113;

	private final int wkid;
	private final String text;

	private SpatialReference(int wkid, String text) {
		this.wkid = wkid;
		this.text = text;
	}

	public static SpatialReference create(int wkid) { return new SpatialReference(wkid, null); }

	/** From WKT text; such a reference has no wkid (getID() is -1). */
	public static SpatialReference create(String wkt) {
		if (wkt == null) throw new IllegalArgumentException("wkt is null");
		return new SpatialReference(-1, wkt);
	}

	public int getID() { return wkid; }

	public String getText() { return text; }

	/** True for the Web Mercator (auxiliary sphere) codes 102100, 102113, 3857 and 900913. */
	public boolean isAnyWebMercator() {
		return wkid == 102100 || wkid == 102113 || wkid == 3857 || wkid == 900913;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpatialReference)) return false;
		SpatialReference s = (SpatialReference) o;
		return wkid == s.wkid && (text == null ? s.text == null : text.equals(s.text));
	}

	@Override
	public int hashCode() { return wkid * 31 + (text == null ? 0 : text.hashCode()); }

	@Override
	public String toString() { return text != null ? text : "wkid " + wkid; }
}
