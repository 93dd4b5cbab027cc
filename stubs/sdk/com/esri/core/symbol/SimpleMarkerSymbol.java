// Stand-in for the ArcGIS Android SDK 10.x (not served here): a plain shape marker.
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends MarkerSymbol {
	public enum STYLE { CIRCLE, CROSS, DIAMOND, SQUARE, TRIANGLE, X }

	private int color;
	private STYLE style;
	private SimpleLineSymbol outline;

	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		this.color = color;
		this.size = size;
		this.style = style;
	}

	public int getColor() { return color; }

	public void setColor(int color) { this.color = color; }

	public STYLE getStyle() { return style; }

	public void setStyle(STYLE style) { this.style = style; }

	public SimpleLineSymbol getOutline() { return outline; }

	public void setOutline(SimpleLineSymbol outline) { this.outline = outline; }
}
