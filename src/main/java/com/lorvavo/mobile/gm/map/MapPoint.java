/*
 * Serializable longitude/latitude point with a coordinate-type tag (GPS 2, GCJ 3), plus radius and
 * direction values that callers set separately.
 */
package com.lorvavo.mobile.gm.map;

import java.io.Serializable;

/**
 * 位置点对象
 * 
 * 
 */
public class MapPoint implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int COORTYPE_GPS = 2;
	public static final int COORTYPE_GCJ = 3;
	/**
	 * 经度
	 */
	public Double lng;
	/**
	 * 纬度
	 */
	public Double lat;
	/**
	 * 坐标类型 gps->2 gcj->3
	 */
	public Integer type;
	/**
	 * radius, directX and direction are not carried over by copy or by the copy constructor.
	 */
	public double radius;

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * The array is read as [lng, lat]; an array shorter than 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public MapPoint(double[] point, int _type) {
		this.lng = point[0];
		this.lat = point[1];
		this.type = _type;
	}

	public MapPoint() {
		super();
	}

	public MapPoint(MapPoint point2) {
		copy(point2);
	}

	/**
	 * Without an explicit type the point is tagged COORTYPE_GPS.
	 */
	public MapPoint(Double lng, Double lat) {
		this(lng, lat, MapPoint.COORTYPE_GPS);
	}

	public MapPoint(Double lng, Double lat, Integer type) {
		super();
		this.lng = lng;
		this.lat = lat;
		this.setType(type);
	}

	/**
	 * Both values must be non-null and strictly positive: (116.4, 39.9) is valid, while (0, 30) or
	 * any negative coordinate is not.
	 */
	public boolean isValid() {
		if (lng != null && lat != null) {
			if (lat > 0 && lng > 0)
				return true;
		}
		return false;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void copy(MapPoint point) {
		this.lat = point.lat;
		this.lng = point.lng;
		this.type = point.type;
	}

	/**
	 * 获取X轴上的绝对点
	 */
	private float directX;
	/**
	 * 到X轴的角度
	 */
	private float direction;

	public float getDirectX() {
		return directX;
	}

	public void setDirectX(float directX) {
		this.directX = directX;
	}

	public float getDirection() {
		return direction;
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}

	@Override
	public String toString() {
		return "MapPoint{" +
				"lng=" + lng +
				", lat=" + lat +
				", type=" + type +
				", radius=" + radius +
				", directX=" + directX +
				", direction=" + direction +
				'}';
	}
}
