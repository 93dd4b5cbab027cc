// Stand-in for the ArcGIS Android SDK 10.x (not served here): open paths.
package com.esri.core.geometry;

public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() { return Type.POLYLINE; }

	@Override
	public Polyline copy() { return copyInto(new Polyline()); }
}
