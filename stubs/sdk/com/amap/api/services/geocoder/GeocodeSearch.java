// Stand-in for the AMap search SDK (com.amap.api.services; AMap's servers are not reachable here).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Geocoding from the district table shipped with the stand-in (Districts): a point gives the
 * town or county it lies in, a name the places called so. Answers come on the main thread, with
 * AMap's success code 1000.
 */
public final class GeocodeSearch {
    public static final String GPS = "gps";
    public static final String AMAP = "autonavi";

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** A GPS (WGS-84) point is first moved to GCJ-02, as AMap does. */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        double[] lngLat = GPS.equals(query.getLatLonType())
                ? Districts.wgsToGcj(p.getLongitude(), p.getLatitude()) : new double[] {p.getLongitude(), p.getLatitude()};
        final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(Districts.locate(lngLat[0], lngLat[1])));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 1000);
                }
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        List<GeocodeAddress> found = new ArrayList<>();
        for (Districts.Place place : Districts.find(query.getLocationName(), query.getCity())) {
            found.add(new GeocodeAddress(place));
        }
        final GeocodeResult result = new GeocodeResult(query, found);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(result, 1000);
                }
            }
        });
    }
}
