// Stand-in for the ArcGIS Android SDK 10.x (not served here): public parameters of a feature query.
package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.SpatialRelationship;

public class QueryParameters {
	private String where;
	private String text;
	private Geometry geometry;
	private SpatialRelationship spatialRelationship;
	private SpatialReference inSpatialReference;
	private SpatialReference outSpatialReference;
	private boolean returnGeometry = true;
	private String[] outFields;
	private long[] objectIds;
	private boolean returnIdsOnly;
	private double maxAllowableOffset;

	public String getWhere() { return where; }

	public void setWhere(String where) { this.where = where; }

	public String getText() { return text; }

	public void setText(String text) { this.text = text; }

	public Geometry getGeometry() { return geometry; }

	public void setGeometry(Geometry geometry) { this.geometry = geometry; }

	/**
	 * This stub has no setSpatialRelationship, so this stays null, unlike the SDK's
	 * QueryParameters, which has that setter.
	 */
	public SpatialRelationship getSpatialRelationship() { return spatialRelationship; }

	public SpatialReference getInSpatialReference() { return inSpatialReference; }

	public void setInSpatialReference(SpatialReference sr) { inSpatialReference = sr; }

	public SpatialReference getOutSpatialReference() { return outSpatialReference; }

	public void setOutSpatialReference(SpatialReference sr) { outSpatialReference = sr; }

	public boolean isReturnGeometry() { return returnGeometry; }

	public void setReturnGeometry(boolean returnGeometry) { this.returnGeometry = returnGeometry; }

	public String[] getOutFields() { return outFields; }

	public void setOutFields(String[] outFields) { this.outFields = outFields; }

	public long[] getObjectIds() { return objectIds; }

	public void setObjectIds(long[] objectIds) { this.objectIds = objectIds; }

	public boolean isReturnIdsOnly() { return returnIdsOnly; }

	public void setReturnIdsOnly(boolean returnIdsOnly) { this.returnIdsOnly = returnIdsOnly; }

	public double getMaxAllowableOffset() { return maxAllowableOffset; }

	public void setMaxAllowableOffset(double maxAllowableOffset) { this.maxAllowableOffset = maxAllowableOffset; }
}
