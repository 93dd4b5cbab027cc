/*
 * Declares what a map engine must provide to the app: markers with links and info windows,
 * polylines and circles, event listeners, camera and zoom control, lifecycle calls, place and city
 * search, and offline map import and download. Type parameter M is the engine's own map object and
 * V its Android view; getMapObj and getMapView hand them back. The constants 3 and 4 are named for
 * the AMap and ArcGIS map types. The nested EventDownload carries tile download counters for four
 * layers.
 */
package com.lorvavo.mobile.gm.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.lorvavo.mobile.gm.geo.CalResult;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.MyFileDownloadListener;
import com.lorvavo.mobile.gm.map.event.OnMapScreenShotListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMakerClickListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapChangeListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapClickListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapLoadedListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMarkerDragListener;
import com.lorvavo.mobile.gm.map.event.SearchReciveListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

/**
 * V is bound to android.view.View, so whatever getMapView returns can be placed in a layout
 * directly; M has no bound and is only handed back through getMapObj.
 */
public interface RouteMap<M, V extends View> {

    int MAPTYPE_AMAP = 3;
    int MAPTYPE_ARCGIS_MAP = 4;

    void reloadMap();
    //获取当前地图级别
    float getZoom();
    float getScale();

    /**
     * The three createMarker overloads differ in the icon source and stacking: an Integer
     * markerId, the same with an explicit int z, or a ready Bitmap. Width and height are boxed
     * Integers, so null is an allowed argument; its meaning is left to each implementation.
     */
    RouteMarker createMarker(MapPoint point, String name,
                             Integer markerId, String snippet, Point offset,
                             boolean rotate, Integer width, Integer height,
                             boolean save) ;

    RouteMarker createMarker(MapPoint point, String name,
                             Integer markerId, String snippet, Point offset,
                             boolean rotate, Integer width, Integer height,
                             boolean save , int z);

    RouteMarker createMarker(MapPoint point, String name,
                             Bitmap bitmap, String snippet, Point offset,
                             boolean rotate, Integer width, Integer height,
                             boolean save);


    ///圆点Marker
    RouteMarker createMoveMarker(MapPoint point, ArrayList<Integer> id, String name);
    //移除Marker
    void removeMarker(RouteMarker marker, boolean remove);
    /**
     * markerKey has the same String type as the key given to setMarkerId and read back by
     * RouteMarker.getMarkerId.
     */
    void removeMarker(String markerKey, boolean remove);
    void clearAllMarker();

    //marker之间显示连线
    void linkMarker(RouteMarker start, RouteMarker end, int linkColor, int linkWidth);
    //清除Marker之间的连接
    void clearLink();
    /**
     * removeLink names one link by the same start and end pair that linkMarker was given, while
     * clearLink takes no arguments.
     */
    void removeLink(RouteMarker start, RouteMarker end);

    //设置marker的id信息
    void setMarkerId(RouteMarker marker, String key);
    void hideInfoWindow();

    /**
     * This overload takes a caller-built View plus zIndex and yOffset, whereas
     * RouteMarker.showInfoWindow takes no arguments and hideInfoWindow here names no marker.
     */
    void showInfoWindow(RouteMarker marker, View view, int zIndex, int yOffset);
    //获取当前地图上所有Marker
    Collection<RouteMarker> getAllMarker();

    ///给MapView添加监听
    void setOnClickListener(OnRouteMapClickListener listener);
    void setOnMarkerClickListener(OnRouteMakerClickListener listener);
    void setOnMarkerDragListener(OnRouteMarkerDragListener listener);
    void setOnMapChangeListener(OnRouteMapChangeListener listener);
    void setOnRouteMapLoaded(OnRouteMapLoadedListener listener);
    void zoom(float zoom);
    void setSearchReciveListener(SearchReciveListener listener);

    //地图截屏
    void setMapScreenShotListener(OnMapScreenShotListener listener);


    ///OverLay
    void removeOverlay(MapOverlay overlay, boolean clear);
    /**
     * Both take an existing overlay plus one point and return a MapOverlay, the type removeOverlay
     * accepts, so the returned line can be passed there later.
     */
    MapOverlay addPolyline(MapOverlay polyline, MapPoint pos, boolean force);
    MapOverlay updatePolyline(MapOverlay polyline, MapPoint nextPos, boolean force);

    //清除地图上之前画的坐标线圈
    void clearLine(boolean start, boolean end);
    //清除圆
    void clearCircle();

    /**
     * drawPolyline comes in two shapes: a two-point segment added to a given overlay with a
     * start2End flag, or a whole point list with an animate flag, optionally with an int lineType.
     */
    MapOverlay drawPolyline(MapOverlay overlay, int color, int width, MapPoint start, MapPoint end, boolean start2End);
    MapOverlay drawPolyline(int color, int width, List<MapPoint> pointList, boolean animate);
    MapOverlay drawPolyline(int color, int width, List<MapPoint> pointList, boolean animate, int lineType);
    MapOverlay drawCircle(int radius, int color, int sColor, MapPoint centerPoint);

    ///lifecycle
    void onDestroy();
    /**
     * These share the names of the Android Activity and Fragment lifecycle callbacks, so a hosting
     * screen can forward its own callbacks to them one to one.
     */
    void onResume();
    void onPause();

    //计算AB点距离
    public CalResult calDistanceAngle(MapPoint a, MapPoint b);

    //移动到指定中心点
    void centerTo(MapPoint mapPoint);

    //离线地图
    void importOffline(String url);

    //查询父地址
    String getCurrentCity();

