// Stand-in for the ArcGIS Android SDK 10.x (not served here): rings, each closed implicitly from its last vertex to its first.
package com.esri.core.geometry;

public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() { return Type.POLYGON; }

	@Override
	public Polygon copy() { return copyInto(new Polygon()); }
}
