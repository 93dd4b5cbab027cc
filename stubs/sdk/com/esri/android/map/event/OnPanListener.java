// Stand-in for the ArcGIS Android SDK 10.x (not served here): told before and after each pan step, in screen pixels.
package com.esri.android.map.event;

public interface OnPanListener {
	void prePointerMove(float fromx, float fromy, float tox, float toy);

	void postPointerMove(float fromx, float fromy, float tox, float toy);

	void prePointerUp(float fromx, float fromy, float tox, float toy);

	void postPointerUp(float fromx, float fromy, float tox, float toy);
}
