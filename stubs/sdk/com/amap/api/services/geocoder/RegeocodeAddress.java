// Stand-in for the AMap search SDK (com.amap.api.services; AMap's servers are not reachable here).
package com.amap.api.services.geocoder;

/** The address of a point; every field is "" where the district table has nothing (as AMap answers for open sea). */
public class RegeocodeAddress {
    private final Districts.Place place;

    RegeocodeAddress(Districts.Place place) {
        this.place = place;
    }

    public String getFormatAddress() {
        return place == null ? "" : place.formatAddress();
    }

    public String getProvince() {
        return place == null ? "" : place.province;
    }

    public String getCity() {
        return place == null ? "" : place.city;
    }

    public String getDistrict() {
        return place == null ? "" : place.district;
    }

    public String getTownship() {
        return place == null ? "" : place.township;
    }

    public String getTowncode() {
        return place == null ? "" : place.towncode;
    }

    public String getAdCode() {
        return place == null ? "" : place.adcode;
    }
}
