// Stand-in for the ArcGIS Android SDK 10.x (not served here): a text label drawn at a point.
package com.esri.core.symbol;

public class TextSymbol extends MarkerSymbol {
	public enum HorizontalAlignment { LEFT, CENTER, RIGHT }

	public enum VerticalAlignment { TOP, MIDDLE, BOTTOM }

	private String text;
	private int color;
	private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
	/**
	 * No getter or setter in this stub, unlike the SDK's TextSymbol, which has
	 * get/setVerticalAlignment.
	 */
	private VerticalAlignment verticalAlignment = VerticalAlignment.MIDDLE;

	public TextSymbol(int size, String text, int color) {
		this.size = size;
		this.text = text;
		this.color = color;
	}

	public TextSymbol(int size, String text, int color, HorizontalAlignment h, VerticalAlignment v) {
		this(size, text, color);
		horizontalAlignment = h;
		verticalAlignment = v;
	}

	public String getText() { return text; }

	public void setText(String text) { this.text = text; }

	public int getColor() { return color; }

	public void setColor(int color) { this.color = color; }

	public HorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }

}
