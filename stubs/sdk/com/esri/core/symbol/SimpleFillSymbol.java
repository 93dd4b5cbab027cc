// Stand-in for the ArcGIS Android SDK 10.x (not served here): a solid area fill.
package com.esri.core.symbol;

public class SimpleFillSymbol extends FillSymbol {
	public SimpleFillSymbol(int color) {
		this.color = color;
		this.alpha = (color >>> 24);
	}
}
