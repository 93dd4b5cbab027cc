// Stand-in for the ArcGIS Android SDK 10.x (not served here): a confirmed single tap on the map, in screen pixels.
package com.esri.android.map.event;

public interface OnSingleTapListener {
	void onSingleTap(float x, float y);
}
