// Stand-in for the ArcGIS Android SDK 10.x (not served here): how a graphic is drawn.
package com.esri.core.symbol;

public interface Symbol {
}
