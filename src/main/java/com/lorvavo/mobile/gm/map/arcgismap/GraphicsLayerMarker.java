/*
 * Builds one map marker as two ArcGIS graphics, a picture icon and a size-30 black text label, on
 * a GraphicsLayer this object creates. The full constructors project the input to Mercator, place
 * the label at that point plus an offset, add both graphics and keep the ids that addGraphic
 * returns. setIcon and setGraphicText later rebuild one graphic and swap it in under the same id.
 * ArcGisMaker uses those ids, the symbols and the layer to show, hide, rotate and remove the
 * marker, and stores its markerId in the Bundle held here.
 */
package com.lorvavo.mobile.gm.map.arcgismap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.lorvavo.mobile.gm.map.MapPoint;

public class GraphicsLayerMarker {
    private Context context;
    private GraphicsLayer graphicsLayer;
    public Graphic graphic;
    private String textLabel;

    /**
     * Set true by the full constructors, which add the text graphic, and changed afterwards by
     * ArcGisMaker as it adds or removes the label.
     */
    public boolean isLabelShow;

    /**
     * Null until setBundle is called; ArcGisMaker creates one when it finds none.
     */
    private Bundle bundle;

    /**
     * Coordinates as given by the caller; getLng and getLat return them, and setPoint overwrites
     * them from the X and Y of an ArcGIS point.
     */
    private double lng;
    private double lat;
    private com.esri.core.geometry.Point point;
    // Mercator point projected from the GCJ coordinates
    private com.esri.core.geometry.Point pointArcgis;

    /**
     * Anchor of the label graphic, fixed at construction; setGraphicText reuses it, so a renamed
     * label stays in the same place.
     */
    private com.esri.core.geometry.Point pointText;


    /**
     * Id returned by graphicsLayer.addGraphic for the icon; updateGraphic needs it to address that
     * graphic, and textId plays the same role for the label.
     */
    private int picId;
    private MarkerSymbol picSymbol;

    private int textId;
    private MarkerSymbol textSymbol;




    private Graphic graphicText;

    private Graphic graphicPic;


    /**
     * Leaves the layer, symbols, graphics and ids unset; they must be filled through the setters
     * before any method that touches the layer is used.
     */
    public GraphicsLayerMarker(Context context) {
        this.context = context;
    }

    public GraphicsLayerMarker(Context context,MapPoint point,Integer pinRes,String pointName,android.graphics.Point _OffSetPoint,boolean showLable,Integer label_anchorX, Integer label_anchorY) {

        this.context = context;
        this.point = new com.esri.core.geometry.Point(point.lat, point.lng);
        lng = point.lng;
        lat = point.lat;

        this.pointArcgis = ArcGisMap.mercatorFromGCJ(point);

        // A null offset means no shift, so the label sits exactly on the icon's point.
        if (_OffSetPoint == null)
            _OffSetPoint = new android.graphics.Point(0, 0);

        // The offset's x and y are added straight to the projected coordinates, so they are map
        // units, not pixels; for example an icon at Y = 1000 with offset (0, 20) gets its label at
        // Y = 1020.
        this.pointText = new Point(this.pointArcgis.getX()+_OffSetPoint.x,this.pointArcgis.getY()+_OffSetPoint.y);


        // pinRes is a drawable resource id, resolved through the context's resources.
        Drawable drawable = context.getResources().getDrawable(pinRes);
        this.picSymbol = new PictureMarkerSymbol(context, drawable);
        this.graphicPic = new Graphic(pointArcgis, picSymbol);

        this.textSymbol = new TextSymbol(30,pointName, Color.BLACK);
        this.graphicText = new Graphic(pointText, textSymbol);

        this.graphicsLayer = new GraphicsLayer();
        // The icon is added first and the label second; the two returned ids are the only handles
        // that later updates and removals use.
        this.picId = this.graphicsLayer.addGraphic(graphicPic);
        this.textId = this.graphicsLayer.addGraphic(graphicText);

        this.isLabelShow = true;
    }

