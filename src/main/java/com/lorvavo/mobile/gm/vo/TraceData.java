/*
 * Holds tracking state for a moving point: current location, heading, a refresh time and the last
 * refresh position. Setting the location stamps lastUpdateTime with the current clock time in
 * milliseconds, so getLastUpdateTime returns null until the first setLocation.
 */
package com.lorvavo.mobile.gm.vo;

import com.lorvavo.mobile.gm.map.MapPoint;

import java.util.Calendar;

public class TraceData {
    private Long lastUpdateTime;
    private Long refreshTime;
    private float direction;
    private MapPoint lastRefreshPos;
    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private MapPoint location;
    public TraceData(){

    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public MapPoint getLocation() {

        return location;
    }

    public void setLocation(MapPoint location) {
        this.location = location;
        lastUpdateTime = Calendar.getInstance().getTimeInMillis();
    }

    public Long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public MapPoint getLastRefreshPos() {
        return lastRefreshPos;
    }

    public void setLastRefreshPos(MapPoint lastRefreshPos) {
        // The first call builds a new MapPoint from the argument's lng, lat and type. Later calls
        // pass the argument to copy on that stored instance instead of replacing it. A null
        // argument on the first call throws NullPointerException.
        if (null==this.lastRefreshPos){
            this.lastRefreshPos = new MapPoint(lastRefreshPos.lng,lastRefreshPos.lat,lastRefreshPos.type);
        }else {
            this.lastRefreshPos.copy(lastRefreshPos);
        }
    }
}
