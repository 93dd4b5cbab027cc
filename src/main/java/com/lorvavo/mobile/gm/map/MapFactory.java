/*
 * Builds the RouteMap for a screen; every mapSource value, including 4, yields an ArcGisMap with
 * the same arguments.
 */
package com.lorvavo.mobile.gm.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.util.ABLogUtil;

/**
 * 地图工厂
 * 
 */
public class MapFactory {

    public static RouteMap getMap(Bundle savedInstanceState, int mapSource,
                                  String mapkey, float defaultZoom, Context context, View mapView) {
        switch (mapSource) {
            // Source 4 differs only by writing a log line first.
            case 4: {
                ABLogUtil.i("0");
                return new ArcGisMap(context, savedInstanceState, mapView, mapkey, defaultZoom);
            }
            default:
                return new ArcGisMap(context, savedInstanceState, mapView, mapkey, defaultZoom);
        }
    }

}
