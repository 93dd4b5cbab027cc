/*
 * Collects polylines in insertion order as one MapOverlay, with a Bundle for extra info created up
 * front and a GraphicsLayer the caller attaches through the setter, null until then.
 */
package com.lorvavo.mobile.gm.map.arcgismap;

import android.os.Bundle;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Polyline;
import com.lorvavo.mobile.gm.map.MapOverlay;

import java.util.ArrayList;
import java.util.List;

public class ArcGisPolyLines implements MapOverlay {

    private List<Polyline> polylines;
    private Bundle bundle;
    private GraphicsLayer gLayerPolyLine;

    public ArcGisPolyLines()
    {
        polylines = new ArrayList<Polyline>();
        bundle = new Bundle();
    }
    public void addOverlay(Polyline polyline)
    {
        polylines.add(polyline);
    }
    @Override
    public Polyline getOverlay() {
        // Returns the most recently added polyline; on an empty list size() - 1 is -1 and get
        // throws IndexOutOfBoundsException.
        return polylines.get(polylines.size() - 1);
    }
    public List<Polyline> getOverlays()
    {
        // The live list, not a copy, so changes made through it also change what getOverlay
        // returns.
        return polylines;
    }
    @Override
    public Bundle getExtraInfo() {
        return bundle;
    }
    public GraphicsLayer getgLayerPolyLine() {
        return gLayerPolyLine;
    }

    public void setgLayerPolyLine(GraphicsLayer gLayerPolyLine) {
        this.gLayerPolyLine = gLayerPolyLine;
    }
}