    //查询周边信息
    void nearSearch(MapPoint point, String keyword, int radius);

    //查询城市
    void citySearch(String keyword, String city, int extensions);
    //查询城市组件RouteMap时用到
    MapPoint getCenter();

    /**
     * 等级越大放大率越高
     */
    float getMaxZoomLevel();
    /**
     * Both limits are floats, like getZoom and the argument of zoom, so levels can be compared
     * directly.
     */
    float getMinZoomLevel();

    ///get MapView
    V getMapView();
    ///get MapObj
    M getMapObj();

    void setMapView(V mapView);

    /**
     * moveCamera takes a whole list of waypoints, unlike centerTo and centerToAndZoom, which take
     * a single MapPoint.
     */
    void moveCamera(List<MapPoint> waypoints);

    void setMapType(String type);
    //下载离线地图
    void downloadMap(com.esri.core.geometry.Point[] points, int[] minLevels, int[] maxLevels, MyFileDownloadListener callback);

    void centerToAndZoom(MapPoint p, float zoom);

    // 影像图下载
    public static class EventDownload extends EventObject{
        /**
         * Counters come in five groups (complete, retry, error, existed, total), each with one int
         * per layer: image, annotation, terrain and vector. All are package-private and start at
         * zero; outside this package they change only through the setters, which store values as
         * given.
         */
        int imageComplete;
        int annotationComplete;
        int terrainComplete;
        int vectorComplete;

        int imageRetry;
        int annotationRetry;
        int terrainRetry;
        int vectorRetry;

        int imageError;
        int annotationError;
        int terrainError;
        int vectorError;

        int imageExisted;
        int annotationExisted;
        int terrainExisted;
        int vectorExisted;

        /**
         * The totals are set on their own; the class does no arithmetic between groups, so a
         * progress ratio such as 30 complete of 120 total, or 25%, is for the caller to compute.
         */
        int imageTotal;
        int annotationTotal;
        int terrainTotal;
        int vectorTotal;

        /**
         * EventObject throws IllegalArgumentException for a null source, so each download event
         * needs a non-null source object.
         */
        public EventDownload(Object source) {
            super(source);
        }

        public int getImageComplete() {
            return this.imageComplete;
        }

        public void setImageComplete(int imageComplete) {
            this.imageComplete = imageComplete;
        }

        public int getAnnotationComplete() {
            return this.annotationComplete;
        }

        public void setAnnotationComplete(int annotationComplete) {
            this.annotationComplete = annotationComplete;
        }

        public int getTerrainComplete() {
            return this.terrainComplete;
        }

        public void setTerrainComplete(int terrainComplete) {
            this.terrainComplete = terrainComplete;
        }

        public int getVectorComplete() {
            return this.vectorComplete;
        }

        public void setVectorComplete(int vectorComplete) {
            this.vectorComplete = vectorComplete;
        }

        public int getImageRetry() {
            return this.imageRetry;
        }

        public void setImageRetry(int imageRetry) {
            this.imageRetry = imageRetry;
        }

        public int getAnnotationRetry() {
            return this.annotationRetry;
        }

        public void setAnnotationRetry(int annotationRetry) {
            this.annotationRetry = annotationRetry;
        }

        public int getTerrainRetry() {
            return this.terrainRetry;
        }

        public void setTerrainRetry(int terrainRetry) {
            this.terrainRetry = terrainRetry;
        }

        public int getVectorRetry() {
            return this.vectorRetry;
        }

        public void setVectorRetry(int vectorRetry) {
            this.vectorRetry = vectorRetry;
        }

        public int getImageError() {
            return this.imageError;
        }

        public void setImageError(int imageError) {
            this.imageError = imageError;
        }

        public int getAnnotationError() {
            return this.annotationError;
        }

        public void setAnnotationError(int annotationError) {
            this.annotationError = annotationError;
        }

        public int getTerrainError() {
            return this.terrainError;
        }

        public void setTerrainError(int terrainError) {
            this.terrainError = terrainError;
        }

        public int getVectorError() {
            return this.vectorError;
        }

        public void setVectorError(int vectorError) {
            this.vectorError = vectorError;
        }

        public int getImageExisted() {
            return this.imageExisted;
        }

        public void setImageExisted(int imageExisted) {
            this.imageExisted = imageExisted;
        }

        public int getAnnotationExisted() {
            return this.annotationExisted;
        }

        public void setAnnotationExisted(int annotationExisted) {
            this.annotationExisted = annotationExisted;
        }

        public int getTerrainExisted() {
            return this.terrainExisted;
        }

        public void setTerrainExisted(int terrainExisted) {
            this.terrainExisted = terrainExisted;
        }

        public int getVectorExisted() {
            return this.vectorExisted;
        }

        public void setVectorExisted(int vectorExisted) {
            this.vectorExisted = vectorExisted;
        }

        public int getImageTotal() {
            return this.imageTotal;
        }

        public void setImageTotal(int imageTotal) {
            this.imageTotal = imageTotal;
        }

        public int getAnnotationTotal() {
            return this.annotationTotal;
        }

        public void setAnnotationTotal(int annotationTotal) {
            this.annotationTotal = annotationTotal;
        }

        public int getTerrainTotal() {
            return this.terrainTotal;
        }

        public void setTerrainTotal(int terrainTotal) {
            this.terrainTotal = terrainTotal;
        }

        public int getVectorTotal() {
            return this.vectorTotal;
        }

        public void setVectorTotal(int vectorTotal) {
            this.vectorTotal = vectorTotal;
        }

    }
}
