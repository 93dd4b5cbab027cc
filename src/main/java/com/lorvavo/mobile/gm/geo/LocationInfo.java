/*
 * Plain value holder whose point and direction are set once in the constructor and have no
 * setters. Speed, provider, satellite count, altitude, time and the three address strings start at
 * zero or null and are filled later through setters by whoever builds the fix, as TraceInfo does
 * from an Android Location.
 */
package com.lorvavo.mobile.gm.geo;

import com.lorvavo.mobile.gm.map.MapPoint;

import java.io.Serializable;

/**
 * 定位信息
 * One location fix: the point (WGS-84), the heading, and what the location source reported with
 * it. Sent in broadcasts and bundles, hence Serializable.
 */
public class LocationInfo implements Serializable {
	/**
	 * Explicit, so the serialized form of a fix does not depend on a compiler-computed class
	 * identifier.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 位置点
	 */
	private MapPoint point;
	/**
	 * 方向（度）
	 */
	private float direction;
	/**
	 * 速度（米/秒）
	 */
	private float speed;
	/**
	 * 定位来源，如 "gps"
	 */
	private String provider;
	/**
	 * 卫星数
	 */
	private int satelliteNumber;
	/**
	 * 海拔（米）
	 */
	private double altitude;
	/**
	 * 定位时间（毫秒）
	 */
	private long time;
	/**
	 * Address text stays null unless a setter supplies it, because the constructor never sets
	 * these three.
	 */
	private String cityName;
	private String district;
	private String address;

	/**
	 * The point reference is kept as passed, so a null point is stored and later printed as null.
	 */
	public LocationInfo(MapPoint point, float direction) {
		this.point = point;
		this.direction = direction;
	}

	public MapPoint getPoint() {
		return point;
	}

	public float getDirection() {
		return direction;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	public void setSatelliteNumber(int satelliteNumber) {
		this.satelliteNumber = satelliteNumber;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Lists all ten instance fields; string fields are wrapped in single quotes, so a missing one
	 * prints as 'null'.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"point=" + point +
				", direction=" + direction +
				", speed=" + speed +
				", provider='" + provider + '\'' +
				", satelliteNumber=" + satelliteNumber +
				", altitude=" + altitude +
				", time=" + time +
				", cityName='" + cityName + '\'' +
				", district='" + district + '\'' +
				", address='" + address + '\'' +
				'}';
	}
}
