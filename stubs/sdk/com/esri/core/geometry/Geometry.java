// Stand-in for the ArcGIS Android SDK 10.x (not served here): base of all geometries.
package com.esri.core.geometry;

import java.io.Serializable;

public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type { UNKNOWN, POINT, LINE, ENVELOPE, MULTIPOINT, POLYLINE, POLYGON }

	public abstract Type getType();

	public abstract boolean isEmpty();

	public abstract void setEmpty();

	/** Sets env to this geometry's bounding box (empty for an empty geometry). */
	public abstract void queryEnvelope(Envelope env);

	public abstract Geometry copy();
}
