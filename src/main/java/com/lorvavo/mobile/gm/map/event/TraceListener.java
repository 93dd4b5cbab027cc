/*
 * Receives each TraceInfo fix, built from an Android Location in WGS-84.
 */
package com.lorvavo.mobile.gm.map.event;

import com.lorvavo.mobile.gm.map.TraceInfo;

/**
 * 定位监听接口（TraceLocationManager）
 */
public interface TraceListener {
	void onLocationChanged(TraceInfo traceInfo);
}
