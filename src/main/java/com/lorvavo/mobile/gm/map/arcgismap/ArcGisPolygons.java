/*
 * Collects polygons in insertion order as one MapOverlay, with a Bundle for extra info created up
 * front and a GraphicsLayer the caller attaches through the setter, null until then.
 */
package com.lorvavo.mobile.gm.map.arcgismap;

import android.os.Bundle;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Polygon;
import com.lorvavo.mobile.gm.map.MapOverlay;

import java.util.ArrayList;
import java.util.List;

public class ArcGisPolygons implements MapOverlay {

    private List<Polygon> Polygons;
    private Bundle bundle;
    private GraphicsLayer gLayerPolygon;

    public ArcGisPolygons()
    {
        Polygons = new ArrayList<Polygon>();
        bundle = new Bundle();
    }
    public void addOverlay(Polygon Polygon)
    {
        Polygons.add(Polygon);
    }
    @Override
    public Polygon getOverlay() {
        // Returns the most recently added polygon; on an empty list size() - 1 is -1 and get
        // throws IndexOutOfBoundsException.
        return Polygons.get(Polygons.size() - 1);
    }
    public List<Polygon> getOverlays()
    {
        // The live list, not a copy, so changes made through it also change what getOverlay
        // returns.
        return Polygons;
    }
    @Override
    public Bundle getExtraInfo() {
        return bundle;
    }
    public GraphicsLayer getgLayerPolygon() {
        return gLayerPolygon;
    }

    public void setgLayerPolygon(GraphicsLayer gLayerPolygon) {
        this.gLayerPolygon = gLayerPolygon;
    }
}
