// Stand-in for the ArcGIS Android SDK 10.x (not served here): a line style.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {
	public enum STYLE { SOLID, DASH, DOT, DASHDOT, DASHDOTDOT, NULL }

	private int color;
	private float width;
	private STYLE style = STYLE.SOLID;

	public SimpleLineSymbol(int color, float width) {
		this.color = color;
		this.width = width;
	}

	public SimpleLineSymbol(int color, float width, STYLE style) {
		this(color, width);
		this.style = style;
	}

	public int getColor() { return color; }

	public void setColor(int color) { this.color = color; }

	public float getWidth() { return width; }

	public void setWidth(float width) { this.width = width; }

	public STYLE getStyle() { return style; }

	public void setStyle(STYLE style) { this.style = style; }
}
