// Stand-in for the ArcGIS Android SDK 10.x (not served here): an area fill with alpha and outline.
package com.esri.core.symbol;

public abstract class FillSymbol implements Symbol {
	protected int color;
	protected int alpha = 255;
	protected SimpleLineSymbol outline;

	public int getColor() { return color; }

	public void setColor(int color) { this.color = color; }

	public int getAlpha() { return alpha; }

	/** 0 (transparent) to 255 (opaque). */
	public void setAlpha(int alpha) { this.alpha = Math.max(0, Math.min(255, alpha)); }

	public SimpleLineSymbol getOutline() { return outline; }

	public void setOutline(SimpleLineSymbol outline) { this.outline = outline; }
}
