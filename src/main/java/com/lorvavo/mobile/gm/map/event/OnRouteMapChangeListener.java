/*
 * One-method callback handed a MapGeoInfo holder of center and scale.
 */
package com.lorvavo.mobile.gm.map.event;

import com.lorvavo.mobile.gm.map.MapGeoInfo;

/**
 * 地图状态（中心点、比例尺）变化监听
 */
public interface OnRouteMapChangeListener {
	void onMapChange(MapGeoInfo geoInfo);
}
