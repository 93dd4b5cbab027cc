package com.lorvavo.mobile.gm.geo;

import com.lorvavo.mobile.gm.map.MapPoint;

/**
 * 地图搜索结果
 * Filled by the reverse geocoder (name, city, district) and by the weather search (one entry per
 * forecast day, then one live entry with only weather, temperature, wind and windPower).
 */
public class SearchResult {
	/**
	 * 地点名称（格式化地址）
	 */
	public String name;
	public String city;
	public String district;
	/**
	 * 地点坐标（GCJ-02）
	 */
	public MapPoint point;
	/**
	 * 天气：日期、天气、白天温度、夜间温度、风向、风力、星期
	 */
	public String day;
	public String weather;
	public String temperature;
	public String nightTemp;
	public String wind;
	public String windPower;
	public String dayWeek;
}
