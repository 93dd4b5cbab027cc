// Stand-in for the ArcGIS Android SDK 10.x (not served here): told before and after a zoom about a screen point.
package com.esri.android.map.event;

public interface OnZoomListener {
	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
