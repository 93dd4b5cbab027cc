/*
 * Wraps a single ArcGIS Polyline as a MapOverlay; getOverlay hands back whatever the constructor
 * or setOverlay last stored, and getExtraInfo returns null because no extra info is kept.
 */
package com.lorvavo.mobile.gm.map.arcgismap;

import android.os.Bundle;

import com.esri.core.geometry.Polyline;
import com.lorvavo.mobile.gm.map.MapOverlay;

public class ArcGisOverlay implements MapOverlay{

    private Polyline polyline;

    public ArcGisOverlay(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public Object getOverlay() {
        return polyline;
    }

    public void setOverlay(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public Bundle getExtraInfo() {
        return null;
    }

}
