package com.lorvavo.mobile.gm.geo;

import com.esri.core.geometry.Point;
import com.lorvavo.mobile.gm.map.amap.ACordBridge;

/**
 * 按地图引擎的点类型取得坐标桥接对象
 */
public class CoordBridgeFactory {

	/**
	 * Only the esri Point is supported, bridged by ACordBridge; any other type is rejected.
	 */
	@SuppressWarnings("unchecked")
	public static <T> CordBridge<T> getCoordBridge(Class<T> pointClass) {
		// The class must match exactly, so a subclass of Point is rejected too, and so is null.
		if (Point.class.equals(pointClass)) {
			return (CordBridge<T>) new ACordBridge();
		}
		throw new IllegalArgumentException("no coordinate bridge for " + pointClass);
	}
}
