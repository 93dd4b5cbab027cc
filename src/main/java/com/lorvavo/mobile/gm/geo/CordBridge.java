package com.lorvavo.mobile.gm.geo;

import com.lorvavo.mobile.gm.map.MapPoint;

/**
 * 坐标桥接：在 MapPoint 与具体地图引擎的点对象之间转换
 */
public interface CordBridge<T> {
	/**
	 * MapPoint 转为地图引擎的点
	 */
	T from(MapPoint mapPoint);

	/**
	 * 地图引擎的点转为 MapPoint
	 */
	MapPoint to(T point);
}
