/*
 * Serializable holder of the latest fix, start point, current point and running distance, filled
 * by TraceLocateService.addNodes and returned from its handle method; ll is null for nodes added
 * without a fix, and totalDis uses the service's units.
 */
package com.lorvavo.mobile.gm.service.tool;

import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.MapPoint;

import java.io.Serializable;

public class TrackInfo implements Serializable
{
    private LocationInfo ll;
    private MapPoint firstPt;
    private MapPoint currentPt;
    private Double totalDis;
    public LocationInfo getLl()
    {
        return ll;
    }
    public void setLl(LocationInfo ll)
    {
        this.ll = ll;
    }
    public MapPoint getFirstPt()
    {
        return firstPt;
    }
    public void setFirstPt(MapPoint firstPt)
    {
        this.firstPt = firstPt;
    }
    public MapPoint getCurrentPt()
    {
        return currentPt;
    }
    public void setCurrentPt(MapPoint currentPt)
    {
        this.currentPt = currentPt;
    }
    public Double getTotalDis()
    {
        return totalDis;
    }
    public void setTotalDis(Double totalDis)
    {
        this.totalDis = totalDis;
    }

}