    public GraphicsLayerMarker(Context context,MapPoint point,Bitmap pinRes,String pointName,android.graphics.Point _OffSetPoint,boolean showLable,Integer label_anchorX, Integer label_anchorY) {

        this.context = context;
        this.point = new com.esri.core.geometry.Point(point.lng, point.lat);
        lng = point.lng;
        lat = point.lat;

        this.pointArcgis = ArcGisMap.mercatorFromGCJ(point);

        if (_OffSetPoint == null)
            _OffSetPoint = new android.graphics.Point(0, 0);

        this.pointText = new Point(this.pointArcgis.getX()+_OffSetPoint.x,this.pointArcgis.getY()+_OffSetPoint.y);

        // Here the icon comes from a ready Bitmap instead of a resource id; the graphics, layer
        // and ids are otherwise built the same way.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(pinRes);

        this.picSymbol = new PictureMarkerSymbol(bitmapDrawable);
        this.graphicPic = new Graphic(pointArcgis, picSymbol);

        this.textSymbol = new TextSymbol(30,pointName, Color.BLACK);
        this.graphicText = new Graphic(pointText, textSymbol);

        this.graphicsLayer = new GraphicsLayer();
        this.picId = this.graphicsLayer.addGraphic(graphicPic);
        this.textId = this.graphicsLayer.addGraphic(graphicText);

        this.isLabelShow = true;
    }



    /**
     * Only the picture changes: pointArcgis and picId stay the same, so the new icon replaces the
     * old one in place on the layer.
     */
    public void setIcon(MapView mapView,Context context, Bitmap pinRes,Integer label_anchorX, Integer label_anchorY) {

        this.picSymbol = new PictureMarkerSymbol(context,new BitmapDrawable(pinRes));

        // Rebuilds graphicPic with the new symbol and replaces the icon graphic under picId.
        this.graphicPic = new Graphic(pointArcgis, picSymbol);
        this.graphicsLayer.updateGraphic(this.picId, this.graphicPic);
        this.showMark(mapView);
    }


    public void showMark(MapView mapView)
    {
    }

    /**
     * Only the text changes; the label keeps pointText and textId, so it is redrawn at the same
     * spot.
     */
    public void setGraphicText(MapView mapView,String pointName) {


        this.textSymbol = new TextSymbol(30,pointName, Color.BLACK);

        // Rebuilds graphicText with the new textSymbol and replaces the text graphic under textId.
        this.graphicText = new Graphic(pointText, textSymbol);
        this.graphicsLayer.updateGraphic(this.textId, this.getGraphicText());

        this.showMark(mapView);
    }
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public GraphicsLayer getGraphicsLayer() {
        return graphicsLayer;
    }

    public void setGraphicsLayer(GraphicsLayer graphicsLayer) {
        this.graphicsLayer = graphicsLayer;
    }

    public String getTextLabel() {
        return textLabel;
    }

    public void setTextLabel(String textLabel) {
        this.textLabel = textLabel;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }


    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public com.esri.core.geometry.Point getPoint() {
        return point;
    }

    public void setPoint(com.esri.core.geometry.Point point) {
        this.point = point;
        this.lat = point.getX();
        this.lng = point.getY();
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }

    public int getPicId() {
        return picId;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }

    public int getTextId() {
        return textId;
    }

    public com.esri.core.geometry.Point getPointArcgis() {
        return pointArcgis;
    }

    public void setPointArcgis(com.esri.core.geometry.Point pointArcgis) {
        this.pointArcgis = pointArcgis;
    }

    public Point getPointText() {
        return pointText;
    }

    public void setPointText(Point pointText) {
        this.pointText = pointText;
    }

    public MarkerSymbol getPicSymbol() {
        return picSymbol;
    }

    public void setPicSymbol(MarkerSymbol picSymbol) {
        this.picSymbol = picSymbol;
    }

    public MarkerSymbol getTextSymbol() {
        return textSymbol;
    }

    public void setTextSymbol(MarkerSymbol textSymbol) {
        this.textSymbol = textSymbol;
    }

    public Graphic getGraphicPic() {
        return graphicPic;
    }

    public void setGraphicPic(Graphic graphicPic) {
        this.graphicPic = graphicPic;
    }

    public Graphic getGraphicText() {
        return graphicText;
    }

    public void setGraphicText(Graphic graphicText) {
        this.graphicText = graphicText;
    }

    @Override
    public String toString() {
        return "GraphicsLayerMarker{" +
                "graphicsLayer=" + graphicsLayer +
                ", textLabel='" + textLabel + '\'' +
                ", bundle=" + bundle +
                ", lng=" + lng +
                ", lat=" + lat +
                ", point=" + point +
                '}';
    }
}
