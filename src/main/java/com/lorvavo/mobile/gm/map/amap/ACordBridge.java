/*
 * Converts between the app's MapPoint and Esri Point in both directions. Latitude is the Point's
 * first coordinate, and every MapPoint built here is tagged type 3, the same value as
 * MAPTYPE_AMAP.
 */
package com.lorvavo.mobile.gm.map.amap;

import com.esri.core.geometry.Point;
import com.lorvavo.mobile.gm.geo.CoordinateTranformer;
import com.lorvavo.mobile.gm.geo.CordBridge;
import com.lorvavo.mobile.gm.map.MapPoint;

/**
 * Arcmap 中经纬度切换时使用
 */
public class ACordBridge implements CordBridge<Point> {
    @Override
    public Point from(MapPoint mapPoint) {
    	// 类型 2 的坐标先由 WGS84 转为 GCJ02
    	if(mapPoint.getType().intValue() == 2){
			double[] cords = CoordinateTranformer.transformFromWGSToGCJ(mapPoint.lng, mapPoint.lat);
			// The transformer gets lng then lat, and its two results are placed in reverse order,
			// so latitude still comes first, as in the untransformed branch below.
			return new Point(cords[1], cords[0]);
		}
        return new Point(mapPoint.lat.doubleValue(), mapPoint.lng.doubleValue());
    }

    @Override
    public MapPoint to(Point point) {
        return new MapPoint(Double.valueOf(point.getX()), Double.valueOf(point.getY()), Integer.valueOf(3));
    }

}
