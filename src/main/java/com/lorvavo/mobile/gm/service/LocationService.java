/*
 * Keeps the user's own location marker on a RouteMap and, at most once a minute, checks whether
 * the user has moved far enough to rescan the map's markers. updateMyLocation creates the marker
 * on the first fix, then moves it and calls activeNearMarker, which uses TraceData to remember
 * when and where the last rescan happened. updateNavInfo links the location marker to the
 * navigation marker, centres the map on the user and has the map compute distance and angle
 * between them. Both markers must exist before updateNavInfo is called.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;
import android.os.Handler;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.RouteMap;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.lorvavo.mobile.gm.vo.TraceData;

import java.util.Calendar;
import java.util.Collection;

public class LocationService {
    private RouteMap map;


    private TraceData td = null;
    public RouteMarker locationMarker = null;
    private RouteMarker navMarker = null;

    private boolean recording = false;


    public LocationService(Context context, RouteMap map, final Handler handler) {
        this.map = map;
        this.td = new TraceData();
    }

    public void setTrackService(TrackService ts) {
        ts.setMap(this.map);
    }




    public void updateNavInfo() {
        map.linkMarker(locationMarker, navMarker, 5, 0xAAF74242);
        map.centerTo(locationMarker.getPosition());
        map.calDistanceAngle(locationMarker.getPosition(), navMarker.getPosition());

    }


    /**
     * The first call only creates the marker. activeNearMarker runs from the second call on, so a
     * single fix never triggers a rescan.
     */
    public void updateMyLocation(MapPoint loc) {
        if (locationMarker == null) {
                locationMarker = this.map.createMarker(loc, null, R.mipmap.icon_worker, "", null, false, 110, 110, true);
                locationMarker.setIconOffet(0.5f, 0.5f);
                locationMarker.getExtraInfo().putInt("markerType", Constants.MARKER_TYPE_NAV);
            } else {
                locationMarker.setPosition(loc);
                activeNearMarker();

            }
    }

    private void activeNearMarker() {
        // Runs when there has been no rescan yet or more than 60 000 ms have passed since the last
        // one. The time is stamped before the distance check, so a skipped rescan still restarts
        // the one-minute wait.
        if (this.locationMarker != null && (td.getRefreshTime() == null || Calendar.getInstance().getTimeInMillis() - td.getRefreshTime() > 60 * 1000)) {
            td.setRefreshTime(Calendar.getInstance().getTimeInMillis());
            if (td.getLastRefreshPos() != null) {
                MapPoint pos = locationMarker.getPosition();
                MapPoint p = td.getLastRefreshPos();
                double dis = GeoUtils.distance(pos.lng.doubleValue(), pos.lat.doubleValue(), p.lng.doubleValue(), p.lat.doubleValue());
                // A move of less than 10 (in GeoUtils.distance units) since the last rescan counts
                // as no move. For example, a drift of 6 returns here and leaves the last position
                // unchanged.
                if (dis < 10) {
                    return;
                }
            }
            Double dis = 100d;
            GeoUtils.getAround(locationMarker.getLat(), locationMarker.getLng(), dis.intValue());
            Collection<RouteMarker> markers = map.getAllMarker();
            for (RouteMarker marker : markers) {
                if (marker.getExtraInfo().containsKey("marker.lock")) {
                    Boolean islock = marker.getExtraInfo().getBoolean("marker.lock");
                }


            }

            // Recorded only after a full rescan, so the 10-unit check always measures from the
            // last position that was actually scanned.
            td.setLastRefreshPos(locationMarker.getPosition());
        }
    }

    /**
     * Returns the location held in TraceData, not locationMarker's position; updateMyLocation does
     * not set this value.
     */
    public MapPoint getLocation() {
        if (this.td != null) {
            return this.td.getLocation();
        }
        return null;
    }

    public void setRecording(boolean b) {
        this.recording = b;
    }
}
