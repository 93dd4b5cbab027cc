/*
 * Mutable holder handed to OnRouteMapChangeListener; its fields stay null and zero until the
 * setters fill them.
 */
package com.lorvavo.mobile.gm.map;

/**
 * 地图状态信息：中心点与比例尺
 */
public class MapGeoInfo {
	/**
	 * 地图中心点
	 */
	private MapPoint centerPoint;
	/**
	 * 比例尺
	 */
	private double scale;

	public MapPoint getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(MapPoint centerPoint) {
		this.centerPoint = centerPoint;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}
}
