// Stand-in for the AMap search SDK (com.amap.api.services; AMap's servers are not reachable here).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** One place found by name: its address and its centre (GCJ-02). */
public class GeocodeAddress {
    private final Districts.Place place;

    GeocodeAddress(Districts.Place place) {
        this.place = place;
    }

    public String getFormatAddress() {
        return place.formatAddress();
    }

    public String getProvince() {
        return place.province;
    }

    public String getCity() {
        return place.city;
    }

    public String getDistrict() {
        return place.district;
    }

    public String getTownship() {
        return place.township;
    }

    /** "省", "市", "区县" or "乡镇". */
    public String getLevel() {
        return place.level;
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(place.lat, place.lng);
    }
}
