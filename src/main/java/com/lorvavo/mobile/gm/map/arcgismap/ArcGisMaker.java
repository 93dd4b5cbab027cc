/*
 * Adapts one GraphicsLayerMarker to the app's AbstractRouteMarker API on an ArcGIS MapView. The
 * constructor keeps its own MapPoint and makes sure the marker's Bundle carries a "markerId".
 * Later calls read and write that Bundle, the marker's symbols and the layer that holds the icon
 * and label graphics. Moves go through a CordBridge that turns a MapPoint into an ArcGIS Point.
 */
package com.lorvavo.mobile.gm.map.arcgismap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.lorvavo.mobile.gm.geo.CoordBridgeFactory;
import com.lorvavo.mobile.gm.geo.CordBridge;
import com.lorvavo.mobile.gm.map.AbstractRouteMarker;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.UUIDUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ArcGisMaker extends AbstractRouteMarker {
    private GraphicsLayerMarker marker;

    private ArcGisMap map;
    private MapView mapView;

    private MapPoint point;
    private String txtLabel;

    public List<Integer> ids;

    /**
     * Converter obtained for Point.class; setPosition uses it to turn a MapPoint into the ArcGIS
     * Point stored on the marker.
     */
    private CordBridge<Point> bridge;


    private int originColor = 0xff191919;
    /**
     * Packs alpha 0xAA (170 of 255) above RGB 0xFFFFFF, giving 0xAAFFFFFF, a partly transparent
     * white, while originColor has the opaque alpha 0xff.
     */
    private int originBgColor = ((0xAA << 24) | 0xFFFFFF);

    public ArcGisMaker(ArcGisMap map, String markerId, MapPoint point, String markername, GraphicsLayerMarker marker) {
        bridge = CoordBridgeFactory.getCoordBridge(Point.class);
        this.map = map;
        this.mapView = map.getMapView();
        this.marker = marker;
        // Holds a fresh MapPoint filled by copy() instead of the caller's object, so getPosition
        // and setPosition work on an instance this class owns.
        this.point = new MapPoint();
        this.point.copy(point);

        this.txtLabel = markername;
        if (marker.getBundle() == null)
            marker.setBundle(new Bundle());

        Bundle bundle = marker.getBundle();
        // A markerId already in the marker's Bundle wins over the argument; otherwise a non-blank
        // argument is stored, and a null, empty or whitespace-only one is replaced by a generated
        // UUID.
        if (!bundle.containsKey("markerId")) {
            if (StringUtils.isNotBlank(markerId))
                bundle.putString("markerId", markerId);
            else
                bundle.putString("markerId", UUIDUtil.getUUID());
        }


    }


    @Override
    public void showLabel() {
        // Re-adds the marker's text graphic only when ids holds more than one entry; with zero or
        // one entry the label is left as it is.
        if (ids.size() > 1) {
            marker.getGraphicsLayer().addGraphic(marker.getGraphicText());
            marker.isLabelShow = true;
        }

    }

    @Override
    public boolean isLabelShow() {
        return marker.isLabelShow;
    }

    @Override
    public void setIcon(Context context, Bitmap bitmap, Integer label_anchorX, Integer label_anchorY) {

    }

    @Override
    public void setIconOffet(float offsetX, float offsetY) {
        marker.getPicSymbol().setOffsetX(offsetX);
        marker.getPicSymbol().setOffsetY(offsetY);
    }

    @Override
    public void rotate(float degrees) {
        marker.getPicSymbol().setAngle(degrees);

        // Setting the angle only changes the symbol object; updateGraphic re-submits graphicPic
        // under picId so the layer draws the turned icon.
        marker.getGraphicsLayer().updateGraphic(marker.getPicId(), marker.getGraphicPic());

    }

    @Override
    public void showTitle(String title,String snippet) {

    }

    @Override
    public void hideInfoWindow() {
        hideLabel();
    }

    @Override
    public void showInfoWindow() {
        showLabel();
    }

    @Override
    public void hideLabel() {
        // Looking the label up by textId first means a second hide does nothing and leaves
        // isLabelShow as it is.
        if (marker.getGraphicsLayer().getGraphic(marker.getTextId()) != null) {
            marker.getGraphicsLayer().removeGraphic(marker.getTextId());
            marker.isLabelShow=false;
        }
    }


    @Override
    public void removeLabel() {
        this.hideLabel();
    }

    @Override
    public void setLabel(String label) {
        if (marker.getGraphicsLayer().getGraphic(marker.getTextId()) != null) {
            marker.setGraphicText(mapView, label);
            marker.isLabelShow = false;
        }
    }

    @Override
    public Object getOverlay() {
        return marker;
    }

    @Override
    public MapPoint getPosition() {
        ABLogUtil.i("getPosition(): (" + point.lng + "," + point.lat + ")");
        // Returns the owned MapPoint itself, so a caller that edits it changes the position this
        // marker reports.
        return point;
    }


    @Override
    public Double getLng() {

        // Read from the GraphicsLayerMarker's own fields rather than from point.
        return marker.getLng();
    }

    @Override
    public Double getLat() {
        return marker.getLat();
    }

    @Override
    public String getMarkerId() {
        return marker.getBundle().getString("markerId");
    }

    @Override
    public void setMarkerId(String markerId) {
        marker.getBundle().putString("markerId", markerId);
    }


    @Override
    public void setPosition(MapPoint position) {
        ABLogUtil.i("setPosition(): (" + position.lng + "," + position.lat + ")");
        // Updates both the owned MapPoint and, through the bridge conversion, the marker's ArcGIS
        // point.
        this.point.copy(position);

        marker.setPoint(bridge.from(position));

    }

    @Override
    public void remove() {
        // Clears every graphic on the marker's layer, the icon and the label together.
        marker.getGraphicsLayer().removeAll();
    }


    @Override
    public Bundle getExtraInfo() {
        return marker.getBundle();
    }
}
