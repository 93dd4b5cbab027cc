package com.lorvavo.mobile.gm.map.event;

import com.amap.api.location.AMapLocation;

/**
 * 高德定位监听接口（GaoDeLocationLocation）
 * Receives the AMap fix as reported, in GCJ-02 coordinates.
 */
public interface TraceListenerGao {
	/**
	 * Use CoordinateTranformer.transformFromGCJToWGS before comparing with TraceListener fixes.
	 */
	void onLocationChanged(AMapLocation location);
}
