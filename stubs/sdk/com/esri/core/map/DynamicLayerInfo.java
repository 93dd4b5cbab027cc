// Stand-in for the ArcGIS Android SDK 10.x (not served here): a dynamic map-service layer description.
package com.esri.core.map;

import java.io.Serializable;

public class DynamicLayerInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int id;

	public DynamicLayerInfo(int id) { this.id = id; }

	public int getId() { return id; }

	public String toJson() { return "{\"id\":" + id + "}"; }

	@Override
	public boolean equals(Object o) { return o instanceof DynamicLayerInfo && ((DynamicLayerInfo) o).id == id; }

	@Override
	public int hashCode() { return id; }
}
