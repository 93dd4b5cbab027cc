/*
 * Declares a location-tracing service with a listener setter, an enabled check, start and stop
 * calls, and a log call.
 */
package com.lorvavo.mobile.gm.map;

import com.lorvavo.mobile.gm.map.event.TraceListener;

public interface TraceLocationManager {

	void setTraceListener(TraceListener traceListener);

	//校验定位是否开启
	void verifyLocateEnabled(boolean gpsForce, boolean netForce);

	//开始定位
	void startTrace();

	//停止定位
	void stopTrace();

	void log();

}
