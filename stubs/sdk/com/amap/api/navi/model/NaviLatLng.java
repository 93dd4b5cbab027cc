// Stand-in for the AMap navigation SDK (com.amap.api.navi; its engine needs AMap's servers and a device).
package com.amap.api.navi.model;

/** A point in GCJ-02, latitude first. */
public class NaviLatLng {
    private final double latitude;
    private final double longitude;

    public NaviLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
