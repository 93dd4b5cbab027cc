/*
 * One-method callback given the clicked location as a longitude/latitude MapPoint.
 */
package com.lorvavo.mobile.gm.map.event;

import com.lorvavo.mobile.gm.map.MapPoint;

/**
 * 地图点击监听
 */
public interface OnRouteMapClickListener {
	void onMapClick(MapPoint point);
}
