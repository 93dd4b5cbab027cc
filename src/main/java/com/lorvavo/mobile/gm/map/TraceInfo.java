package com.lorvavo.mobile.gm.map;

import android.location.Location;

import com.lorvavo.mobile.gm.geo.LocationInfo;

/**
 * 定位轨迹信息
 * A LocationInfo built from an android Location (WGS-84), as the TraceLocationManager
 * implementations report it through TraceListener.
 */
public class TraceInfo extends LocationInfo {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes position, bearing, speed, altitude, time and provider from the Location.
	 */
	public TraceInfo(Location location) {
		// The bearing becomes the direction; a Location without a bearing gives 0.
		super(new MapPoint(location.getLongitude(), location.getLatitude()), location.getBearing());
		setSpeed(location.getSpeed());
		setAltitude(location.getAltitude());
		setTime(location.getTime());
		// The satellite count is not taken from a Location and stays 0.
		setProvider(location.getProvider());
	}

	/**
	 * @param lng 经度
	 * @param lat 纬度
	 * @param direction 方向
	 * @param satelliteNumber 卫星数
	 */
	public TraceInfo(double lng, double lat, float direction, int satelliteNumber) {
		// Only the satellite count is filled in; speed, altitude, time and provider keep their
		// defaults.
		super(new MapPoint(lng, lat), direction);
		setSatelliteNumber(satelliteNumber);
	}
}
