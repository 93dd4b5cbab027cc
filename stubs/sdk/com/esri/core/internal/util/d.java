// Stand-in for the ArcGIS Android SDK 10.x (not served here): REST geometry type names.
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;

public final class d {
	private d() {
	}

	/** The esriGeometry* name of a geometry type. */
	public static String a(Geometry.Type type) {
		if (type == null) return null;
		switch (type) {
		case POINT: return "esriGeometryPoint";
		case MULTIPOINT: return "esriGeometryMultipoint";
		case POLYLINE: return "esriGeometryPolyline";
		case POLYGON: return "esriGeometryPolygon";
		case ENVELOPE: return "esriGeometryEnvelope";
		case LINE: return "esriGeometryLine";
		default: return "esriGeometryNull";
		}
	}
}
