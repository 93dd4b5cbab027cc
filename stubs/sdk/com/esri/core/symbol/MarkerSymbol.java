// Stand-in for the ArcGIS Android SDK 10.x (not served here): a point symbol with size, angle and screen offset.
package com.esri.core.symbol;

public abstract class MarkerSymbol implements Symbol {
	protected float size;
	protected float angle;
	protected float offsetX;
	protected float offsetY;

	public float getSize() { return size; }

	public float getAngle() { return angle; }

	/** Rotation in degrees, clockwise. */
	public void setAngle(float angle) { this.angle = angle; }

	public float getOffsetX() { return offsetX; }

	public void setOffsetX(float offsetX) { this.offsetX = offsetX; }

	public float getOffsetY() { return offsetY; }

	public void setOffsetY(float offsetY) { this.offsetY = offsetY; }
}
